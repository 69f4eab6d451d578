package com.fennerix.backend;

import com.fennerix.setting.Setting;
import com.fennerix.vfs.IProjectFolder;
import com.fennerix.vfs.ProjectRef;

/**
 * Project entity of the backend
 */
public interface Project {

	// these settings determine the behavior of the backend:
	Setting<String> CACHING_MODE = new Setting<String>("CACHING_MODE", String.class, null);
	/**
	 * Read by DbEngineSetting; null means the project has no engine of its own and the program
	 * default applies.
	 */
	public static Setting<String> DB_ENGINE = new Setting<String>("dbEngine", String.class, null);

	// Name of the project
	public final static String PROP_NAME = "name";

	// Name of the filename where the properties are located
	public final static String PROP_FILENAME = "project.prefs";

	// directory with modeldb files
	public final static String MODELDB_DIRNAME = "modeldb";

	// file with manual tags
	public final static String MANUAL_TAGS_FILENAME = "manualtags.xml";

	/**
	 * @return the project reference
	 */
	public ProjectRef getRef();

	/**
	 * @return the project folder
	 */
	public IProjectFolder getFolder();

	/**
	 * @return the given setting or null.
	 */
	public <T> T getSetting(Setting<T> setting);

	/**
	 * Sets a single value of the given setting.
	 */
	public <T> void setSetting(Setting<T> setting, T value);

}
