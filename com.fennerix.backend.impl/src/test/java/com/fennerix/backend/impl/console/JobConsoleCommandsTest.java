/*
 * Starts a job manager with one job that runs until it is cancelled, and binds JobConsoleCommands
 * to it. It checks that the jobs command prints the count and a line for the running job. It also
 * checks that cancelJob stops the job only once.
 */
package com.fennerix.backend.impl.console;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennerix.backend.job.BackendJob;
import com.fennerix.backend.job.JobFuture;
import com.fennerix.backend.job.JobGroup;
import com.fennerix.backend.job.impl.BackendJobManagerImpl;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class JobConsoleCommandsTest {

	@Test
	void jobsListsRunningJobAndCancelJobStopsIt() throws Exception {
		BackendJobManagerImpl manager = new BackendJobManagerImpl();
		// The manager must be activated before execute; null is passed because no context is
		// needed here.
		manager.activate(null);
		JobConsoleCommands commands = new JobConsoleCommands();
		commands.bind(manager);
		CountDownLatch started = new CountDownLatch(1);
		JobFuture<Void> future = manager.execute(new BackendJob<Void>("scan") {
			@Override
			public Void call() throws Exception {
				started.countDown();
				// The job ends only when cancelled, so it is sure to be RUNNING while listed.
				while (!isCancelled())
					Thread.sleep(10);
				return null;
			}
		}, JobGroup.OTHER);
		// Waiting until the job has started avoids a listing that still shows it as pending.
		assertTrue(started.await(5, TimeUnit.SECONDS));

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			commands.jobs();
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().startsWith("Jobs: 1"), printed.toString());
		// Each line shows id, name in parentheses, group, state and run time in whole seconds, 0s
		// here because the job has just started.
		assertTrue(printed.toString().contains(" " + future.getJobId() + " (scan) OTHER RUNNING runTime:0s"), printed.toString());

		assertTrue(commands.cancelJob(future.getJobId()));
		assertTrue(future.isCancelled());
		// A job already cancelled cannot be cancelled again, so the second call returns false.
		assertFalse(commands.cancelJob(future.getJobId()));
		manager.deactivate();
	}
}
