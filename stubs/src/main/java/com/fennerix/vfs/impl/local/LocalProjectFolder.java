// Stand-in for the maker's virtual file system library, which we cannot have; written from its callers in this project.
package com.fennerix.vfs.impl.local;

import com.fennerix.vfs.IProjectFolder;
import com.fennerix.vfs.ProjectRef;

import java.io.File;

/**
 * A local directory that holds a project's project.prefs.
 */
public class LocalProjectFolder extends LocalFolder implements IProjectFolder {

	static final String PREFS_FILENAME = "project.prefs";

	public LocalProjectFolder(File dir) {
		super(dir);
	}

	@Override
	public ProjectRef getRef() {
		return new ProjectRef(getName(), getFile().toURI());
	}
}
