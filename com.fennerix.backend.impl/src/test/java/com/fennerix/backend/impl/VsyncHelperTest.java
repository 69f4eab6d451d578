/*
 * Tests VsyncHelper.copyMove on a small tree: src/a.txt, src/b.log and src/sub/c.txt, with the
 * target temp/dst. Each test captures what copyMove prints and waits for its worker thread. It
 * then checks which files exist in the source and the target, for copy, move, dry run and a target
 * inside the source.
 */
package com.fennerix.backend.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VsyncHelperTest {

	@TempDir
	Path temp;
	private Path source;
	private Path target;
	/**
	 * The helper is built with null, and every test uses only copyMove.
	 */
	private final VsyncHelper helper = new VsyncHelper(null);
	/**
	 * Case-insensitive, so this matches a.txt and sub/c.txt but not b.log.
	 */
	private final Pattern textFiles = Pattern.compile(".*\\.TXT", Pattern.CASE_INSENSITIVE);

	@BeforeEach
	void makeSource() throws IOException {
		// createDirectories returns src/sub, and getParent makes source the src folder, so both
		// folders exist.
		source = Files.createDirectories(temp.resolve("src/sub")).getParent();
		Files.writeString(source.resolve("a.txt"), "a");
		Files.writeString(source.resolve("b.log"), "b");
		Files.writeString(source.resolve("sub/c.txt"), "c");
		target = temp.resolve("dst");
	}

	/** Runs copyMove and waits for its thread; returns what it printed. */
	private String copyMove(Path to, boolean move, boolean dryRun) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is redirected so a refusal message can be checked, and it is restored in finally
		// even when copyMove throws.
		System.setOut(new PrintStream(printed, true));
		try {
			helper.copyMove(source.toString(), to.toString(), move, dryRun, textFiles);
			// The copying runs on a thread named vSyncCopy; each one found is joined for up to 5
			// s, and a thread already finished is simply not listed.
			for (Thread thread : Thread.getAllStackTraces().keySet())
				if (thread.getName().equals("vSyncCopy"))
					thread.join(5000);
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	@Test
	void copyTakesOnlyMatchingFilesWithTheirFolders() throws Exception {
		copyMove(target, false, false);
		// The target gets the source folder's own name, src, as its top folder.
		assertTrue(Files.isRegularFile(target.resolve("src/a.txt")));
		assertTrue(Files.isRegularFile(target.resolve("src/sub/c.txt")));
		assertFalse(Files.exists(target.resolve("src/b.log")));
		assertTrue(Files.exists(source.resolve("a.txt")));
	}

	@Test
	void dryRunChangesNothing() throws Exception {
		// Even with move set, a dry run creates no target and removes no source file.
		copyMove(target, true, true);
		assertFalse(Files.exists(target));
		assertTrue(Files.exists(source.resolve("a.txt")));
	}

	@Test
	void moveLeavesTheOtherFiles() throws Exception {
		copyMove(target, true, false);
		assertEquals("c", Files.readString(target.resolve("src/sub/c.txt")));
		assertFalse(Files.exists(source.resolve("sub/c.txt")));
		assertFalse(Files.exists(source.resolve("a.txt")));
		// A move removes only the files that match the pattern, so b.log stays.
		assertTrue(Files.exists(source.resolve("b.log")));
	}

	@Test
	void targetInsideSourceIsRefused() throws Exception {
		String printed = copyMove(source.resolve("sub/inner"), false, false);
		// The refusal is only printed, so the message text is passed along to show on failure.
		assertTrue(printed.contains("must not exist within source folder"), printed);
		assertFalse(Files.exists(source.resolve("sub/inner")));
	}
}
