/*
 * Backend component that reports the application's state, its setup flags, install-area and
 * process metrics, and the third-party library list. activate wires its parts in sequence: the
 * state tracker listening for application messages, the library list from Libraries.init, a
 * Windows process monitor when one can run, the first-start timestamp, and an optional
 * vScope4Service registration. Each of these steps after the state tracker is guarded, so one
 * failure does not stop the rest, and deactivate releases the tracker, the monitor and the
 * registration. The setup flag and first-start time live in a config preferences node and persist
 * across launches. restart marks the next launch as clean through onetime.props and then posts a
 * restart message.
 */
package com.fennerix.backend.impl;

import com.fennerix.backend.Backend;
import com.fennerix.backend.BackendDebug;
import com.fennerix.backend.BackendState;
import com.fennerix.backend.code.CodeLibrary;
import com.fennerix.backend.code.CodeLibraryInfo;
import com.fennerix.backend.code.impl.Libraries;
import com.fennerix.backend.monitoring.impl.ProcessMonitor;
import com.fennerix.backend.monitoring.impl.ProcessMonitorWindows;
import com.fennerix.backend.vScope4Service;
import com.fennerix.customer.CustomerUtil;
import com.fennerix.customer.StateInfo;
import com.fennerix.location.Area;
import com.fennerix.location.Location;
import com.fennerix.location.Locations;
import com.fennerix.messaging.Messaging;
import com.fennerix.messaging.Topics;
import com.fennerix.setting.BackendMode;
import com.fennerix.setting.GlobalSettings;
import com.fennerix.setting.ProgramSettings;
import com.fennerix.vfs.IFile;
import com.fennerix.vfs.IFolder;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.Version;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogListener;
import org.osgi.service.log.LogReaderService;
import org.osgi.service.log.LogService;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class BackendImpl implements Backend, StateInfo, CodeLibraryInfo
{
    private static Logger log = Logger.getLogger(BackendImpl.class);

    private BundleContext context;
    private Version bundleVersion;
    /**
     * Persistent node; values written here survive restarts once flushed.
     */
    private Preferences preferences = Locations.getConfigPreferences("com.fennerix.backend");
    /**
     * Created in activate, so getState must only be called after activate has run.
     */
    private BackendStateTracker stateTracker;
    private ProcessMonitor processMonitor;
    private ServiceRegistration<vScope4Service> vScope4ServiceReg;
    /**
     * Null until activate and if library loading throws; getCodeLibraries then returns an empty
     * list.
     */
    private Libraries codeLibraryDb;

    private static final String PROP_SETUP_COMPLETED = "setupCompleted";
    private static final String PROP_FIRST_START = "firstStart";

    /**
     * Set by the static block from osgi.install.area; while null, getProperties adds no
     * install-path or dump entries and getDumpFiles returns an empty list.
     */
    private static File installPath = null;

    @Override
    public BackendState getState()
    {
        return stateTracker.getState();
    }

    /**
     * False until setSetupCompleted(true) has been stored.
     */
    public boolean isSetupCompleted()
    {
        return preferences.getBoolean(PROP_SETUP_COMPLETED, false);
    }

    /**
     * Epoch milliseconds of the first launch recorded before setup completed, or 0 when none was
     * recorded.
     */
    public long getFirstStart()
    {
        return preferences.getLong(PROP_FIRST_START, 0);
    }

    /**
     * Stores the flag and flushes at once; a flush failure is only logged at debug level, and the
     * caller is not told.
     */
    public void setSetupCompleted(boolean setupCompleted)
    {
        preferences.putBoolean(PROP_SETUP_COMPLETED, setupCompleted);

        try
        {
            preferences.flush();
        }
        catch (BackingStoreException e)
        {
            log.debug("Failed to update setup completed flag", e);
        }
    }

    /**
     * Keeps any existing entries in onetime.props and only sets osgi.clean to true. The restart
     * message is posted even when the persistent area is missing or the file could not be written.
     */
    @Override
    public void restart(String reason, boolean waitForPastMetrics)
    {
        /**
         * Request a clean start on the next launch through the onetime properties file.
         */
        Location persistentLocation = Locations.getLocation(context, Area.PERSISTENT);
        if (persistentLocation != null && persistentLocation.getFolder() != null)
        {
            IFolder persistentFolder = persistentLocation.getFolder();
            IFile propsFile = persistentFolder.getFile("onetime.props");
            Properties props = new Properties();

            if (propsFile != null)
            {
                // Initiate properties with already existing values (if any)
                try (InputStream is = propsFile.read())
                {
                    // A read failure is logged, and the restart goes on with whatever entries were
                    // loaded.
                    props.load(is);
                }
                catch (IOException e)
                {
                    log.error("Failed to read existing onetime properties from: " + propsFile, e);
                }
            }

            // Set the clean-startup activation flag
            props.put("osgi.clean", "true");

            // newFile is only tried when getFile found nothing; if it also fails, nothing is
            // written.
            if (propsFile == null)
            {
                // Create file if it doesn't already exist
                try
                {
                    propsFile = persistentFolder.newFile("onetime.props");
                }
                catch (IOException e)
                {
                    log.error("Failed to create onetime properties file: onetime.props", e);
                }
            }

            if (propsFile != null)
            {
                try (OutputStream os = propsFile.write())
                {
                    // Write properties
                    props.store(os, "Onetime properties for next launch");
                }
                catch (IOException e)
                {
                    log.error("Failed write onetime properties to: " + propsFile, e);
                }
            }
        }

        // Signal system about our intentions to stop
        Messaging.post(Topics.APPLICATION_CMD_RESTART, Topics.APPLICATION_CMD_RESTART_REASON, reason);
    }

    public String getSourceName()
    {
        return "backend";
    }

    /**
     * force is passed through to the monitor; the result is null when canRun was false or the
     * monitor failed to start.
     */
    public Map<String, Object> getProcessProperties(boolean force)
    {
        return processMonitor != null ? processMonitor.getLatestProcessMetrics(force) : null;
    }

    /**
     * Builds a fresh map on each call. Install-path and dump entries appear only when installPath
     * is known, and "metric" only when the monitor returned data; space lookups that throw are
     * logged and skipped.
     */
    public Map<String, Object> getProperties()
    {
        Map<String, Object> properties = new HashMap<>();
        properties.put("backendVersion", bundleVersion);
        properties.put("setupCompleted", isSetupCompleted());
        properties.put("firstStart", getFirstStart());
        properties.put("autoUpload", GlobalSettings.instance().get(GlobalSettings.AUTO_UPLOAD));

        if (installPath != null)
        {
            properties.put("installPath", installPath);
            try
            {
                properties.put("installPathTotalSpace", installPath.getTotalSpace());
                properties.put("installPathUsableSpace", installPath.getUsableSpace());
            }
            catch (Exception e)
            {
                log.warn("Failed to get space info for " + installPath, e);
            }

            // Some info about dump like files
            properties.putAll(getDumpFileProperties());
        }

        if (processMonitor != null)
        {
            Map<String, Object> props = processMonitor.getLatestProcessMetrics(false);
            if (props != null)
                properties.put("metric", props);
        }

        return properties;
    }

    /**
     * Lists JVM crash logs (hs_err*), Windows minidumps (*.mdmp) and heap dumps (*.hprof) directly
     * in the install directory, comparing names in lower case, so "HS_ERR_pid1.log" counts. If
     * listFiles yields null because the path is not a readable directory, the resulting exception
     * is caught and an empty list is returned.
     */
    public List<File> getDumpFiles()
    {
        List<File> result = new ArrayList<>();
        if (installPath == null)
            return result;

        try
        {
            for (File f : installPath.listFiles(new FilenameFilter()
            {
                @Override
                public boolean accept(File dir, String name)
                {
                    name = name.toLowerCase();
                    // JVM fatal error log
                    if (name.startsWith("hs_err") ||
                        // Windows minidump
                        name.endsWith(".mdmp") ||
                        // Java heap dump
                        name.endsWith(".hprof"))
                        return true;

                    return false;
                }
            }))
            {
                result.add(f);
            }
        }
        catch (Exception e)
        {
            log.warn("Failed to get dump files", e);
        }

        return result;
    }

    public List<CodeLibrary> getCodeLibraries()
    {
        return codeLibraryDb == null ? Collections.emptyList() : codeLibraryDb.getCodeLibraries();
    }

    /**
     * Counts the dump files and sums their lengths; e.g. two files of 10 and 30 bytes give
     * jvmDumps=2 and jvmDumpsTotalSize=40. No dump files yields an empty map, so getProperties
     * adds no dump keys.
     */
    private Map<String, Object> getDumpFileProperties()
    {
        Map<String, Object> result = new HashMap<>();

        int count = 0;
        long size = 0;
        for (File f : getDumpFiles())
        {
            count++;
            size += f.length();
        }

        if (count > 0)
        {
            result.put("jvmDumps", count);
            result.put("jvmDumpsTotalSize", size);
        }

        return result;
    }

    /**
     * Runs once at class load, after log and installPath are initialised above, because static
     * initialisers run in textual order; e.g. "file:/opt/app/" gives the directory /opt/app/.
     */
    static
    {
        // Install area might not be available so don't report an error
        String installArea = System.getProperty("osgi.install.area");
        if (installArea != null)
        {
            try
            {
                URL installAreaURL = new URL(installArea);
                installPath = new File(installAreaURL.getFile());
            }
            catch (MalformedURLException e)
            {
                log.warn("Failed to parse install area URL from: " + installArea, e);
            }
        }
    }

    /**
     * Stores the context and version first because restart and getProperties use them. Each later
     * step has its own try block, so a failing library load, monitor, timestamp or service
     * registration is logged and the following steps still run.
     */
    protected void activate(BundleContext context)
    {
        this.context = context;
        bundleVersion = context.getBundle().getVersion();

        // Track backend overall state
        stateTracker = new BackendStateTracker(context);

        try
        {
            codeLibraryDb = Libraries.init(context);
        }
        catch (Exception e)
        {
            log.error("Failed to load code library information", e);
        }

        // The monitored service name depends on whether this instance runs in proxy mode or as the
        // server.
        if (ProcessMonitorWindows.canRun())
        {
            try
            {
                if (BackendMode.getCurrent() == BackendMode.PROXY)
                    processMonitor = new ProcessMonitorWindows("vScopeProxyService");
                else
                    processMonitor = new ProcessMonitorWindows("vScopeServerService");
                processMonitor.start();
            }
            catch (Exception e)
            {
                log.error("Failed to start process monitor for Windows", e);
            }
        }

        // Records the launch time only while setup is incomplete and no time has been stored yet,
        // so across restarts the value remains the first launch.
        try
        {
            // If setup hasn't been completed before, store startup time
            if (!isSetupCompleted() && preferences.getLong(PROP_FIRST_START, 0) <= 0)
            {
                preferences.putLong(PROP_FIRST_START, System.currentTimeMillis());
                try
                {
                    preferences.flush();
                }
                catch (BackingStoreException e)
                {
                    log.debug("Failed to update setup completed flag", e);
                }
            }
        }
        catch (Exception e)
        {
            log.error("Failed to set first start timestamp", e);
        }

        try
        {
            // The service is registered only when the VSCOPE4_MODE program setting is on; the
            // registration is kept so deactivate can remove it.
            if (ProgramSettings.instance().get(ProgramSettings.VSCOPE4_MODE))
            {
                // Register vScope 4 service
                vScope4ServiceReg = context.registerService(vScope4Service.class, new vScope4ServiceImpl(), null);

                log.debug("Registered " + vScope4Service.class.getSimpleName() + " service (dev: " + CustomerUtil.isDevLicense + ") (setting: " + ProgramSettings.instance().get(ProgramSettings.VSCOPE4_MODE) + ")");
            }
        }
        catch (Exception e)
        {
            log.error("Failed to activate vScope4Service", e);
        }

        log.debug("Started.");
    }

    /**
     * Undoes activate by stopping message tracking, the process monitor and the service
     * registration; clearing the registration keeps a second call from unregistering again.
     */
    protected void deactivate(BundleContext context)
    {
        stateTracker.dispose();
        if (processMonitor != null)
            processMonitor.stop();

        if (vScope4ServiceReg != null)
        {
            vScope4ServiceReg.unregister();
            vScope4ServiceReg = null;
        }

        log.debug("");
    }

    /**
     * When backend debug is enabled, forwards every OSGi log entry to a log4j logger named after
     * the source bundle's symbolic name, with the level mapped through translateLevel.
     */
    protected void bind(final LogReaderService service)
    {
        if (BackendDebug.enabled())
            service.addLogListener(new LogListener()
            {
                public void logged(LogEntry entry)
                {
                    Logger.getLogger(entry.getBundle().getSymbolicName()).log(translateLevel(entry.getLevel()), entry.getMessage(), entry.getException());
                }
            });
    }

    /**
     * Maps the four OSGi LogService levels to the matching log4j levels; any other value gives
     * null.
     */
    private Level translateLevel(int level)
    {
        switch (level)
        {
            case LogService.LOG_ERROR:
                return Level.ERROR;

            case LogService.LOG_WARNING:
                return Level.WARN;

            case LogService.LOG_INFO:
                return Level.INFO;

            case LogService.LOG_DEBUG:
                return Level.DEBUG;
        }

        return null;
    }
}
