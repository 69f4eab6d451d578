/*
 * Checks that an OutOfMemoryStatus written to a file reads back equal to the one written. The
 * error is read back as class name and message, openingProject as "true" after setOpeningProject,
 * and discovery as not running.
 */
package com.fennerix.backend.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fennerix.vfs.impl.local.LocalFile;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OutOfMemoryStatusTest {

	@Test
	void statusIsWrittenAndReadBack(@TempDir Path temp) throws Exception {
		OutOfMemoryStatus status = new OutOfMemoryStatus(Thread.currentThread(), new OutOfMemoryError("Java heap space"));
		status.setOpeningProject();
		LocalFile file = new LocalFile(temp.resolve("oom.status").toFile());
		status.write(file);

		// Reading goes through the static read, so the equality check covers the whole write and
		// read round trip.
		OutOfMemoryStatus read = OutOfMemoryStatus.read(file);
		assertEquals(status, read);
		assertEquals("java.lang.OutOfMemoryError: Java heap space", read.getProperty("error"));
		assertEquals("true", read.getProperty("openingProject"));
		assertFalse(read.isDiscoveryRunning());
	}
}
