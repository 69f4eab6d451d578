/*
 * Checked exception raised by the process monitor when it cannot run on the current OS or when its
 * query writes error output.
 */
package com.fennerix.backend.monitoring.impl;

public class ProcessMonitorException extends Exception {
	private static final long serialVersionUID = 585398502128767833L;
	
	public ProcessMonitorException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public ProcessMonitorException(String message) {
		super(message);
	}

}
