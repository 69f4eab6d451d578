package com.fennerix.backend;

import com.fennerix.vfs.IFolder;
import com.fennerix.vfs.ProjectRef;

import java.io.IOException;
import java.net.URI;

/**
 * Model used to manage projects
 */
public interface ProjectManager {

	/**
	 * @return the current state of the project manager
	 */
	public ProjectManagerStatus getStatus();

	/**
	 * @return the location where all projects are saved
	 */
	public IFolder getProjectsFolder() throws IOException;

	/**
	 * @return the validated ProjectRef if the URI points to a valid projectRef
	 */
	public ProjectRef validate(URI projectURI);

	/**
	 * @return The opened project, if any
	 */
	public Project getOpenProject();

	/**
	 * Open a project
	 */
	public void openProject(ProjectRef projectRef) throws ProjectException, IOException;

	/**
	 * Create a new project
	 */
	public void createProject(IFolder parentFolder, String name) throws ProjectException, IOException;

	/**
	 * Close opened project
	 */
	public void closeProject();

	/**
	 * ReOpen a project with different settings
	 */
	public void reOpenProject(ReOpenProject reOpenProject) throws ReOpenProjectException;

}
