/*
 * Console commands that print the jobs the job manager is tracking and cancel one by id. jobs()
 * casts the bound manager to BackendJobManagerImpl to reach listJobs(), so bind() must first have
 * received that implementation.
 */
package com.fennerix.backend.impl.console;

import com.fennerix.backend.job.BackendJobManager;
import com.fennerix.backend.job.JobFuture;
import com.fennerix.backend.job.impl.BackendJobManagerImpl;

import java.util.Collection;

import org.apache.felix.service.command.Descriptor;

/**
 * OSGi console commands for backend job management.
 *
 */
public class JobConsoleCommands {

  private BackendJobManager jobManager;

  @Descriptor("List backend jobs")
  public void jobs() {
    // The cast throws ClassCastException if bind() received any other BackendJobManager
    // implementation.
    Collection<JobFuture<?>> jobs = ((BackendJobManagerImpl)jobManager).listJobs();

    System.out.println("Jobs: " + jobs.size());

    for (JobFuture<?> job : jobs) {
      String text = " " + job.getJobId() + " " + job.getJobImplementation().getClass().getSimpleName()
                     + "(" + job.getJobImplementation().getName() + ")" + " " + job.getGroup() + " " + job.getState();

      Long runTime = job.getRunTime();
      if (runTime != null) {
        // Integer division truncates, so a run time of 2999 ms prints as "2s".
        text += " runTime:" + (runTime / 1000) + "s";
      }

      System.out.println(text);
    }

  }

  @Descriptor("Cancel a running backend job")
  public boolean cancelJob(@Descriptor("Job ID") String jobId) {
    // Returns false when the id is not among the tracked queued or running jobs.
    return jobManager.cancelJob(jobId);
  }

  protected void bind(BackendJobManager instance) {
    jobManager = instance;
  }

}
