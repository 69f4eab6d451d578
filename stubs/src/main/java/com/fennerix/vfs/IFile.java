// Stand-in for the maker's virtual file system library, which we cannot have; written from its callers in this project.
package com.fennerix.vfs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface IFile extends IBase {

	public InputStream read() throws IOException;

	/**
	 * @return a stream that replaces the contents of the file
	 */
	public OutputStream write() throws IOException;

	public void delete() throws IOException;

	public long getSize();
}
