/*
 * Wraps a BackendJob in a FutureTask, giving it a sequential id, tracking its state and timing,
 * and posting started, progress and ended messages. The job gets this task as its handler at
 * construction and reports progress through updateProgress(), which is rate-limited. run() records
 * the start and posts the start message; FutureTask then calls the job, and done() posts the ended
 * message with the outcome before calling the optional post-runnable.
 */
package com.fennerix.backend.job.impl;

import com.fennerix.backend.job.BackendJob;
import com.fennerix.backend.job.BackendJobHandler;
import com.fennerix.backend.job.JobFuture;
import com.fennerix.backend.job.JobGroup;
import com.fennerix.backend.job.PostRunnable;
import com.fennerix.messaging.Messaging;
import com.fennerix.messaging.Topics;
import com.fennerix.model.ModelUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

class BackendTask<V> extends FutureTask<V> implements JobFuture<V>, BackendJobHandler {

  /**
   * Minimum gap in milliseconds between ordinary progress messages; updates at 0 and 100 percent
   * ignore it.
   */
  private static final int MSG_RATE_LIMIT = 500;

  /**
   * Static, so ids are unique across all tasks in the JVM and start at "0".
   */
  private static final AtomicInteger jobIdCounter = new AtomicInteger();

  private static Logger log = Logger.getLogger(BackendTask.class);

  private final String jobId = Integer.toString(jobIdCounter.getAndIncrement());
  private final BackendJob<V> job;
  private final JobGroup group;
  private PostRunnable<V> postRunnable = null;

  private State state = State.PENDING;
  private Long startTime = null;
  private Long endTime = null;
  private long lastProgressMessageTime = 0;
  private String lastInfoText = null;

  public BackendTask(BackendJob<V> job, JobGroup group) {
    super(job);
    this.job = job;
    this.group = group;

    // Lets the job report progress and check cancellation through this task.
    job.setHandler(this);
  }

  public void setPostRunnable(PostRunnable<V> postRunnable) {
    this.postRunnable = postRunnable;
  }

  public String getJobId() {
    return jobId;
  }

  public JobGroup getGroup() {
    return group;
  }

  public BackendJob<V> getJobImplementation() {
    return job;
  }

  public State getState() {
    return state;
  }

  /**
   * Null until the task starts; while running it is the elapsed time so far, and afterwards the
   * fixed span, e.g. start 1000 and end 3500 give 2500.
   */
  public Long getRunTime() {
    if (startTime == null) return null;

    if (endTime == null) {
      return System.currentTimeMillis() - startTime;
    } else {
      return endTime - startTime;
    }
  }

  // State methods

  @Override
  public void run() {
    // A task cancelled while queued is still handed to a pool thread; it neither runs nor
    // reports a start.
    if (isCancelled()) {
      return;
    }
    state = State.RUNNING;
    startTime = System.currentTimeMillis();

    // Produces names such as "job-7-" followed by the job class name; the pool thread keeps this
    // name after the task ends.
    Thread.currentThread().setName("job-" + jobId + "-" + job.getClass().getSimpleName());
    sendStartMessage(job.isBackground());
    // FutureTask.run calls the job and then done(), unless the task was cancelled in the meantime.
    super.run();
  }

  @Override
  protected void done() {
    // Runs after normal completion, failure or cancellation; on cancel it runs on the cancelling
    // thread and keeps the CANCELLED state.
    state = isCancelled() ? State.CANCELLED : State.FINISHED;
    // For a task cancelled before it started, startTime stays null, so getRunTime() keeps
    // returning null.
    endTime = System.currentTimeMillis();

    if (isCancelled()) {
      sendEndedMessage("Cancelled");
    } else {
      try {
        get();
        sendEndedMessage(null);
      } catch (ExecutionException e) {
        sendEndedMessage("Error", e.getCause());
      } catch (InterruptedException e) {
        // Interrupted while fetching the result
        log.info(this + " was interrupted");
      }
    }

    // Runs after the ended message for every outcome; exceptions from the post-runnable are logged
    // and not propagated.
    if (postRunnable != null) {
      try {
        postRunnable.postRun(job, this);
      } catch (Exception e) {
        log.warn(this + " post runnable " + postRunnable + " threw exception", e);
      }
    }
  }

