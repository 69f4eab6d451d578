// Stand-in for the maker's event library, which we cannot have; written from its callers in this project.
package com.fennerix.events;

import java.io.IOException;
import java.time.OffsetDateTime;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Reports an event of a module, with key/value pairs, to log4j and to the on-disk event log.
 */
public class BackendEvent {

	private static final Logger log = Logger.getLogger(BackendEvent.class);

	public static void info(BackendEventModule module, String event, Object... keyValues) {
		report(Level.INFO, module, event, keyValues);
	}

	public static void error(BackendEventModule module, String event, Object... keyValues) {
		report(Level.ERROR, module, event, keyValues);
	}

	private static void report(Level level, BackendEventModule module, String event, Object... keyValues) {
		StringBuilder text = new StringBuilder(module + "." + event);
		for (int i = 0; i + 1 < keyValues.length; i += 2)
			text.append(' ').append(keyValues[i]).append('=').append(keyValues[i + 1]);
		log.log(level, text);
		try {
			EventLogs.append(EventCategory.LOGGING, OffsetDateTime.now() + " " + level + " " + text);
		} catch (IOException e) {
			log.warn("Failed to write event log", e);
		}
	}
}
