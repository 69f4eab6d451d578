// Stand-in for the maker's virtual file system library, which we cannot have; written from its callers in this project.
package com.fennerix.vfs;

import java.net.URI;

/**
 * Names a project by its folder name and the URI of its folder.
 */
public class ProjectRef {

	private final String name;
	private final URI uri;

	public ProjectRef(String name, URI uri) {
		this.name = name;
		this.uri = uri;
	}

	public String getName() {
		return name;
	}

	public URI getUri() {
		return uri;
	}

	@Override
	public String toString() {
		return name + " (" + uri + ")";
	}
}
