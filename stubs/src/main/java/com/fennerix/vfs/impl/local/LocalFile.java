// Stand-in for the maker's virtual file system library, which we cannot have; written from its callers in this project.
package com.fennerix.vfs.impl.local;

import com.fennerix.vfs.IFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * A file of the local file system.
 */
public class LocalFile implements IFile {

	private final File file;

	public LocalFile(File file) {
		this.file = file;
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	public InputStream read() throws IOException {
		return new FileInputStream(file);
	}

	@Override
	public OutputStream write() throws IOException {
		return new FileOutputStream(file);
	}

	@Override
	public void delete() throws IOException {
		Files.delete(file.toPath());
	}

	@Override
	public long getSize() {
		return file.length();
	}

	@Override
	public String toString() {
		return file.getPath();
	}
}
