// Stand-in for the maker's location library, which we cannot have; written from its callers in this project.
package com.fennerix.location;

import com.fennerix.vfs.IFolder;

public class VfsLocation implements Location {

	private final Area area;
	private final IFolder folder;

	public VfsLocation(Area area, IFolder folder) {
		this.area = area;
		this.folder = folder;
	}

	@Override
	public IFolder getFolder() {
		return folder;
	}

	@Override
	public Area getArea() {
		return area;
	}
}
