package com.fennerix.backend.job;

import java.util.concurrent.ExecutionException;

public interface BackendJobManager {

	/**
	 * Executes the given job in a separate thread.
	 *
	 * @param job
	 *            the job to execute
	 * @return The JobFuture handle that can be used to introspect the status of the job or interact with it.
	 */
	public <T> JobFuture<T> execute(BackendJob<T> job, JobGroup group);

	/**
	 * Executes the given job in a separate thread.
	 *
	 * @param job
	 *            the job to execute
	 * @return The JobFuture handle that can be used to introspect the status of the job or interact with it.
	 */
	public <T> JobFuture<T> execute(BackendJob<T> job, JobGroup group, PostRunnable<T> post);

	/**
	 * Executes the given job synchronous.
	 *
	 * @param job
	 *            the job to execute
	 * @return the value to return
	 */
	public <T> T syncExecute(BackendJob<T> job, JobGroup group) throws InterruptedException, ExecutionException;

	/**
	 * Cancels the job.
	 * 
	 * @return true if the job was found and set to cancel, false otherwise
	 */
	public boolean cancelJob(String jobId);

}
