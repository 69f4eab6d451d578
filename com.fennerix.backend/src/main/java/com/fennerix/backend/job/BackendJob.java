package com.fennerix.backend.job;

import java.util.concurrent.Callable;

/**
 * Abstract Job class.
 */
public abstract class BackendJob<V> implements Callable<V> {

	/**
	 * Set by whoever runs the job; the progress, cancel and id helpers below fail with a
	 * NullPointerException until it is set.
	 */
	private BackendJobHandler handler;
	private final String name;
	/**
	 * Boolean so that "not defined" (null) differs from an explicit false.
	 */
	private Boolean background = null;

	public BackendJob() {
		this.name = "Unnamed job";
	}

	/**
	 * @param name the display name of the job, must not be null
	 */
	public BackendJob(String name) {
		if (name == null)
			throw new IllegalArgumentException("Job name can not be null");
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return true if this task is a background task, see {@link #setBackground(boolean)}. null if not defined;
	 */
	public Boolean isBackground() {
		return background;
	}

	/**
	 * Set if the given job is a "background" or "foreground" job.
	 * By default it is not defined (null)
	 */
	public void setBackground(boolean isBackground) {
		this.background = isBackground;
	}

	public void setHandler(BackendJobHandler handler) {
		this.handler = handler;
	}

	/**
	 * A null argument means that part of the progress is left unchanged.
	 */
	protected void setProgress(int progress) {
		handler.updateProgress(progress, null);
	}

	protected void setInfo(String info) {
		handler.updateProgress(null, info);
	}

	protected void setProgressAndInfo(int progress, String info) {
		handler.updateProgress(progress, info);
	}

	/**
	 * Jobs are expected to poll this and stop on their own; nothing here interrupts them.
	 */
	protected boolean isCancelled() {
		return handler.isCancelled();
	}

	protected String getJobId() {
		return handler.getJobId();
	}

}
