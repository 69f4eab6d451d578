/*
 * BackendJob routes progress, info, cancel checks and its id here, passing null for whichever of
 * progress or info it leaves out.
 */
package com.fennerix.backend.job;

/**
 * Interface for the jobInfo
 */
public interface BackendJobHandler {

	public String getJobId();

	public void updateProgress(Integer progress, String info);

	public boolean isCancelled();
}
