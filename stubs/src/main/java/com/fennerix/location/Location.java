// Stand-in for the maker's location library, which we cannot have; written from its callers in this project.
package com.fennerix.location;

import com.fennerix.vfs.IFolder;

public interface Location {

	public IFolder getFolder();

	public Area getArea();
}
