// Stand-in for the maker's virtual file system library, which we cannot have; written from its callers in this project.
package com.fennerix.vfs;

import java.io.IOException;
import java.util.List;

public interface IFolder extends IBase {

	/**
	 * @return the file of that name in this folder, or null when there is none
	 */
	public IFile getFile(String name);

	/**
	 * @return the folder of that name in this folder, or null when there is none
	 */
	public IFolder getFolder(String name);

	/**
	 * @return the file of that name, created empty when it does not exist
	 */
	public IFile newFile(String name) throws IOException;

	/**
	 * Creates a folder; fails when one of that name exists.
	 */
	public IFolder newFolder(String name) throws IOException;

	public List<IFile> listFiles();

	public List<IFolder> listFolders();

	public boolean isWritable();
}
