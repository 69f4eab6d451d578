/*
 * Checks that Libraries builds one CodeLibrary for each folder ending in .jar inside a folder
 * named after a licence type, reading both from a temporary folder tree. The test writes the tree,
 * loads it through a local VFS folder and keys the result by jar name. It then compares each
 * library's files as text made by texts. Files at licence level are shared by every jar below
 * them, and a jar's own files replace them under the same key.
 */
package com.fennerix.backend.code.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fennerix.backend.code.CodeLibrary;
import com.fennerix.backend.code.CodeLicenseType;
import com.fennerix.vfs.impl.local.LocalResolver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LibrariesTest {

	@TempDir
	Path libraries;

	/**
	 * Parent folders are created first because Files.writeString fails when the folder is missing.
	 */
	private void write(String path, String text) throws IOException {
		Path file = libraries.resolve(path);
		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
	}

	@Test
	void loadsJarFoldersByLicenceTypeWithOverridesAndSources() throws IOException {
		write("Apache 2.0/license.txt", "Apache licence");
		write("Apache 2.0/NOTICE.txt", "shared notice");
		// A jar folder with only unrecognised files still yields a library, which gets just the
		// shared licence files.
		write("Apache 2.0/plain.jar/readme.md", "not an info file");
		write("Apache 2.0/own.jar/LICENSE.txt", "own licence");
		write("Apache 2.0/own.jar/sources.txt", "https://example.org/src\n");
		// notes does not end in .jar, so its license.txt is not loaded and nothing is keyed as
		// notes.
		write("Apache 2.0/notes/license.txt", "not a jar folder");
		write("MIT/license.txt", "");
		write("MIT/empty.jar/sources.txt", "");
		// A jar folder under a folder that is not a known licence type gives no library, as the
		// expected key set shows.
		Files.createDirectories(libraries.resolve("No Such Licence/x.jar"));

		Map<String, CodeLibrary> byJar = new TreeMap<>();
		// The other two constructor arguments are null because only the folder is needed to list
		// libraries.
		List<CodeLibrary> loaded = new Libraries(null, LocalResolver.resolveFolder(libraries.toFile()), null).getCodeLibraries();
		for (CodeLibrary library : loaded)
			byJar.put(library.getJarFile(), library);
		// The TreeMap sorts the keys, so the printed set does not depend on load order.
		assertEquals("[empty.jar, own.jar, plain.jar]", byJar.keySet().toString());

		CodeLibrary plain = byJar.get("plain.jar");
		assertEquals(CodeLicenseType.APACHE20, plain.getLicenseType());
		assertEquals("{license.txt=Apache licence, NOTICE.txt=shared notice}", texts(plain.getLibraryFiles()));
		assertNull(plain.getSourceCodeLocation());

		CodeLibrary own = byJar.get("own.jar");
		// own.jar's LICENSE.txt replaces the shared text under the key license.txt, and the
		// trailing newline of sources.txt is gone from the location.
		assertEquals("{license.txt=own licence, NOTICE.txt=shared notice, sources.txt=https://example.org/src}", texts(own.getLibraryFiles()));
		assertEquals("https://example.org/src", own.getSourceCodeLocation());

		CodeLibrary empty = byJar.get("empty.jar");
		assertEquals(CodeLicenseType.MIT, empty.getLicenseType());
		// Empty files count as absent, so the blank MIT licence and blank sources.txt add nothing
		// and give no source location.
		assertEquals("{}", texts(empty.getLibraryFiles()));
		assertNull(empty.getSourceCodeLocation());
	}

	/**
	 * Renders the map as {key=text, ...} in its own iteration order, calling each supplier to read
	 * the text.
	 */
	private static String texts(Map<String, Supplier<String>> files) {
		StringBuilder text = new StringBuilder("{");
		for (Map.Entry<String, Supplier<String>> file : files.entrySet())
			text.append(text.length() > 1 ? ", " : "").append(file.getKey()).append('=').append(file.getValue().get());
		return text.append('}').toString();
	}
}
