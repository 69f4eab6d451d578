/*
 * Checked exception for project operations that carries the ProjectRef involved, which may be
 * null, and adds it to the text of toString.
 */
package com.fennerix.backend;

import com.fennerix.vfs.ProjectRef;

public class ProjectException extends Exception {
	private static final long serialVersionUID = -8122924172660924135L;

	private ProjectRef projectRef;

	public ProjectException(ProjectRef projectRef, String message) {
		super(message);
		this.projectRef = projectRef;
	}

	public ProjectException(ProjectRef projectRef, String message, Throwable cause) {
		super(message, cause);
		this.projectRef = projectRef;
	}

	public ProjectRef getProjectRef() {
		return projectRef;
	}

	@Override
	public String toString() {
		// When a reference is present the output is the standard exception text, then " > ", then
		// the reference; otherwise it is just the standard text.
		if (projectRef != null)
			return super.toString() + " > " + projectRef;
		else
			return super.toString();
	}
}
