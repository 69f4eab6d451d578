// Stand-in for the maker's settings library, which we cannot have; written from its callers in this project.
package com.fennerix.setting;

import com.fennerix.location.Locations;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Program-wide settings. Their values live in the framework properties (config.ini, or -D options, which the
 * Equinox launcher keeps as system properties); set changes them for the running program.
 */
public class ProgramSettings {

	public static final Setting<String> DEFAULT_DB_ENGINE = new Setting<String>("defaultDbEngine", String.class, null);
	public static final Setting<Boolean> VSCOPE4_MODE = new Setting<Boolean>("vScope4Mode", Boolean.class, false);
	public static final Setting<String> OOM_HEAP_DUMP_FILE = new Setting<String>("oomHeapDumpFile", String.class, null);
	public static final Setting<Boolean> CACHE_TABLE_AGGREGATES = new Setting<Boolean>("cacheTableAggregates", Boolean.class, false);
	public static final Setting<Boolean> CACHE_MODEL_CAPFILTER = new Setting<Boolean>("cacheModelCapFilter", Boolean.class, false);
	public static final Setting<Boolean> CACHE_OMNI_SEARCH = new Setting<Boolean>("cacheOmniSearch", Boolean.class, false);

	private static final String PREF_INSTALL_ID = "installId";

	private static final ProgramSettings instance = new ProgramSettings();

	public static ProgramSettings instance() {
		return instance;
	}

	public static List<Setting<?>> listDefined() {
		return Arrays.asList(DEFAULT_DB_ENGINE, VSCOPE4_MODE, OOM_HEAP_DUMP_FILE, CACHE_TABLE_AGGREGATES, CACHE_MODEL_CAPFILTER,
				CACHE_OMNI_SEARCH);
	}

	public <T> T get(Setting<T> setting) {
		return setting.get(System.getProperties());
	}

	public <T> boolean set(Setting<T> setting, T value) {
		return setting.set(System.getProperties(), value);
	}

	/**
	 * @return the id of this installation, made on first use and kept in the config preferences
	 */
	public synchronized String getInstallId() {
		Preferences prefs = Locations.getConfigPreferences("com.fennerix.setting");
		String installId = prefs.get(PREF_INSTALL_ID, null);
		if (installId == null) {
			installId = UUID.randomUUID().toString();
			prefs.put(PREF_INSTALL_ID, installId);
			try {
				prefs.flush();
			} catch (BackingStoreException e) {
				throw new IllegalStateException("Failed to store install id", e);
			}
		}
		return installId;
	}
}
