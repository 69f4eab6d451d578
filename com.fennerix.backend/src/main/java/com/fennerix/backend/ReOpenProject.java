package com.fennerix.backend;

/**
 * Interface used to reopen the project with different settings
 */
public interface ReOpenProject {

	/**
	 * Callbacks in order: closing before the old project shuts, closed with the old and new engine
	 * ids, then opened with the engine in use.
	 */
	void closing() throws ReOpenProjectException;

	void closed(String previousDbEngineId, String newDbEngineId) throws ReOpenProjectException;

	void opened(String dbEngineId) throws ReOpenProjectException;

	String getNewDbEngineId();
}
