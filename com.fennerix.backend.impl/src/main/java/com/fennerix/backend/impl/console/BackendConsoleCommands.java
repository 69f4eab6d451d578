/*
 * Provides shell commands for an OSGi console, marked with Felix @Descriptor annotations, that
 * inspect and control the running backend: memory, threads, JVM properties, program settings, dump
 * files, folder listing, copy/move, and restart or exit. Shared state is the bundle context, set
 * by activate and cleared by deactivate; the backend, set by bind; and a VsyncHelper that the
 * vsync and copy/move commands create lazily and reuse. Commands that need backend-specific data
 * check for BackendImpl and print nothing otherwise. Results go to System.out, and thread dumps go
 * to the log4j logger.
 */
package com.fennerix.backend.impl.console;

import com.fennerix.backend.Backend;
import com.fennerix.backend.impl.BackendImpl;
import com.fennerix.backend.impl.HeapDumper;
import com.fennerix.backend.impl.VsyncHelper;
import com.fennerix.backend.impl.WinRegManagerImpl;
import com.fennerix.customer.Installation;
import com.fennerix.events.EventCategory;
import com.fennerix.events.EventLogs;
import com.fennerix.location.Area;
import com.fennerix.location.Location;
import com.fennerix.location.Locations;
import com.fennerix.logdb.LogDB;
import com.fennerix.messaging.Messaging;
import com.fennerix.messaging.Topics;
import com.fennerix.osgi.ProductInfo;
import com.fennerix.setting.GlobalSettings;
import com.fennerix.setting.ProgramSettings;
import com.fennerix.setting.Setting;
import com.fennerix.setting.SystemState;
import com.fennerix.updater.JavaVersion;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.felix.service.command.Descriptor;
import org.apache.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.slf4j.LoggerFactory;

public class BackendConsoleCommands {

	/**
	 * Set by activate and nulled by deactivate. installation dereferences it directly, and
	 * locations and new VsyncHelper instances receive it, so these commands need an active
	 * component.
	 */
	private BundleContext context = null;
	/**
	 * Injected by bind. backendState, restart and restartClean dereference it directly, while the
	 * dump-file and process commands act only when it is a BackendImpl.
	 */
	private Backend backend = null;

	/**
	 * Created on the first vsyncClear, vsyncCopy or copy/move call and reused afterwards.
	 * deactivate interrupts and drops it. vsyncInterrupt does nothing until one exists.
	 */
	private VsyncHelper vSyncHelper;

	@Descriptor("Print JVM memory usage")
	public void mem() throws Exception {
		// Integer division by 1 MiB truncates: 1,610,612,736 bytes prints as 1536, and anything
		// under 1 MiB prints as 0.
		int mb = 1024*1024;
		long maxMemory = Runtime.getRuntime().maxMemory() / mb;
		long totalMemory = Runtime.getRuntime().totalMemory() / mb;
		long freeMemory = Runtime.getRuntime().freeMemory() / mb;
		// Used is total minus free of the heap reserved so far, not of max; for example, total 512
		// and free 200 prints Used:312.
		System.out.println("Used:" + (totalMemory-freeMemory) + "  Max:" + maxMemory + "  (JVM total:" + totalMemory + " free:" + freeMemory + ")" +
				" HeapMemoryUsage:" + ManagementFactory.getMemoryMXBean().getHeapMemoryUsage() +
				" NonHeapMemoryUsage:" + ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage());
	}

	@Descriptor("The state of the backend")
	public String backendState() {
		// String concatenation makes a null state print "null" rather than throwing.
		return "" + backend.getState();
	}

	@Descriptor("List used filesystem locations")
	public void locations() {
		System.out.println("Install: " + SystemState.getInstallPath());
		// Each area is looked up on its own, and a missing location prints "(none)" instead of
		// failing.
		Location persistent = Locations.getLocation(context, Area.PERSISTENT);
		if (persistent != null) {
			System.out.println("Persistent: " + persistent.getFolder());
		} else {
			System.out.println("Persistent: " + "(none)");
		}
		Location project = Locations.getLocation(context, Area.PROJECT);
		if (project != null) {
			System.out.println("Project: " + project.getFolder());
		} else {
			System.out.println("Project: " + "(none)");
		}
	}

