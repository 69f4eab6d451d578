// Stand-in for the maker's settings library, which we cannot have; written from its callers in this project.
package com.fennerix.setting;

import com.fennerix.location.Locations;

import java.util.Properties;

import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Settings of this server that are kept in the config preferences across runs.
 */
public class GlobalSettings {

	public static final Setting<Boolean> AUTO_UPLOAD = new Setting<Boolean>("autoUpload", Boolean.class, false);

	private static GlobalSettings instance;

	private final Preferences prefs = Locations.getConfigPreferences("com.fennerix.setting");

	public static synchronized GlobalSettings instance() {
		if (instance == null)
			instance = new GlobalSettings();
		return instance;
	}

	public synchronized <T> T get(Setting<T> setting) {
		return setting.get(stored(setting));
	}

	public synchronized <T> boolean set(Setting<T> setting, T value) {
		Properties props = stored(setting);
		if (!setting.set(props, value))
			return false;
		String text = props.getProperty(setting.getId());
		if (text == null)
			prefs.remove(setting.getId());
		else
			prefs.put(setting.getId(), text);
		try {
			prefs.flush();
		} catch (BackingStoreException e) {
			throw new IllegalStateException("Failed to store setting " + setting.getId(), e);
		}
		return true;
	}

	private Properties stored(Setting<?> setting) {
		Properties props = new Properties();
		String text = prefs.get(setting.getId(), null);
		if (text != null)
			props.setProperty(setting.getId(), text);
		return props;
	}
}
