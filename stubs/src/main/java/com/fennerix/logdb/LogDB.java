// Stand-in for the maker's log store, which we cannot have; written from its callers in this project.
package com.fennerix.logdb;

import com.fennerix.stubs.Activator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The on-disk log store, the folder logdb in the persistent area.
 */
public class LogDB {

	/**
	 * Empties the log store.
	 */
	public static void reset() throws IOException {
		File store = getStoreFolder();
		File[] files = store == null ? null : store.listFiles();
		if (files != null)
			for (File file : files)
				Files.delete(file.toPath());
	}

	/**
	 * @return the store's folder, or null while the persistent area is not known
	 */
	public static File getStoreFolder() {
		File persistent = Activator.getPersistentFolder();
		return persistent == null ? null : new File(persistent, "logdb");
	}
}
