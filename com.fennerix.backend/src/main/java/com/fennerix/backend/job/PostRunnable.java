package com.fennerix.backend.job;

import java.util.concurrent.Future;

/**
 * Interface for implementing post runnable.
 */
public interface PostRunnable<V> {

	/**
	 * Called after the job ends, with the future already complete.
	 */
	public void postRun(BackendJob<V> job, Future<V> future);

}
