// Stand-in for the maker's event library, which we cannot have; written from its callers in this project.
package com.fennerix.events;

import com.fennerix.logdb.LogDB;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/**
 * The on-disk event logs, one file a category in the log store (LogDB).
 */
public class EventLogs {

	/**
	 * Removes every event of the category from disk.
	 */
	public static synchronized void wipe(EventCategory category) throws IOException {
		File file = file(category);
		if (file != null)
			Files.deleteIfExists(file.toPath());
	}

	static synchronized void append(EventCategory category, String line) throws IOException {
		File file = file(category);
		if (file == null)
			return;
		Files.createDirectories(file.getParentFile().toPath());
		Files.write(file.toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	private static File file(EventCategory category) {
		File store = LogDB.getStoreFolder();
		return store == null ? null : new File(store, category.name().toLowerCase() + ".events");
	}
}
