package com.fennerix.backend.job;

import java.util.concurrent.Future;

/**
 * A JobFuture is in spirit similiar to the standard jdk Future. A Job can be interacted with once it has been queued for
 * execution.
 * <p>
 * The information a JobFuture is capable of interacting with is:
 * <ul>
 * <li>Its id. This is an id assigned during creation of the job.</li>
 * <li>Its group.</li>
 * <li>Its state.</li>
 * <li>Its job implementation.</li>
 * <li>Its duration. The time since the job started.</li>
 * </ul>
 * The JobFuture also wraps datastructures provided in the JDK Future class. This allows for a consumer of a Job to
 * cancel or wait for the result of the job.
 */
public interface JobFuture<T> extends Future<T> {

	/**
	 * CANCELLED and FINISHED are terminal; a job moves from PENDING to RUNNING before finishing.
	 */
	public static enum State {
		PENDING, RUNNING, CANCELLED, FINISHED
	}

	/**
	 * Returns the jobId that was generated when the future was created
	 */
	public String getJobId();

	/**
	 * Returns the group the job is part of
	 */
	public JobGroup getGroup();

	/**
	 * Returns the job implementation
	 */
	public BackendJob<T> getJobImplementation();

	/**
	 * Returns the current state of the job
	 */
	public JobFuture.State getState();

	/**
	 * Returns the duration since the job started running
	 */
	public Long getRunTime();

}
