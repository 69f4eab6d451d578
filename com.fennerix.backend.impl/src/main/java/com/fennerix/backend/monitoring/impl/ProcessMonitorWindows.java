/*
 * Samples per-process Windows performance counters by running a wmic query and parsing its
 * key=value listing into a map keyed by short metric names. The constructor fixes the query
 * target: this JVM's own PID when it can be read, otherwise the given process name. start runs a
 * background thread that kills any running query, runs a new one, publishes the map into a
 * volatile field, then sleeps 15 minutes. getLatestProcessMetrics(true) does the same refresh on
 * the caller's thread. The proc field is shared across threads so that interrupt, stop and forced
 * refreshes can destroy a query that is still running.
 */
package com.fennerix.backend.monitoring.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessMonitorWindows implements ProcessMonitor {
	
	/**
	 * A line matches only if it has exactly one '='; a value containing '=' makes the line fail to
	 * match, and it is skipped.
	 */
	private Pattern propertyPattern = Pattern.compile("([^=]+)=([^=]+)");
	/**
	 * Keys whose numeric values are converted from FILETIME ticks to epoch milliseconds; only keys
	 * also in requestedProperties are ever read.
	 */
	private List<String> fileTimeProperties = Arrays.asList("Timestamp_Sys100NS", "Timestamp_Object", "ElapsedTime");
	/**
	 * Maps wmic counter names to output keys; output lines with any other key are dropped.
	 */
	private Map<String, String> requestedProperties = new LinkedHashMap<String, String>();
	
    { 
    	requestedProperties.put("IOReadBytesPersec", "diskReadBytes");
    	requestedProperties.put("IOReadOperationsPersec", "diskReadOps");
    	requestedProperties.put("IOWriteBytesPersec", "diskWriteBytes");
    	requestedProperties.put("IOWriteOperationsPersec", "diskWriteOps");
    	requestedProperties.put("PageFaultsPersec", "pageFaults");
    	requestedProperties.put("PageFileBytes", "pageFileBytes");
    	requestedProperties.put("PercentPrivilegedTime", "kernelTime");
    	requestedProperties.put("PercentUserTime", "userTime");
    	requestedProperties.put("Timestamp_Sys100NS", "sampleTime");
    }

	/**
	 * The wmic process currently running, or null; the monitor thread's interrupt, stop and
	 * forceKillProcess read it from other threads.
	 */
	private Process proc;
	private final String processName;
	private Thread processMonitorThread;
	private final String[] cmdArray;
	
	public static boolean canRun() {
		boolean result = false;
		// If the osgi.os property is unset, the result is false.
		String os = System.getProperty("osgi.os");
		if (os != null && os.equalsIgnoreCase("win32")) {
			result = true;
		}
		
		return result;
	}
	
	public ProcessMonitorWindows(String processName) throws ProcessMonitorException {
		String os = System.getProperty("osgi.os");
		if (os != null && os.equalsIgnoreCase("win32")) {
			String vscopePid = null;
			
			try {
				// The runtime name has the form "pid@host"; take the PID part
				vscopePid = ManagementFactory.getRuntimeMXBean().getName();
				// For example, "1234@host" yields 1234; a name that does not match clears the PID,
				// so the query falls back to the process name.
				Matcher m = Pattern.compile("^([0-9]+)@.*").matcher(vscopePid);
				if (m.matches()) {
					vscopePid = m.group(1);
				}
				else {
					vscopePid = null;
				}

			}
			catch(Exception e) {
				LoggerFactory.getLogger(getClass()).warn("Failed to get process ID", e);
			}
			
			this.processName = processName;
			
			if (vscopePid != null) {
				LoggerFactory.getLogger(getClass()).debug("vScope process ID seems to be " + vscopePid);
				// Querying by IDProcess targets exactly this JVM, while the name query below
				// matches by process name.
				this.cmdArray = new String[] {"wmic", "/namespace:\\\\root\\cimv2", "PATH", "Win32_PerfRawData_PerfProc_Process.IDProcess='" + vscopePid + "'", "GET", "/format:LIST"};
			}
			else {
				this.cmdArray = new String[] {"wmic", "/namespace:\\\\root\\cimv2", "PATH", "Win32_PerfRawData_PerfProc_Process.Name='" + processName + "'", "GET", "/format:LIST"};
			}
		}
		else {
			throw new ProcessMonitorException("Cannot run on OS '" + os + "'");
		}
	}
	
	/**
	 * Without force, this only returns the map from the last successful refresh, which is null
	 * before any refresh. A failed forced refresh is logged and leaves the previous map in place.
	 */
	public Map<String, Object> getLatestProcessMetrics(boolean force) {
		if (force) {
			try {
				forceKillProcess();
				setLatestProperties(getProcessProperties());
			} catch (Exception e) {
				LoggerFactory.getLogger(getClass()).error("Refresh requested but failed: " + e.getMessage(), e);
			}
		}
		
		return this.latestProperties;
	}
		
	//e.g. wmic /namespace:\\root\cimv2 PATH Win32_PerfRawData_PerfProc_Process.Name='vScope' GET /format:LIST
	private synchronized Map<String, Object> getProcessProperties() throws IOException, ProcessMonitorException {
		// The method is synchronized, so refreshes run one at a time. forceKillProcess is not
		// synchronized, though, so it can destroy a query that another thread is running.
		try {
			this.proc = Runtime.getRuntime().exec(this.cmdArray);
			BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			BufferedReader erroutReader = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
			// Standard output is read on its own thread meanwhile, so a full output pipe cannot
			// block the process while standard error is drained.
			CompletableFuture<List<String>> output = CompletableFuture.supplyAsync(() -> reader.lines().collect(Collectors.toList()), r -> new Thread(r, "wmic output").start());
			
			String line = null;
			
			String errout = "";
			
			// Standard error is drained fully before standard output is used; any error text at
			// all makes the call fail.
			while ((line = erroutReader.readLine()) != null) {
				errout += line;
			}
			
			if (errout.isEmpty()) {
				
				Map<String, Object> props = new LinkedHashMap<String, Object>();
				
				// join blocks until the reader thread has collected every output line.
				for (String outputLine : output.join()) {
					// For example, "PageFileBytes=123456" gives the key PageFileBytes and the Long
					// 123456, which is stored under pageFileBytes.
					line = outputLine.replace("\n", "").trim();
					
					if (!line.isEmpty()) {
						Matcher m = this.propertyPattern.matcher(line);
						if (m.matches()) {
							String wmicKey = m.group(1).trim();
							if (this.requestedProperties.keySet().contains(wmicKey)) {
								Object propval = null;
								
								try {
									propval = Long.parseLong(m.group(2).trim());
								}
								catch(Exception e) {
									// Values that are not numeric are kept as trimmed strings.
									propval = m.group(2).trim();
								}
								
								if ((propval instanceof Number) && this.fileTimeProperties.contains(wmicKey)) {
									propval = new FileTime(((Number)propval).longValue()).getMillis();
								}
								
								props.put(this.requestedProperties.get(wmicKey), propval);
							}
						}
					}
				}
				
				return props;
			}
			else {
				throw new ProcessMonitorException("Error: " + errout);
			}
		}
		finally {
			// Runs on success and on failure, then clears proc so that later kill calls do not
			// target a finished process.
			if (this.proc != null) {
				this.proc.getInputStream().close();
				this.proc.getErrorStream().close();
				this.proc.destroy();
			}
			
			this.proc = null;
		}
	}
	
	public Long getSampleTime() {
		Long result = null;
		
		if (this.latestProperties != null) {
			// Looked up by the output key sampleTime, whose value was already converted to epoch
			// milliseconds during parsing.
			Object sampleTime = this.latestProperties.get(this.requestedProperties.get("Timestamp_Sys100NS"));
			
			if (sampleTime instanceof Long) {
				result = (Long)sampleTime;
			}
		}
		
		return result;
	}
	
	private volatile Map<String, Object> latestProperties;
	
	private void setLatestProperties(Map<String, Object> latestProperties) {
		this.latestProperties = latestProperties;
	}
	
	public void start() {
		stop();
		
		this.processMonitorThread = new Thread("ProcessMonitorThread:" + this.processName) {
			private boolean interrupted = false;
			
			// Also destroys a running query, so a blocked read of its output ends promptly instead
			// of waiting for wmic to finish.
			@Override
			public void interrupt() {
				super.interrupt();
				this.interrupted = true;
				Process proc = ProcessMonitorWindows.this.proc;
				if (proc != null) proc.destroy();
			}
			
			public void run() {
				try {
			    	// The thread's own flag keeps the loop stopped even if the interrupt status
			    	// gets cleared.
			    	while (!this.isInterrupted() && !this.interrupted) {
			    		forceKillProcess();
			    		setLatestProperties(getProcessProperties());
	
			    		// Any exception leaves the loop, so one failed query stops periodic
			    		// sampling until start is called again.
			    		Thread.sleep(TimeUnit.MINUTES.toMillis(15));
			    	}
				} catch (IOException e) {
					Logger.getLogger(getClass()).error("Failed to get process properties", e);
				} catch (InterruptedException e) {
					Logger.getLogger(getClass()).debug("Process monitor thread interrupted");
				} catch (ProcessMonitorException e) {
					Logger.getLogger(getClass()).error("Failed to get process properties: " + e.getMessage());
				}
				
				Logger.getLogger(getClass()).debug("Process monitor terminated");
			}
		};
		
		this.processMonitorThread.start();
	}
	
	/**
	 * Destroys a query still in flight; failures are logged, not thrown.
	 */
	private void forceKillProcess() {
		try {
			Process proc = this.proc;
			if (proc != null && proc.isAlive()) {
				proc.destroy();
			}
		} catch (Exception e) {
			Logger.getLogger(getClass()).error("Failed to forcibly kill process", e);
		}
	}
	
	public void stop() {
		if (this.processMonitorThread != null && this.processMonitorThread.isAlive()) {
			this.processMonitorThread.interrupt();
			try {
				// Waits at most 5 seconds, then destroys any query still running. The thread field
				// is cleared even if the thread has not yet ended.
				this.processMonitorThread.join(5000L);
			} catch (InterruptedException e) {
				Logger.getLogger(getClass()).warn("Failed to wait for process monitor thread", e);
			}
			
			Process proc = this.proc;
			if (proc != null && proc.isAlive()) {
				proc.destroy();
				Logger.getLogger(getClass()).error("Force killed process");
			}
			
			this.processMonitorThread = null;
		}
	}
	
	private static class FileTime {
		private static final long FILETIME_EPOCH_DIFF = 11644473600000L;
		/**
		 * One millisecond is 10,000 ticks, so one tick is 100 ns.
		 */
		private static final long FILETIME_ONE_MILLISECOND = 10 * 1000;

		private final long filetime;

		public FileTime(long filetime) {
			this.filetime = filetime;
		}

		public long getMillis() {
			// For example, 116444736000000000 / 10000 = 11644473600000, and subtracting the epoch
			// difference gives 0.
			return (filetime / FILETIME_ONE_MILLISECOND) - FILETIME_EPOCH_DIFF;
		}
	}
}
