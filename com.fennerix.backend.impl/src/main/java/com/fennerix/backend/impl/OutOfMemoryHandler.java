/*
 * Responds to an OutOfMemoryError by freeing a memory reserve, building an OutOfMemoryStatus
 * snapshot, saving it as oom.status in the persistent area, optionally dumping the heap, and then
 * posting abort, heartbeat and restart messages. On the next activation the saved file is read
 * back, a background thread posts a problem notice after a delay, and the file is deleted. The
 * current snapshot is exposed through getProperties under the "oom" source name until the bound
 * project is unbound. activate must run after bind(Location) so the earlier status can be found,
 * and it installs a default uncaught exception handler built around this instance.
 */
package com.fennerix.backend.impl;

import com.fennerix.backend.Project;
import com.fennerix.backend.job.BackendJobManager;
import com.fennerix.backend.job.JobFuture;
import com.fennerix.backend.job.impl.BackendJobManagerImpl;
import com.fennerix.customer.StateInfo;
import com.fennerix.events.BackendEvent;
import com.fennerix.events.BackendEventModule;
import com.fennerix.location.Area;
import com.fennerix.location.Location;
import com.fennerix.location.Locations;
import com.fennerix.messaging.MessageHandlerRef;
import com.fennerix.messaging.Messaging;
import com.fennerix.messaging.Topics;
import com.fennerix.setting.ProgramSettings;
import com.fennerix.vfs.IFile;
import com.fennerix.vfs.IFolder;
import com.fennerix.vfs.impl.local.LocalFolder;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutOfMemoryHandler implements StateInfo
{
    /**
     * Fixed name of the status file, kept in the persistent area: outOfMemory writes it, and
     * loadOldOutOfMemoryStatus looks it up, reads it and deletes it.
     */
    private static final String OOM_FILENAME = "oom.status";
    
    private final Logger log = LoggerFactory.getLogger(getClass());
    
    /**
     * Set in activate. outOfMemory and getOsgiService both reach the bundle context through it, so
     * both need activate to have run first.
     */
    private ComponentContext context; 
    private MessageHandlerRef messageHandlerRef;
    private Location persistentLocation;
    private Project project;
    /**
     * Reserve of 5 * 1024 * 1024 = 5,242,880 bytes, held only so that outOfMemory can drop it and
     * leave room for the reporting steps that follow.
     */
    private byte[] bufferMem = new byte[5*1024*1024];
    /**
     * Holds either the snapshot read back from a previous run or the one collected on this
     * failure. Null means there is nothing to report, and getProperties then returns null.
     */
    private OutOfMemoryStatus oomStatus = null;
    /**
     * Background notifier started by loadOldOutOfMemoryStatus, kept here so that deactivate can
     * interrupt it.
     */
    private Thread oomNotifyThread = null;

    public OutOfMemoryHandler()
    {
        // Write to the last byte of the reserve buffer
        bufferMem[bufferMem.length-1] = 1;
    }
    
    /**
     * Runs the recovery steps in order on the calling thread. The status write and the heap dump
     * each catch their own exceptions, so a failure in either does not stop the abort and restart
     * messages.
     */
    public void outOfMemory(Thread thread, OutOfMemoryError oom)
    {
        // 0. Immediately deallocate some mem to speed up cleanup
        bufferMem = null;
        
        log.error("OutOfMemory detected in "+thread, oom);
        
        // 1. Collect diagnostics
        oomStatus = collectOutOfMemoryStatus(thread, oom);
        
        // 2. Report event
        BackendEvent.error(BackendEventModule.oomHandler, "oomDetected", "oomStatus", oomStatus);
        
        // 3. Write status report
        try {
            // Resolves the persistent area through the bundle context. The oom.status file created
            // here is what loadOldOutOfMemoryStatus reads on the next activation.
            IFile statusFile = Locations.getLocation(this.context.getBundleContext(), Area.PERSISTENT).getFolder().newFile(OOM_FILENAME);
            oomStatus.write(statusFile);
            log.debug("Wrote status to: "+statusFile);
        }
        catch (Exception exp) {
            log.error("Failed to write status file", exp);
        }

        // 4. Dump heap if configured
        String dumpFile = ProgramSettings.instance().get(ProgramSettings.OOM_HEAP_DUMP_FILE);
        // Heap dumping is off when the setting is unset (null).
        if (dumpFile != null) {
            try {
                File dumpFilePath = new File(dumpFile);
                
                // Relative paths will be relative to persistent location
                if (!dumpFilePath.isAbsolute()) {
                    // A relative name can only be resolved when the persistent folder is a
                    // LocalFolder backed by a real directory; for example, "dumps/heap.hprof"
                    // under /data becomes /data/dumps/heap.hprof. Otherwise the dump is skipped
                    // with a warning.
                    IFolder folder = Locations.getLocation(this.context.getBundleContext(), Area.PERSISTENT).getFolder();
                    if (folder instanceof LocalFolder) {
                        dumpFilePath = new File(((LocalFolder)folder).getFile(), dumpFile);
                    }
                    else {
                        log.warn("Can not dump heap to relative file on persistent location: "+folder);
                        dumpFilePath = null;
                    }
                }
                if (dumpFilePath != null) {
                    log.info("Dumping heap to: "+dumpFilePath);
                    // Passing false makes the HotSpot diagnostic bean dump all heap objects, not
                    // only reachable ones. The dump is written to the absolute path.
                    HeapDumper.dumpHeap(dumpFilePath.getAbsolutePath(), false);           
                    log.info("Finished dumping heap to file: "+dumpFilePath);
                }
            }
            catch (Exception exp) {
                log.error("Failed to dump heap to file: "+dumpFile, exp);
            }
        }
        
        // 5. Abort anything that can be aborted gracefully
        Messaging.post(Topics.DISCOVERY_CMD_ABORT);
        Messaging.post(Topics.STITCHER_CMD_ABORT);

        // 6. Restart this app
        Messaging.post(Topics.BACKEND_EVENT_OOM_DETECTED);
        Messaging.post(Topics.APPLICATION_CMD_HEARTBEAT, Topics.APPLICATION_CMD_HEARTBEAT_REASON, "Out of memory");
        // Five-second pause between the heartbeat and the restart command. An interrupt only cuts
        // the pause short, and the restart is still posted.
        try { Thread.sleep(5000); } catch (InterruptedException exp) { ; }
        Messaging.post(Topics.APPLICATION_CMD_RESTART, Topics.APPLICATION_CMD_RESTART_REASON, "Out of memory");
    }
    
    /* ------------------- STATE MANAGER ----------------------- */

    @Override
    public String getSourceName()
    {
        return "oom";
    }

    /**
     * Builds a fresh map that prefixes each status key with the source name; for example, "error"
     * becomes "oom.error".
     */
    @Override
    public Map<String, Object> getProperties()
    {
        // Read once into a local so that unbind clearing the field during iteration does not
        // affect this call.
        OutOfMemoryStatus oomStatus = this.oomStatus;
        if (oomStatus == null) {
            return null;
        }
        Map<String, Object> props = new HashMap<String, Object>();
        for (Entry<Object, Object> entry : oomStatus.entrySet()) {
            String key = getSourceName()+"."+entry.getKey().toString();
            props.put(key, entry.getValue());
        }
        return props;
    }
    
    /* ------------------- COMPONENT ----------------------- */
    
    protected void activate(ComponentContext context)
    {
        this.context = context;
        
        // Read any prior status set with the persistent location
        try {
            // This needs persistentLocation to be bound already. A read failure is logged and
            // activation continues.
            loadOldOutOfMemoryStatus();
        }
        catch (Exception exp) {
            log.warn("Failed to read prior OutOfMemory status", exp);
        }
        
        // Register the default uncaught exception handler
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(this));
    }
    
    protected void deactivate(ComponentContext context)
    {
        try {
            // Interrupting the notifier during its 60-second sleep makes it return without
            // posting. join waits at most 5 seconds for it to end.
            if (this.oomNotifyThread != null && this.oomNotifyThread.isAlive()) {
                this.oomNotifyThread.interrupt();
                this.oomNotifyThread.join(5000);
            }
        }
        catch (Exception exp) {
            LoggerFactory.getLogger(getClass()).warn("Failed to interrupt OOM notification thread", exp);
        }
        
        // Unsubscribe from message topics
        if (this.messageHandlerRef != null) {
            this.messageHandlerRef.remove();
        }
        
        // De-registed the default uncaught exceptionHandler
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    protected void bind(Location persistentLocation)
    {
        this.persistentLocation = persistentLocation;
    }

    protected void bind(Project project)
    {
        this.project = project;
    }
    
    protected void unbind(Project project)
    {
        this.project = null;
        this.oomStatus = null;  // After project has crashed, avoid publishing its status
    }
    
    /* ------------------- INTERNALS ----------------------- */

    private OutOfMemoryStatus collectOutOfMemoryStatus(Thread thread, OutOfMemoryError oom)
    {
        // 1. Collect and log basic stats
        OutOfMemoryStatus status = new OutOfMemoryStatus(thread, oom);
        
        // 2. Check if we have an open project
        if (this.project != null) {
            // The project's toString, which is its name for ProjectImpl, is what ends up in the
            // openProject entry.
            status.setOpenProject(this.project);
        }
        
        // 3. Check the jobs that are currently running
        BackendJobManagerImpl jobManager = (BackendJobManagerImpl)getOsgiService(BackendJobManager.class);
        // getOsgiService returns null when no job manager service is registered, and in that case
        // no job flags are set.
        if (jobManager != null) {
            for (JobFuture job : jobManager.listJobs()) {

                // NOTE: Discovery jobs not currently reported
                
                String jobImplStr = job.getJobImplementation().toString();

                // Jobs are classified by a substring of their implementation's toString. If the
                // list holds both an open job and a save job, both flags are set.
                if (jobImplStr.contains("OpenDBJob")) {
                    status.setOpeningProject();
                }
                else if (jobImplStr.contains("SaveDBJob")) {
                    status.setSavingModel();
                }
            }
        }

        for (Entry<Object, Object> entry : status.entrySet()) {
            this.log.debug(entry.getKey()+": "+entry.getValue());
        }
        return status;
    }
    
    /**
     * Starts the notifier thread and returns at once. The thread waits 60 seconds, then posts a
     * generic-problem message built from the given date, which may be null.
     */
    private void notifyOutOfMemoryStatus(final Date date)
    {
        oomNotifyThread = new Thread("OOM Notification Thread") {
            @Override
            public void run() {
                
                try {
                    Thread.sleep(60*1000);
                }
                catch (InterruptedException exp) {
                    return; // Allow the thread to stop from here
                }
                
                String message = "vScope recently ran out of memory";
                // Without a date the wording stays general; with one, the time is formatted as
                // yyyy-MM-dd HH:mm followed by the time zone.
                if (date != null) {
                    message = "vScope ran out of memory "+
                            "at "+new SimpleDateFormat("yyyy-MM-dd HH:mm z").format(date);
                }
                // Maximum heap in whole megabytes by integer division; for example, 2,147,483,648
                // bytes gives 2048.
                long maxMemMb = Runtime.getRuntime().maxMemory()/1024/1024;
                message += " and was restarted to protect your data. "+
                        "Please consider increasing the current max memory allocation setting of "+maxMemMb+" MB.";

                log.debug("Notifying administrators about: "+message);
                Messaging.post(Topics.APPLICATION_EVENT_GENERIC_PROBLEM, 
                        Topics.APPLICATION_EVENT_GENERIC_PROBLEM_DESCRIPTION, message);
            }
        };
        oomNotifyThread.start();
    }

    private void loadOldOutOfMemoryStatus() throws IOException
    {
        // Relies on bind(Location) having run before activate; without it no earlier status is
        // looked up.
        if (this.persistentLocation == null) {
            log.warn("Persistent location not available");
            return;
        }
        IFile statusFile = this.persistentLocation.getFolder().getFile(OOM_FILENAME);
        // A null file is taken to mean there is no earlier failure to report.
        if (statusFile == null) {
            return;
        }
        
        // Read status file from last OutOfMemory event
        // - Note that this would only happen when shut down due to OutOfMemory
        log.debug("Found status file from earlier OutOfMemory shutdown: "+statusFile);
        // If read throws, the exception propagates to activate before the delete below runs, so
        // the file is left in place.
        oomStatus = OutOfMemoryStatus.read(statusFile);
        if (oomStatus != null) {
            
            // Try to notify admins about the background thread - should not fail, but just in case
            Object datePropObj = oomStatus.getProperty("time");
            // Only a Date value produces a timestamped message; any other value passes null and
            // the general wording is used.
            Date date = (datePropObj instanceof Date ? (Date)datePropObj : null);
            try {
                notifyOutOfMemoryStatus(date);
            }
            catch (Exception exp) {
                log.debug("Failed to notify admins about OOM status");
            }
        }
        // Deletion runs whether or not a status was read, so each saved failure is reported once.
        // A failed delete is only logged.
        try {
            // Delete the status file to avoid repeated notifications
            statusFile.delete();
        }
        catch (IOException exp) {
            log.warn("Could not delete old status file: "+statusFile);
        }
    }

    private <T> T getOsgiService(Class<T> clazz)
    {
        // Returns null when no service of that type is registered; otherwise returns the service
        // obtained from the bundle context.
        ServiceReference<T> ref = this.context.getBundleContext().getServiceReference(clazz);
        if (ref != null) {
            return this.context.getBundleContext().getService(ref);
        }
        return null;
    }
    
}