	@Descriptor("Enable/disable table aggregates, rowcount, capfilter and omni search caches")
	public void enableCaching(@Descriptor("Enabled state") Boolean enabled) {
		// The same flag value is written to each of the three cache settings in turn.
		ProgramSettings.instance().set(ProgramSettings.CACHE_TABLE_AGGREGATES, enabled);
		ProgramSettings.instance().set(ProgramSettings.CACHE_MODEL_CAPFILTER, enabled);
		ProgramSettings.instance().set(ProgramSettings.CACHE_OMNI_SEARCH, enabled);
		System.out.println("Caches " + (enabled.booleanValue() ? "enabled" : "disabled") + ": table aggregates, rowcount, capfilter and omni search");
	}

	@Descriptor("Print information vScope process")
	public void processInformation() {
		if (backend instanceof BackendImpl) {
			// A null map prints a notice and returns. A backend that is not a BackendImpl prints
			// nothing at all.
			Map<String, Object> map = ((BackendImpl)backend).getProcessProperties(true);
			if (map == null) {
				System.out.println("No process properties available");
				return;
			}

			System.out.println("Process properties for process " + ManagementFactory.getRuntimeMXBean().getName());
			for (Entry<String, Object> entry : map.entrySet()) {
				System.out.println("  " + entry.getKey() + " = " + entry.getValue());
			}
		}
	}

	@Descriptor("Print information about current running product")
	public void product() {
		System.out.println("Name: " + ProductInfo.getName());
		System.out.println("Variant: " + ProductInfo.getVariant());
		System.out.println("Version: " + ProductInfo.getVersion());
		System.out.println("Build: " + ProductInfo.getBuild());
		System.out.println("BuildRevision: " + ProductInfo.getBuildRevision());
		System.out.println("BuildTime: " + ProductInfo.getBuildTime());
		System.out.println("BuildType: " + ProductInfo.getBuildType());
	}

	@Descriptor("Print information about installation")
	public void installation() {
		System.out.println("Path: " + SystemState.getInstallPath());

		// With no service reference the error goes to stderr and the method returns early, so
		// InstallId, DevMode and LaunchedByEclipse are not printed either.
		ServiceReference<Installation> serviceRef = context.getServiceReference(Installation.class);
		if (serviceRef == null) {
			System.err.println("No Installation service active");
			return;
		}
        // The service is released with ungetService right after the two machine values are read,
        // so it is held only for those calls.
        Installation installation = context.getService(serviceRef);
        System.out.println("MachineId: " + installation.getMachineID());
        System.out.println("MachineName: " + installation.getMachineName());
        context.ungetService(serviceRef);

        System.out.println("InstallId: " + ProgramSettings.instance().getInstallId());
        System.out.println("DevMode: " + SystemState.isDevMode());
        System.out.println("LaunchedByEclipse: " + SystemState.isLaunchedByEclipse());
	}

