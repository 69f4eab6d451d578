package com.fennerix.backend.monitoring.impl;

import java.util.Map;

public interface ProcessMonitor {
	/*
	 *@param force - if true the process command will first be forcibly terminated and restarted
	 */
	Map<String, Object> getLatestProcessMetrics(boolean force);
	/**
	 * Epoch milliseconds of the latest sample, or null if none is available.
	 */
	Long getSampleTime();
	void start();
	void stop();
}
