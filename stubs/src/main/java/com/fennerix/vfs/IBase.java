// Stand-in for the maker's virtual file system library, which we cannot have; written from its callers in this project.
package com.fennerix.vfs;

/**
 * A file or folder.
 */
public interface IBase {

	public String getName();
}
