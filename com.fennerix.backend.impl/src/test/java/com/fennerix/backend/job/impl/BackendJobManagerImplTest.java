/*
 * Tests BackendJobManagerImpl on the following: group threads, job states, run time, cancelling
 * pending and running jobs, running on the caller's thread, and the post-run callbacks. WaitingJob
 * blocks on a latch so each test controls when a job may finish. RecordingPost records which
 * callback came and opens its own latch. The manager is activated before each test and deactivated
 * after it.
 */
package com.fennerix.backend.job.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennerix.backend.job.AbstractPostRunnable;
import com.fennerix.backend.job.BackendJob;
import com.fennerix.backend.job.JobFuture;
import com.fennerix.backend.job.JobGroup;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BackendJobManagerImplTest {

	/**
	 * JUnit makes a new test instance for each test by default, so each test gets a fresh manager.
	 */
	private final BackendJobManagerImpl manager = new BackendJobManagerImpl();

	/** Returns the name of the thread it ran on, after the latch opens; stops early when cancelled. */
	static class WaitingJob extends BackendJob<String> {
		final CountDownLatch started = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		volatile boolean ran = false;
		volatile Thread thread;

		WaitingJob(String name) {
			super(name);
		}

		@Override
		public String call() throws Exception {
			ran = true;
			thread = Thread.currentThread();
			started.countDown();
			// Polling every 10 ms lets a cancelled job end by throwing instead of waiting for
			// release forever.
			while (!release.await(10, TimeUnit.MILLISECONDS))
				if (isCancelled())
					throw new InterruptedException("cancelled");
			return Thread.currentThread().getName();
		}
	}

	static class RecordingPost extends AbstractPostRunnable<String> {
		/**
		 * done opens on any of the three callbacks, so a test can wait for whichever comes and
		 * then read outcome.
		 */
		final CountDownLatch done = new CountDownLatch(1);
		volatile String outcome;

		@Override
		public void success(String value) {
			outcome = "success:" + value;
			done.countDown();
		}

		@Override
		public void exception(Throwable e) {
			outcome = "exception:" + e.getMessage();
			done.countDown();
		}

		@Override
		public void cancelled(CancellationException e) {
			// job is the field inherited from AbstractPostRunnable, and here it holds the
			// cancelled job, giving for example cancelled:running.
			outcome = "cancelled:" + job.getName();
			done.countDown();
		}
	}

	@BeforeEach
	void activate() {
		manager.activate(null);
	}

	@AfterEach
	void deactivate() {
		manager.deactivate();
	}

	@Test
	void jobRunsInItsGroupWithStateAndRunTime() throws Exception {
		WaitingJob job = new WaitingJob("work");
		JobFuture<String> future = manager.execute(job, JobGroup.OTHER);
		assertEquals(JobGroup.OTHER, future.getGroup());
		assertTrue(job.started.await(5, TimeUnit.SECONDS));
		assertEquals(JobFuture.State.RUNNING, future.getState());
		assertTrue(manager.listJobs().contains(future));
		job.release.countDown();

		// The pool thread is named job-<id>-<job class>, so its name proves the job ran on a group
		// thread.
		assertEquals("job-" + future.getJobId() + "-WaitingJob", future.get(5, TimeUnit.SECONDS));
		assertEquals(JobFuture.State.FINISHED, future.getState());
		long runTime = future.getRunTime();
		// Run time is fixed when the job finishes, so it does not change after the 20 ms sleep.
		Thread.sleep(20);
		assertEquals(runTime, future.getRunTime());
	}

	@Test
	void pendingJobHasNoRunTimeAndCancelsWithoutRunning() throws Exception {
		WaitingJob first = new WaitingJob("first");
		WaitingJob queued = new WaitingJob("queued");
		manager.execute(first, JobGroup.PROJECT);
		// In PROJECT the second job stays PENDING while the first blocks, as the state check
		// shows.
		JobFuture<String> future = manager.execute(queued, JobGroup.PROJECT);
		assertTrue(first.started.await(5, TimeUnit.SECONDS));
		assertEquals(JobFuture.State.PENDING, future.getState());
		assertNull(future.getRunTime());

		// A pending job can be cancelled; both latches are then opened so nothing is left
		// blocking.
		assertTrue(manager.cancelJob(future.getJobId()));
		first.release.countDown();
		queued.release.countDown();
		assertThrows(CancellationException.class, () -> future.get(5, TimeUnit.SECONDS));
		// The pause gives the pool time to start the queued job if cancelling had not removed it.
		Thread.sleep(50);
		assertFalse(queued.ran);
		assertEquals(JobFuture.State.CANCELLED, future.getState());
		// A job cancelled before it started never gets a run time.
		assertNull(future.getRunTime());
		assertFalse(manager.cancelJob("no such job"));
	}

	@Test
	void syncExecuteRunsOnCallerOnlyWithoutGroup() throws Exception {
		WaitingJob withoutGroup = new WaitingJob("sync");
		withoutGroup.release.countDown();
		// With a null group, syncExecute runs the job on the calling thread.
		manager.syncExecute(withoutGroup, null);
		assertSame(Thread.currentThread(), withoutGroup.thread);

		WaitingJob inGroup = new WaitingJob("sync in group");
		inGroup.release.countDown();
		// With a group, syncExecute runs the job on a pool thread and returns its result, the
		// job-... thread name.
		assertTrue(manager.syncExecute(inGroup, JobGroup.EMAIL).startsWith("job-"));
		assertNotSame(Thread.currentThread(), inGroup.thread);
		// execute, unlike syncExecute, needs a group and throws IllegalArgumentException without
		// one.
		assertThrows(IllegalArgumentException.class, () -> manager.execute(inGroup, null));
	}

	@Test
	void postRunnableGetsSuccessExceptionAndCancel() throws Exception {
		RecordingPost success = new RecordingPost();
		WaitingJob job = new WaitingJob("ok");
		job.release.countDown();
		manager.execute(job, JobGroup.OTHER, success);
		assertTrue(success.done.await(5, TimeUnit.SECONDS));
		assertTrue(success.outcome.startsWith("success:job-"));

		RecordingPost failure = new RecordingPost();
		manager.execute(new BackendJob<String>("fails") {
			@Override
			public String call() throws Exception {
				throw new IllegalStateException("broken");
			}
		}, JobGroup.OTHER, failure);
		assertTrue(failure.done.await(5, TimeUnit.SECONDS));
		assertEquals("exception:broken", failure.outcome);

		RecordingPost cancel = new RecordingPost();
		WaitingJob running = new WaitingJob("running");
		JobFuture<String> future = manager.execute(running, JobGroup.MODEL_INTENSIVE, cancel);
		assertTrue(running.started.await(5, TimeUnit.SECONDS));
		// The cancelled running job throws from call, yet the callback is cancelled, not
		// exception.
		assertTrue(manager.cancelJob(future.getJobId()));
		assertTrue(cancel.done.await(5, TimeUnit.SECONDS));
		assertEquals("cancelled:running", cancel.outcome);
		assertTrue(future.isCancelled());
	}
}
