/*
 * Runs an Equinox application whose start() logs platform and JVM details, announces startup over
 * the messaging bus, then blocks until an exit code is set. Two paths set that code under the
 * shared exitSync lock: the platform calling stop() gives EXIT_OK, and an APPLICATION_CMD_RESTART
 * message gives EXIT_RESTART with an optional reason. Once woken, start() records a finish event
 * and posts APPLICATION_FINISHED with the code. On EXIT_OK it also polls the system bundle until
 * it leaves STOPPING or 300 seconds pass, then returns the code to the launcher.
 */
package com.fennerix.backend.app;

import com.fennerix.events.BackendEvent;
import com.fennerix.events.BackendEventModule;
import com.fennerix.messaging.Message;
import com.fennerix.messaging.MessageHandler;
import com.fennerix.messaging.Messaging;
import com.fennerix.messaging.Topic;
import com.fennerix.messaging.Topics;
import com.fennerix.setting.SystemState;

import java.lang.management.ManagementFactory;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;

public class BackendApplication implements IApplication, MessageHandler {
    Logger log = Logger.getLogger(this.getClass());
    Object exitSync = new Object();
    /**
     * Null is what keeps start() waiting; if both stop() and a restart message set it before
     * start() wakes, the later write is the one returned.
     */
    Integer exitCode = null;
    /**
     * Only adds detail to the finish event; a restart message without a reason property keeps
     * whatever value was already here.
     */
    String exitReason = null;


    /* (non-Javadoc)
     * @see org.eclipse.equinox.app.IApplication#start(org.eclipse.equinox.app.IApplicationContext)
     */
    @Override
    public Object start(IApplicationContext context) throws Exception {
        log.info(context.getBrandingName() +" v" + context.getBrandingProperty("version"));
        log.info("InstallLocation: " + Platform.getInstallLocation().getURL());
        log.info("InstanceLocation: " + Platform.getInstanceLocation().getURL());
        log.info("ConfigurationLocation: " + Platform.getConfigurationLocation().getURL());
        // An empty value means the console uses stdin/stdout, and a numeric value is a telnet
        // port; a non-numeric value logs nothing.
        String osgiConsolePrtStr = System.getProperty("osgi.console");
        if (osgiConsolePrtStr == null) {
            log.info("OSGi console: Disabled");
        } else if (osgiConsolePrtStr.isEmpty()) {
            log.info("OSGi console: Enabled on stdout/stdin");
        } else {
            try {
                int prt = Integer.parseInt(osgiConsolePrtStr);
                log.info("OSGi console: Telnet port: " + prt);
            } catch (NumberFormatException e) {
                // Ignore
            }
        }
        log.info("JVM arguments: " + getJVMArgs());

        // Register for Restart message so we can return correct exit code
        Messaging.addMessageHandler (InternalPlatform.getDefault().getBundleContext(), this, new Topic[] {Topics.APPLICATION_CMD_RESTART});

        BackendEvent.info(BackendEventModule.app, "appStarted");

        Messaging.post(Topics.APPLICATION_STARTED);

        if(SystemState.isRunningInDocker()){
            System.out.println("Started " + context.getBrandingName() +" v" + context.getBrandingProperty("version") + " (" + context.getBrandingProperty("build"));
        }

        // Wait for exitCode to get set
        context.applicationRunning();
        // The loop re-checks exitCode under the lock around each wait, so a notify that fires
        // before start() reaches wait() is not lost and spurious wakeups are absorbed.
        synchronized (exitSync) {
            while (exitCode == null) {
                exitSync.wait();
            }
        }

        if (exitReason != null) {
            BackendEvent.info(BackendEventModule.app, "appFinished", "appExitCode", exitCode, "reason", exitReason);
        } else {
            BackendEvent.info(BackendEventModule.app, "appFinished", "appExitCode", exitCode);
        }

        // Listeners read the code from the APPLICATION_FINISHED_EXITCODE property, for example
        // EXIT_RESTART when a restart command ended the wait.
        Messaging.post(Topics.APPLICATION_FINISHED, Topics.APPLICATION_FINISHED_EXITCODE, exitCode);
        log.debug("Exit code:" + exitCode);

        // Wait for the system bundle to leave the STOPPING state (up to 300 seconds)
        if (exitCode == IApplication.EXIT_OK) {
            log.debug("Waiting for framework to stop");
            try {
                // The system bundle's state reflects the whole framework shutting down.
                Bundle sysBundle = InternalPlatform.getDefault().getBundleContext().getBundle(Constants.SYSTEM_BUNDLE_ID);
                long lastLogTime = 0;
                long now;
                // An absolute deadline, so time spent sleeping and logging counts toward the 300
                // seconds.
                long timeout = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(300);
                // If the system bundle is not STOPPING at the first check, the loop ends at once
                // without sleeping.
                while ((now=System.currentTimeMillis()) < timeout && 
                        (sysBundle.getState() == Bundle.STOPPING) 
                        ) {
                    // Because lastLogTime starts at 0, the first pass always logs. After that,
                    // with a 500 ms sleep, a line appears about every 30th pass, once per 15
                    // seconds.
                    if (now - lastLogTime > TimeUnit.SECONDS.toMillis(15) ) {
                        lastLogTime = now;
                        log.debug("Waiting for framework to stop. State: " + sysBundle.getState() + ". Timeout at " + new Date (timeout));
                    }
                    Thread.sleep(500);
                }
                log.debug("Framework stopped");
            } catch (Exception e) {
                // Catching here, including an InterruptedException from sleep, means the exit code
                // is still returned.
                log.error("Failed to wait for framework", e);
            }
        }
        return exitCode;
    }



    /* (non-Javadoc)
     * @see org.eclipse.equinox.app.IApplication#stop()
     */
    @Override
    public void stop() {
        // The exception is built only so the debug log shows the call stack that triggered the
        // stop.
        log.debug("Stop", new RuntimeException("Debug stacktrace"));
        synchronized (exitSync) {
            //FIXME: find a neater solution
            if (System.getProperty("externalStop") != null){
                exitReason = "Platform stop: externally triggered";
            } else {
                exitReason = "Platform stop";
            }
            exitCode = IApplication.EXIT_OK;
            // Done while holding the lock, so the waiting start() sees the new exitCode when it
            // re-checks the loop condition.
            exitSync.notify();
        }
    }

    @Override
    public void handleMessage(Message message) {
        if (message.getTopic().equals(Topics.APPLICATION_CMD_RESTART)) {
            synchronized (exitSync) {
                // A missing reason property still triggers a restart; only the reason text is
                // skipped.
                if (message.getProperty(Topics.APPLICATION_CMD_RESTART_REASON) != null) {
                    exitReason = message.getProperty(Topics.APPLICATION_CMD_RESTART_REASON).toString();
                }
                exitCode = IApplication.EXIT_RESTART;
                exitSync.notify();
            }
        }  
    }



    private List<String> getJVMArgs() {
        // These are the options given to the JVM itself, not the arguments passed to the
        // application's main method.
        return ManagementFactory.getRuntimeMXBean().getInputArguments();
    }


}
