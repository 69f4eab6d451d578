/*
 * Runs backend jobs on one thread pool per job group and tracks each submitted task by job id so
 * it can be listed or cancelled, either directly or through a cancel-command message. activate()
 * must run before any execute(), because it creates the pools; deactivate() removes the message
 * handler and stops every pool with shutdownNow(). The task-id map is shared by all pools: an
 * entry is added on submission and removed in afterExecute once the task has run.
 */
package com.fennerix.backend.job.impl;

import com.fennerix.backend.job.BackendJob;
import com.fennerix.backend.job.BackendJobManager;
import com.fennerix.backend.job.JobFuture;
import com.fennerix.backend.job.JobGroup;
import com.fennerix.backend.job.PostRunnable;
import com.fennerix.messaging.Message;
import com.fennerix.messaging.MessageHandler;
import com.fennerix.messaging.MessageHandlerRef;
import com.fennerix.messaging.Messaging;
import com.fennerix.messaging.Topic;
import com.fennerix.messaging.Topics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.BundleContext;

public class BackendJobManagerImpl implements BackendJobManager, MessageHandler {

  /**
   * The PROJECT, MODEL_INTENSIVE, EMAIL and MIGRATION pools each have one thread, so their jobs
   * run one at a time in submission order; the OTHER pool runs up to five at once.
   */
  private TaskExecutor execServiceProject;
  private TaskExecutor execServiceOther;
  private TaskExecutor execServiceModel;
  private TaskExecutor execServiceEmail;
  private TaskExecutor execServiceMigration;
  private MessageHandlerRef handlerRef;

  /**
   * Concurrent map because submitting threads, pool threads and console callers all touch it.
   */
  private Map<String, BackendTask<?>> taskIdMap = new ConcurrentHashMap<>();

  public <T> BackendTask<T> execute(BackendJob<T> job, JobGroup group) {
    if (group == null) {
      throw new IllegalArgumentException("Job group can not be null");
    }

    // Building the task also installs it as the job's handler before the job is queued.
    BackendTask<T> task = new BackendTask<T>(job, group);
    execute(task);
    return task;
  }

  public <T> BackendTask<T> execute(BackendJob<T> job, JobGroup group, PostRunnable<T> postRunnable) {
    if (group == null) {
      throw new IllegalArgumentException("Job group can not be null");
    }

    BackendTask<T> task = new BackendTask<T>(job, group);
    if (postRunnable != null) {
      task.setPostRunnable(postRunnable);
    }
    execute(task);
    return task;
  }

  public <T> T syncExecute(BackendJob<T> job, JobGroup group) throws InterruptedException, ExecutionException {
    BackendTask<T> t = new BackendTask<T>(job, group);

    // With a null group the job runs on the calling thread, is never put in the id map, and so
    // cannot be listed or cancelled by id.
    if (group == null) {
      t.run();
    } else {
      execute(t);
    }

    // Blocks until the job completes; a job failure surfaces as ExecutionException and a
    // cancellation as CancellationException.
    return t.get();
  }

  public boolean cancelJob(String jobId) {
    BackendTask<?> t = taskIdMap.get(jobId);
    if (t != null) {
      // cancel(true) interrupts the job if it is running and returns false if the task already
      // completed; the map entry stays until afterExecute.
      return t.cancel(true);
    }

    return false;
  }

  public void handleMessage(Message msg) {
    if (msg.getTopic().equals(Topics.BACKEND_CMD_CANCEL_JOB)) {
      // The property is cast to String, so a value of any other type throws ClassCastException
      // here.
      String jobId = (String)msg.getProperty(Topics.BACKEND_CMD_CANCEL_JOB_JOBID);
      if (jobId != null) {
        cancelJob(jobId);
      }
    }
  }

  public Collection<JobFuture<?>> listJobs() {
    // Returns a copy, so callers can iterate while tasks are added or removed.
    return new ArrayList(taskIdMap.values());
  }

  public void activate(BundleContext context) {
    execServiceProject = new TaskExecutor(1);
    execServiceOther = new TaskExecutor(5);
    execServiceModel = new TaskExecutor(1);
    execServiceEmail = new TaskExecutor(1);
    execServiceMigration = new TaskExecutor(1);

    // Without a bundle context no message handler is registered, and jobs can only be cancelled by
    // direct cancelJob calls.
    if (context != null) {
      handlerRef = Messaging.addMessageHandler(context, this, new Topic[] { Topics.BACKEND_CMD_CANCEL_JOB });
    }
  }

  public void deactivate() {
    if (handlerRef != null) {
      handlerRef.remove();
    }
    // shutdownNow interrupts running tasks and leaves queued ones unexecuted.
    execServiceProject.shutdownNow();
    execServiceOther.shutdownNow();
    execServiceModel.shutdownNow();
    execServiceEmail.shutdownNow();
    execServiceMigration.shutdownNow();
  }

  private void execute(BackendTask<?> task) {
    // Groups are compared by identity; any other value, including null, throws before anything is
    // queued or recorded.
    if (task.getGroup() == JobGroup.PROJECT) {
      execServiceProject.execute(task);
    } else if (task.getGroup() == JobGroup.OTHER) {
      execServiceOther.execute(task);
    } else if (task.getGroup() == JobGroup.MODEL_INTENSIVE) {
      execServiceModel.execute(task);
    } else if (task.getGroup() == JobGroup.EMAIL) {
      execServiceEmail.execute(task);
    } else if (task.getGroup() == JobGroup.MIGRATION) {
      execServiceMigration.execute(task);
    } else {
      throw new IllegalArgumentException("Unsupported job group: " + task.getGroup());
    }

  }

  private class TaskExecutor extends ThreadPoolExecutor {
    public TaskExecutor(int maxSize) {
      // Core size equals max size with an unbounded queue, so the pool never grows beyond maxSize
      // threads and surplus tasks wait in the queue; the 30-second keep-alive combined with
      // allowCoreThreadTimeOut lets idle threads end.
      super(maxSize, maxSize, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
      this.allowCoreThreadTimeOut(true);
    }

    public void execute(BackendTask<?> task) {
      // The id is recorded before submission, so a task is listed and cancellable while it is
      // still queued.
      taskIdMap.put(task.getJobId(), task);
      super.execute(task);
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
      super.afterExecute(r, t);

      // Runs after run() returns, whether the job finished, failed or was cancelled while queued,
      // so each such task leaves the map here.
      BackendTask<?> task = (BackendTask<?>)r;
      taskIdMap.remove(task.getJobId());
    }

  }
}
