// Stand-in for the maker's virtual file system library, which we cannot have; written from its callers in this project.
package com.fennerix.vfs.impl.local;

import com.fennerix.vfs.IFile;
import com.fennerix.vfs.IFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A directory of the local file system.
 */
public class LocalFolder implements IFolder {

	private final File dir;

	public LocalFolder(File dir) {
		this.dir = dir;
	}

	public File getFile() {
		return dir;
	}

	public Path getPath() {
		return dir.toPath();
	}

	@Override
	public String getName() {
		return dir.getName();
	}

	@Override
	public IFile getFile(String name) {
		File file = new File(dir, name);
		return file.isFile() ? new LocalFile(file) : null;
	}

	@Override
	public IFolder getFolder(String name) {
		File child = new File(dir, name);
		return child.isDirectory() ? LocalResolver.resolveFolder(child) : null;
	}

	@Override
	public IFile newFile(String name) throws IOException {
		File file = new File(dir, name);
		if (!file.isFile())
			Files.createFile(file.toPath());
		return new LocalFile(file);
	}

	@Override
	public IFolder newFolder(String name) throws IOException {
		return LocalResolver.resolveFolder(Files.createDirectory(new File(dir, name).toPath()).toFile());
	}

	@Override
	public List<IFile> listFiles() {
		List<IFile> files = new ArrayList<>();
		for (File file : children())
			if (file.isFile())
				files.add(new LocalFile(file));
		return files;
	}

	@Override
	public List<IFolder> listFolders() {
		List<IFolder> folders = new ArrayList<>();
		for (File file : children())
			if (file.isDirectory())
				folders.add(LocalResolver.resolveFolder(file));
		return folders;
	}

	@Override
	public boolean isWritable() {
		return Files.isWritable(getPath());
	}

	@Override
	public String toString() {
		return dir.getPath();
	}

	private File[] children() {
		File[] children = dir.listFiles();
		if (children == null)
			return new File[0];
		Arrays.sort(children);
		return children;
	}
}
