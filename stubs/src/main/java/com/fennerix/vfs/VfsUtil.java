// Stand-in for the maker's virtual file system library, which we cannot have; written from its callers in this project.
package com.fennerix.vfs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class VfsUtil {

	/**
	 * @return the properties in the named file of the folder; empty when there is no such file
	 */
	public static Properties readProperties(IFolder folder, String name) throws IOException {
		Properties props = new Properties();
		IFile file = folder.getFile(name);
		if (file != null) {
			try (InputStream is = file.read()) {
				props.load(is);
			}
		}
		return props;
	}

	/**
	 * Writes the properties to the named file of the folder; an existing file is only replaced when overwrite is true.
	 */
	public static void writeProperties(Properties props, IFolder folder, String name, boolean overwrite) throws IOException {
		IFile file = folder.getFile(name);
		if (file != null && !overwrite)
			throw new IOException("File already exists: " + file);
		if (file == null)
			file = folder.newFile(name);
		try (OutputStream os = file.write()) {
			props.store(os, null);
		}
	}
}
