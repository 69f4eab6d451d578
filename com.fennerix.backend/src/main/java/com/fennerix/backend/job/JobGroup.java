package com.fennerix.backend.job;

/**
 * List of available groups of jobs.
 */
public enum JobGroup {
	/**
	 * Groups let the manager keep kinds of job apart.
	 */
	PROJECT, OTHER, MODEL_INTENSIVE, EMAIL, MIGRATION
}