	@Descriptor("Print information about current JVM")
	public void java() {
		System.out.println("version: " + JavaVersion.getRuntimeVersion());
		System.out.println("semver: " + JavaVersion.getRuntimeVersion().toSemVersion());
		System.out.println("vendor: " + System.getProperty("java.vendor"));
		System.out.println();

		// Example order: "java.home" (2 parts) sorts before "java.vm.name" (3 parts). Equal counts
		// fall back to String.compareTo, so "java.vendor" precedes "java.version".
		Comparator<String> comparator = new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				// Order by number of dot-separated parts, then alphabetically
				int num1 = o1.split("\\.").length;
				int num2 = o2.split("\\.").length;

				if (num1 < num2) {
					return -1; // o1 has fewer parts
				} else if (num1 > num2) {
					return 1; // o1 has more parts
				} else {
					return o1.compareTo(o2);
				}
			}
		};
		// Create a TreeMap with the custom comparator
		Map<String, String> map = new TreeMap<String, String>(comparator);

		for (Entry<Object, Object> entry : System.getProperties().entrySet()) {
			String key = entry.getKey().toString();
			// A key passes only if it starts with "java" and ends with one of the five suffixes.
			// "java.vm.name" passes; "java.class.path" and "java.vendor.url" do not.
			if (key.startsWith("java") &&
					(key.endsWith("name") ||
					key.endsWith("version") ||
					key.endsWith("vendor") ||
					key.endsWith("info") ||
					key.endsWith("home")
					)) {
				// The comparator returns 0 only for identical strings, so distinct property keys
				// never collapse into one map entry.
				map.put(entry.getKey().toString(), entry.getValue().toString());
			}
		}
		for (Entry<String, String> entry : map.entrySet()) {
			System.out.println(entry.getKey() + "=" + entry.getValue());
		}
	}

	@Descriptor("List jvm dump files in installation directory")
	public void listDumpFiles() {
		if (backend instanceof BackendImpl) {
			List<File> dumpFiles = ((BackendImpl)backend).getDumpFiles();
			// Sizes are summed in bytes and divided by 1024 once at the end. Two 1,500-byte files
			// each print 1 KB, but the total prints 2 KB.
			if (!dumpFiles.isEmpty()) {
				long total = 0;
				for (File file : dumpFiles) {
					total += file.length();
					System.out.println("Dump file: " + file.getPath() + ", size: " + (file.length()/1024) + " KB");
				}
				System.out.println("Total: " + dumpFiles.size() + " files, size: " + (total/1024) + " KB");
			} else {
				System.out.println("No dump files found in installation directory");
			}
		}
	}

	@Descriptor("List contents of a folder recursively")
	public void lsRecursive(@Descriptor("Folder") String folder, @Descriptor("Maximum depth to follow. 0 = root folder only") Integer maxDepth, @Descriptor("Maximum number of files per folder to list") Integer maxFiles) {
		// Recursion starts at depth 0, so maxDepth 0 lists only files directly in the folder. A
		// null limit means unlimited, as listFiles checks.
		listFiles(new File(folder).toPath(), 0, maxDepth, maxFiles);
	}

	@Descriptor("Remove jvm dump file(s) from installation directory")
	public void removeDumpFile(@Descriptor("Remove a dump file. Specify full path or just filename. Specify * to remove all.") String name,
			@Descriptor("Dry run or not. Just print, don't actually remove anything") Boolean dryRun) {
		// A null dryRun, as the one-argument overload passes, means a dry run, so nothing is
		// deleted unless false is given explicitly.
		if (dryRun == null) {
			dryRun = true;
		}
		if (backend instanceof BackendImpl) {
			// "*" after trimming selects every dump file. Otherwise a file matches when its full
			// path or its bare name equals the untrimmed name exactly, with case sensitivity.
			boolean all = name.trim().equals("*");
			// A LinkedHashSet keeps report order and counts each path once. In a dry run it
			// collects the would-be removals; otherwise it holds only successful deletions.
			Set<String> removed = new LinkedHashSet<String>();
			List<File> dumpFiles = ((BackendImpl)backend).getDumpFiles();
			if (!dumpFiles.isEmpty()) {
				System.out.println("Removing dump files. Dry run: " + dryRun);
				for (File file : dumpFiles) {
					if (all || file.getPath().equals(name) || file.getName().equals(name)) {
						if (dryRun) {
							removed.add(file.getPath());
							System.out.println("Removing dump file: " + file.getPath() + " (not removed)");
						} else {
							try {
								// Files.delete throws when the file cannot be removed, so only a
								// removed file is reported and counted.
								Files.delete(file.toPath());
								System.out.println("Removed dump file: " + file.getPath());
								removed.add(file.getPath());
							} catch (Exception e) {
								System.out.println("Failed to remove dump file: " + file.getPath() + ": " + e.getMessage());
								try {
									// Reached when the file could not be removed; it is then queued
									// for removal when the JVM shuts down.
									file.deleteOnExit();
									System.out.println("Scheduled removal of dump file to jvm exit: " + file.getPath());
								} catch (Exception e1) {
									System.out.println("Failed to schedule removal dump file to jvm exit: " + file.getPath() + ": " + e1.getMessage());
								}
							}
						}
					}
				}
			} else {
				System.out.println("No dump files found in installation directory. Nothing to remove!");
			}
			// The count comes from the removed set, so files that failed and were only scheduled
			// for exit are not included.
			if (dryRun) {
				System.out.println("Dump file removal: " + removed.size() + " dump files would have been removed.");
			} else {
				System.out.println("Dump file removal: " + removed.size() + " dump files removed.");
			}
		}
	}

	@Descriptor("Dry run of removeDumpFile")
	public void removeDumpFile(String name) {
		// Passing null reaches the default on the dryRun check, so this overload never deletes.
		removeDumpFile(name, null);
	}

	@Descriptor("Print ports that backend is listening on")
	public void ports() {
		// Only the osgi.console system property is shown, and it prints "null" when unset.
		System.out.println("ConsolePort: " + System.getProperty("osgi.console"));
	}

	@Descriptor("Shutdown application with signal to launcher to start it again")
	public void restart() {
		// The boolean is the only difference from restartClean, whose descriptor says it also
		// cleans the OSGi cache.
		backend.restart("Console command", false);
	}

	@Descriptor("Shutdown application with signal to launcher to start it again with clean OSGi cache")
	public void restartClean() {
		backend.restart("Console command (clean)", true);
	}

	@Descriptor("Do immediate exit of the JVM")
	public void jvmExit(@Descriptor("Return code (or 'restart' for special return code 23") String code) {
		int rc;
		// "restart" in any letter case becomes 23. Any other text must parse as an int; otherwise
		// NumberFormatException is thrown before System.exit runs.
		if (code.toLowerCase().equals("restart")) {
			rc = 23;
		} else {
			rc = Integer.parseInt(code);
		}
		System.exit(rc);
	}

	@Descriptor("Allocate memory until a OutOfMemory occurs")
	public void triggerOOM() throws Exception {
		// The stream reference is taken here, so the worker thread prints to the stream that was
		// current when the command ran.
		final PrintStream out = System.out;
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// Use up memory..
				List<byte[]> memoryUsers = new ArrayList<>();
				long allocated = 0;
				// The loop never ends normally. Each pass allocates 10 MiB and keeps it referenced
				// in the list so nothing can be collected, until allocation fails on this thread.
				// The separate named thread lets the console command return at once.
				for ( ; ; ) {
					byte[] buf = new byte[10 * 1024 * 1024];
					allocated += buf.length;
					out.println("Total allocated: " + (allocated/(1024*1024)) + "MB");
					memoryUsers.add(buf);
				}				
			}
		};
		Thread thread = new Thread(runnable, "OOM Trigger");
		thread.start();
	}

	@Descriptor("Set value of -Xmx parameter sent to JVM. Requires restart of service.")
	public void setXmx(@Descriptor("Memory setting. Valid formats: 8192m, 8g") String memory) throws Exception {
		// No format check happens here; the string goes to setMemory as given.
		WinRegManagerImpl.setMemory(memory);
	}

	@Descriptor("Get the value of -Xmx parameter sent to JVM.")
	public String getXmx() throws Exception {
		return WinRegManagerImpl.getMemory();
	}

	@Descriptor("Enable/disable auto upload (after discovery)")
	public boolean autoUpload(boolean enabled) {
		GlobalSettings.instance().set(GlobalSettings.AUTO_UPLOAD, enabled);
		// The value is read back after set, so the caller sees what was actually stored.
		return GlobalSettings.instance().get(GlobalSettings.AUTO_UPLOAD);
	}

	@Descriptor("Print if auto upload is enabled")
	public boolean getAutoUpload() {
		return GlobalSettings.instance().get(GlobalSettings.AUTO_UPLOAD);
	}

	@Descriptor("Interrupt vsnc")
	public void vsyncInterrupt() {
		if (vSyncHelper != null) {
			vSyncHelper.interrupt();
		}
	}

	@Descriptor("Clear vsnc")
	public void vsyncClear() {
		// Same lazy creation as in copyMoveFiles and vsyncCopy, so whichever command runs first
		// builds the shared helper.
		if (vSyncHelper == null) {
			vSyncHelper = new VsyncHelper(context);
		}
		try {
			vSyncHelper.clear();
		} catch (IOException e) {
			// An IOException is logged with its stack trace and also echoed briefly to the
			// console. Other exceptions propagate.
			LoggerFactory.getLogger(this.getClass()).error("Failed to clear vsync", e);
			System.out.println("Failed to clear vsync: " + e.getMessage());
		}
	}

	private void listFiles(Path folder, int depth, Integer maxDepth, Integer maxFiles) {
		// A null maxDepth means no limit. Depth counts folder levels below the start, so maxDepth
		// 1 lists the root and its immediate subfolders but not their children.
		if (maxDepth != null) {
			if (depth > maxDepth) {
				return;
			}
		}
		// Number of files seen in this folder
		int numFiles = 0;
		// Subfolders are recursed in stream order, so their lines interleave with this folder's
		// files. An IOException inside a subfolder is caught by that recursive call, and its
		// siblings still get listed.
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(Paths.get(folder.toUri()))) {
			for (Path entry : stream) {
				if (Files.isDirectory(entry)) {
					listFiles(entry, depth+1, maxDepth, maxFiles);
				} else {
					// Only non-directory entries count. numFiles keeps counting past the limit,
					// but just the first maxFiles are printed; for example, maxFiles 2 with five
					// files prints two lines.
					if (maxFiles == null || numFiles < maxFiles) {
						// The size in bytes is right-aligned in a 10-character field, followed by
						// a tab and the path.
						System.out.println(String.format("%10s	%s", Files.size(entry), entry));
					}
					numFiles++;
				}
			}
		} catch (IOException e) {
			System.out.println("Failed to list recursively: " + e.getMessage());
		}
	}	

	private void copyMoveFiles(String source, String target, String pattern, Boolean move, Boolean dryRun) {
		if (vSyncHelper == null) {
			vSyncHelper = new VsyncHelper(context);
		}
		// A null move means copy and a null dryRun means a dry run, which is what the
		// three-argument overloads rely on.
		if (move == null) {
			move = false;
		}
		if (dryRun == null) {
			dryRun = true;
		}
		Pattern compiledPattern;
		try {
			// Matching is case-insensitive. Any compile failure, including a null pattern, is
			// reported, and the method returns before any file is touched.
			compiledPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
		} catch (Exception e1) {
			LoggerFactory.getLogger(this.getClass()).error("Failed to compile pattern", e1);
			System.out.println("Failed to compile pattern: " + e1.getMessage());
			return;
		}
		try {
			// All file work is delegated to the helper. Any exception is logged with its pattern
			// and target and echoed to the console.
			vSyncHelper.copyMove(source, target, move, dryRun, compiledPattern);
		} catch (Exception e) {
			LoggerFactory.getLogger(this.getClass()).error("Failed to " + (move ? "move" : "copy") + source + "(pattern: " + compiledPattern.pattern() + " (target: " + target + ")", e);
			System.out.println("Failed to " + (move ? "move" : "copy") + " " + source + " (target: " + target + "): " + e.getMessage());
		}
	}

	@Descriptor("Copy files matching regular expression recursively from source folder to target folder")
	public void copyFiles(@Descriptor("Source path") String source, @Descriptor("Target path, will be created if it does not exist") String target, @Descriptor("Regular expression pattern to match files to copy") String pattern, @Descriptor("Dry run (just print, no changes)") Boolean dryRun) {
		copyMoveFiles(source, target, pattern, false, dryRun);
	}

	@Descriptor("Dry run of copyFiles")
	public void copyFiles(String source, String target, String pattern) {
		// The null dryRun falls to the default in copyMoveFiles, making this a dry run.
		copyFiles(source, target, pattern, null);
	}

	@Descriptor("Move files matching regular expression recursively from source folder to target folder")
	public void moveFiles(@Descriptor("Source path") String source, @Descriptor("Target path, will be created if it does not exist") String target, @Descriptor("Regular expression pattern to match files to copy") String pattern, @Descriptor("Dry run (just print, no changes)") Boolean dryRun) {
		copyMoveFiles(source, target, pattern, true, dryRun);
	}

	@Descriptor("Dry run of moveFiles")
	public void moveFiles(String source, String target, String pattern) {
		// The null dryRun falls to the default in copyMoveFiles, making this a dry run.
		moveFiles(source, target, pattern, null);
	}

	@Descriptor("Copy to vsnc")
	public void vsyncCopy(@Descriptor("Source path") String source, boolean subfolders) {
		if (vSyncHelper == null) {
			vSyncHelper = new VsyncHelper(context);
		}
		try {
			// The subfolders flag is passed through unchanged. Only IOException is caught here.
			vSyncHelper.copy(source, subfolders);
		} catch (IOException e) {
			LoggerFactory.getLogger(this.getClass()).error("Failed to copy " + source + " (subfolders: " + subfolders + ")", e);
			System.out.println("Failed to copy " + source + " (subfolders: " + subfolders + "): " + e.getMessage());
		}
	}

	@Descriptor("Start a upload now")
	public void upload(@Descriptor("Comment (optional)") String[] args) {
		// Words are rejoined with single spaces to rebuild a comment the shell split apart; args
		// {"nightly","run"} posts "nightly run". With no args, the trigger is posted without a
		// comment value.
		if (args.length > 0) {
			String comment = null;
			for (String part : args) {
				if (comment != null) {
					comment += " " + part;
				} else {
					comment = part;
				}
			}
			Messaging.post(Topics.APPLICATION_TRIGGER_UPLOAD, Topics.APPLICATION_TRIGGER_UPLOAD_COMMENT, comment);
		} else {
			Messaging.post(Topics.APPLICATION_TRIGGER_UPLOAD);
		}
	}

	@Descriptor("Reset LogDB to clear out any corrupt log data on disk")
	public void resetLog() throws Exception {
		// LogDB is reset first and the LOGGING event log is wiped second. If reset throws, the
		// exception propagates and the wipe does not run.
		LogDB.reset();
		EventLogs.wipe(EventCategory.LOGGING);
	}

	@Descriptor("List all program settings and their value (normally stored in config.ini)")
	public void settings() {
		// The settings are copied into a new list so that it can be sorted in place by id,
		// ignoring case.
		List<Setting<?>> settings = new ArrayList<>(ProgramSettings.listDefined());
		Collections.sort(settings, new Comparator<Setting<?>>() {
			@Override
			public int compare(Setting<?> o1, Setting<?> o2) {
				return o1.getId().compareToIgnoreCase(o2.getId());
			}
		});
		for (Setting<?> setting : settings) {
			Object val = ProgramSettings.instance().get(setting);
			String line = setting.getId() + "=" + val;
			// Objects.equals handles a null value or a null default. The default is appended only
			// when it differs; a value of 4 with a default of 2 prints "id=4 (default: 2)".
			if (!Objects.equals(val, setting.getDefaultValue())) {
				line += " (default: " + setting.getDefaultValue() + ")";
			}
			System.out.println(line);
		}
	}

	@Descriptor("Read a program setting value")
	public String setting(@Descriptor("Settings id") String id) {
		// This is a linear search for an exact, case-sensitive id match. An unknown id throws
		// instead of returning null.
		for (Setting<?> setting : ProgramSettings.listDefined()) {
			if (setting.getId().equals(id)) {
				Object val = ProgramSettings.instance().get(setting);
				String line = setting.getId() + "=" + val;
				if (!Objects.equals(val, setting.getDefaultValue())) {
					line += " (default: " + setting.getDefaultValue() + ")";
				}
				return line;
			}
		}
		throw new IllegalArgumentException("Unknown program setting: " + id);
	}

	@Descriptor("Set/update a program setting value")
	public void setting(@Descriptor("Settings id") String id, @Descriptor("New value (null = revert to default)") String newValue) {
		for (Setting<?> setting : ProgramSettings.listDefined()) {
			if (setting.getId().equals(id)) {
				// setSetting returns whatever set reports. Both branches print the value read back
				// after the call.
				if (setSetting(setting, newValue)) {
					System.out.println("Updated " + setting.getId() + "=" + ProgramSettings.instance().get(setting));
				} else {
					System.out.println("Unchanged " + setting.getId() + "=" + ProgramSettings.instance().get(setting));
				}
				return;
			}
		}
		throw new IllegalArgumentException("Unknown program setting: " + id);
	}

	/**
	 * The type parameter ties the value parsed by valueFromString to the setting's own type, which
	 * the callers' Setting<?> wildcard could not express.
	 */
	private static <T> boolean setSetting(Setting<T> setting, String value) {
		return ProgramSettings.instance().set(setting, setting.valueFromString(value));
	}

	@Descriptor("Log a thread dump using ThreadMXBean")
	public void threadDumpMX() {
		Logger logger = Logger.getLogger(this.getClass());

		ThreadMXBean bean = ManagementFactory.getThreadMXBean();
		// Both flags request locked monitors and ownable synchronizers in each ThreadInfo.
		ThreadInfo[] infos = bean.dumpAllThreads(true, true);
		for (ThreadInfo threadInfo : infos) {
			logger.info(threadInfo);
		}
		// findDeadlockedThreads covers monitors and ownable synchronizers, while
		// findMonitorDeadlockedThreads covers monitors only. Both return null when there is no
		// deadlock, hence the null checks.
		long[] deadlocked = bean.findDeadlockedThreads();
		if (deadlocked != null && deadlocked.length > 0) {
			List<Long> deadlocks = new ArrayList<>();
			for (long deadlockedThreadId : bean.findDeadlockedThreads()) {
				deadlocks.add(deadlockedThreadId);
			}
			logger.warn("Deadlocked threads: " + deadlocks);
		}
		long[] monitorDeadlocked = bean.findMonitorDeadlockedThreads();
		if (monitorDeadlocked != null && monitorDeadlocked.length > 0) {
			List<Long> deadlocks = new ArrayList<>();
			for (long deadlockedThreadId : monitorDeadlocked) {
				deadlocks.add(deadlockedThreadId);
			}
			logger.warn("Monitor Deadlocked threads: " + deadlocks);
		}
		System.out.println("Thread dump logged for " + infos.length + " live threads");
	}

	@Descriptor("Log a thread dump")
	public void threadDump() {
		Logger logger = Logger.getLogger(this.getClass());

		// The snapshot is taken once, and each thread gets one log entry with its header and
		// frames.
		Map<Thread, StackTraceElement[]> stackTraces = Thread.getAllStackTraces();
		for (Entry<Thread, StackTraceElement[]> thread : stackTraces.entrySet()) {
			String text = "\"" + thread.getKey().getName() + "\" ID:" + thread.getKey().getId() + " prio:" + thread.getKey().getPriority() + " " + thread.getKey().getState();
			for (StackTraceElement element : thread.getValue()) {
				text += "\n    at " + element;
			}
			logger.info(text);
		}
		System.out.println("Thread dump logged for " + stackTraces.size() + " live threads");
	}

	@Descriptor("Dump heap snapshot to file (in hprof format and only works on SUN/Oracle JVM)")
	public void heapDump(@Descriptor("Heap dump file") File file) {
		try {
			// If dumping fails, the stack trace goes to stderr and the method returns before the
			// success line.
			HeapDumper.dumpHeap(file.getPath(), false);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		System.out.println("Wrote heap dump snapshot to: " + file);
	}

	/**
	 * Framework lifecycle callback. It must run before any command that uses the context.
	 */
	protected void activate(BundleContext context) {
		this.context = context;
	}
	
	protected void deactivate(BundleContext context) {
		this.context = null;
		// The helper is interrupted before it is dropped, so its work is signalled to stop when
		// the component goes away.
		if (vSyncHelper != null) {
			vSyncHelper.interrupt();
			vSyncHelper = null;
		}
	}

	/**
	 * Framework binding callback. It replaces any previously bound backend.
	 */
	protected void bind(Backend backend) {
		this.backend = backend;
	}
	
}
