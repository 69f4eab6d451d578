/*
 * A ProjectManager whose projects live in a local directory that can be read and replaced.
 */
package com.fennerix.backend;

import java.io.File;

public interface LocalProjectManager extends ProjectManager {

	public File getProjectsPath();

	/**
	 * sets the projects folder
	 */
	public void setProjectsPath(File projectsPath);

}
