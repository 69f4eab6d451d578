// Stand-in for the maker's virtual file system library, which we cannot have; written from its callers in this project.
package com.fennerix.vfs;

/**
 * A folder that holds a project (its project.prefs).
 */
public interface IProjectFolder extends IFolder {

	public ProjectRef getRef();
}
