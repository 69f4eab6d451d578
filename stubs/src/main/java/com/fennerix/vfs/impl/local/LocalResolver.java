// Stand-in for the maker's virtual file system library, which we cannot have; written from its callers in this project.
package com.fennerix.vfs.impl.local;

import com.fennerix.vfs.IFolder;

import java.io.File;

/**
 * Maps local directories to folders and back.
 */
public class LocalResolver {

	/**
	 * @return the folder of the directory, a project folder when it holds project.prefs; null for null
	 */
	public static LocalFolder resolveFolder(File dir) {
		if (dir == null)
			return null;
		if (new File(dir, LocalProjectFolder.PREFS_FILENAME).isFile())
			return new LocalProjectFolder(dir);
		return new LocalFolder(dir);
	}

	/**
	 * @return the directory of a local folder, or null for any other folder
	 */
	public static File reverseResolve(IFolder folder) {
		return folder instanceof LocalFolder ? ((LocalFolder) folder).getFile() : null;
	}
}
