package com.fennerix.backend.code;

import java.util.List;

/**
 * List all libraries used in vScope
 */
public interface CodeLibraryInfo {

	/**
	 * Each entry pairs a bundled jar with its license and source location.
	 */
	public List<CodeLibrary> getCodeLibraries();

}
