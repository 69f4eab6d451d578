/*
 * Turns a finished job's Future into a call to one of three hooks: success, exception or
 * cancelled. The hooks do nothing here, so a subclass overrides only the outcomes it cares about.
 */
package com.fennerix.backend.job;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Abstract class for implementing post runnable.
 */
public class AbstractPostRunnable<V> implements PostRunnable<V> {

	protected BackendJob<V> job;

	public void success(V object) {

	}

	public void exception(Throwable e) {

	}

	public void cancelled(CancellationException e) {

	}

	@Override
	public void postRun(BackendJob<V> job, Future<V> future) {
		// The job is stored before any hook runs, so hooks can read it.
		this.job = job;
		try {
			// get blocks until the job completes; an interruption only restores the thread's
			// interrupt flag and calls no hook, and an execution failure passes on its unwrapped
			// cause.
			success(future.get());
		} catch (InterruptedException e1) {
			Thread.currentThread().interrupt();
		} catch (ExecutionException e1) {
			exception(e1.getCause());
		} catch (CancellationException e1) {
			cancelled(e1);
		}
	}

}
