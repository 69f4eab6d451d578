/*
 * Checked exception thrown by the ReOpenProject callbacks and by ProjectManager.reOpenProject,
 * with or without a wrapped cause.
 */
package com.fennerix.backend;

public class ReOpenProjectException extends Exception {

	private static final long serialVersionUID = -1844206087630118010L;

	public ReOpenProjectException(String message, Throwable cause) {
		super(message, cause);
	}

	public ReOpenProjectException(String message) {
		super(message);
	}
}
