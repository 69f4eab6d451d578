// Stand-in for the maker's virtual file system library, which we cannot have; written from its callers in this project.
package com.fennerix.vfs;

import com.fennerix.vfs.impl.local.LocalFile;
import com.fennerix.vfs.impl.local.LocalResolver;

import java.io.File;
import java.io.IOException;
import java.net.URI;

public class VfsResolver {

	/**
	 * @return the file or folder that a file: URI names, or null when nothing is there
	 */
	public static IBase resolve(URI uri) throws IOException {
		File file;
		try {
			file = new File(uri);
		} catch (IllegalArgumentException e) {
			throw new IOException("Not a local file URI: " + uri, e);
		}
		if (file.isDirectory())
			return LocalResolver.resolveFolder(file);
		if (file.isFile())
			return new LocalFile(file);
		return null;
	}
}
