package com.fennerix.backend;

/**
 * The state can be read at any time; setup completion and first start time describe the server
 * across runs, not this process.
 */
public interface Backend {

	/**
	 * @return the state of the server (running, starting, stopping, ...)
	 */
	public BackendState getState();

	/**
	 * Returns whether this server has ever been setup yet
	 */
	public boolean isSetupCompleted();

	/**
	 * Sets the value of whether this server has been setup
	 */
	public void setSetupCompleted(boolean setupCompleted);

	/**
	 * Restarts the backend
	 */
	public void restart(String reason, boolean requestedByUser);

	/**
	 * Returns the time when this server has been started for the first time
	 */
	public long getFirstStart();

}
