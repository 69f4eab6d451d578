/*
 * Chooses the database engine name: a project's own setting first, then the program-wide default,
 * then a built-in name when neither is set.
 */
package com.fennerix.backend;

import com.fennerix.setting.ProgramSettings;

public class DbEngineSetting {

	public static String getDefaultDbEngine() {

		// The setting is copied with a null argument before lookup, and a null result falls
		// through to the hard-coded engine name.
		String dbEngine = ProgramSettings.instance().get(ProgramSettings.DEFAULT_DB_ENGINE.copy(null));
		if (dbEngine == null)
			dbEngine = "kevas3";

		return dbEngine;
	}

	public static String getDbEngine(Project project, boolean preventDefault) {
		String dbEngine = project.getSetting(Project.DB_ENGINE.copy(null));
		if (dbEngine == null)
			dbEngine = getDefaultDbEngine();

		return dbEngine;
	}
}