  @Override
  public boolean cancel(boolean mayInterruptIfRunning) {
    state = State.CANCELLED;
    log.debug(this);
    // A successful super.cancel calls done() on this thread, which sets the state and posts the
    // "Cancelled" message.
    return super.cancel(mayInterruptIfRunning);
  }

  @Override
  public String toString() {
    return this.getClass().getSimpleName() + "[" + jobId + ":" + job.getName() + "]";
  }

  // Handler interface

  @Override
  public boolean isCancelled() {
    return super.isCancelled();
  }

  public void updateProgress(Integer percentage, String infoText) {
    if (isCancelled()) {
      log.warn(this + " is cancelled");
      return;
    }

    boolean sendUpdate = false;
    // Percentages 0 and 100 are always sent; other updates go out only when more than 500 ms have
    // passed since the last sent one, e.g. last sent at 1000, a call at 1300 is dropped and one at
    // 1600 is sent. With a null percentage, a changed info text is also sent.
    if (percentage != null && (percentage == 0 || percentage == 100)) {
      sendUpdate = true;
    } else if (System.currentTimeMillis()-lastProgressMessageTime > MSG_RATE_LIMIT) {
      sendUpdate = true;
    } else if (percentage == null && !ModelUtil.safeEquals(infoText, lastInfoText)) {
      sendUpdate = true;
    }

    if (sendUpdate) {
      // Only sent updates reset the timer and the remembered text; dropped ones leave them
      // unchanged.
      lastProgressMessageTime = System.currentTimeMillis();
      lastInfoText = infoText;
      sendUpdateMessage(percentage, infoText);
    }
  }

  // Private methods

  private void sendStartMessage(Boolean background) {
    Map<String, Object> args = new HashMap<String, Object>();
    args.put(Topics.BACKEND_EVENT_JOB_ID, jobId);
    if (job != null && job.getName() != null) {
      args.put(Topics.BACKEND_EVENT_JOB_NAME, job.getName());
    }
    if (background != null) {
      args.put(Topics.BACKEND_EVENT_JOB_STARTED_BACKGROUNDJOB, background);
    }
    Messaging.post(Topics.BACKEND_EVENT_JOB_STARTED, args);
  }

  private void sendUpdateMessage(Integer percentage, String infoText) {
    Map<String, Object> args = new HashMap<String, Object>();
    args.put(Topics.BACKEND_EVENT_JOB_ID, jobId);
    if (percentage != null) {
      args.put(Topics.BACKEND_EVENT_JOB_PROGRESS_VALUE, percentage);
    }
    if (infoText != null) {
      args.put(Topics.BACKEND_EVENT_JOB_PROGRESS_INFO, infoText);
    }
    Messaging.post(Topics.BACKEND_EVENT_JOB_PROGRESS, args);
  }

  private void sendEndedMessage(String reason) {
    sendEndedMessage(reason, null);
  }

  private void sendEndedMessage(String reason, Throwable t) {
    Map<String, Object> args = new HashMap<String, Object>();
    args.put(Topics.BACKEND_EVENT_JOB_ID, jobId);

    if (job != null && job.getName() != null) {
      args.put(Topics.BACKEND_EVENT_JOB_NAME, job.getName());
    }

    if (startTime != null) {
      // Run time is measured up to the moment the message is built, not taken from endTime.
      args.put(Topics.BACKEND_EVENT_JOB_RUN_TIME, (System.currentTimeMillis() - startTime));
    }

    // A null reason marks normal completion; the callers pass "Cancelled" or "Error" otherwise.
    if (reason != null) {
      args.put(Topics.BACKEND_EVENT_JOB_ENDED_REASON, reason);
    }

    if (t != null) {
      args.put(Topics.ANY_EVENT_THROWABLE, t);
    }

    Messaging.post(Topics.BACKEND_EVENT_JOB_ENDED, args);
  }

}
