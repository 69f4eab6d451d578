/*
 * Logs uncaught throwables, except OutOfMemoryError: the first one from any thread goes to the
 * OutOfMemoryHandler on a new thread.
 */
package com.fennerix.backend.impl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final Logger log = LoggerFactory.getLogger(getClass());
	
	private final OutOfMemoryHandler	oomHandler;
	private boolean oomTriggered = false;

	public UncaughtExceptionHandler(OutOfMemoryHandler oomHandler) {
		this.oomHandler = oomHandler;
	}
	
	@Override
	public void uncaughtException(final Thread t, final Throwable e) {
		if (e instanceof OutOfMemoryError) {
			// Locking on oomHandler guards oomTriggered; the callback runs on its own thread, not
			// on the failing one.
			synchronized (oomHandler) {
				if (!oomTriggered) { // only trigger the callback once even if several threads run out of memory
					oomTriggered = true;
					final Thread callbackThread = new Thread () {
						@Override
						public void run() {
							oomHandler.outOfMemory(t, (OutOfMemoryError)e);
						}
					};
					callbackThread.setName("OutOfMemoryCallback");
					callbackThread.start();
				}
			}
		} else {
			// Throwable is caught so that a failure while logging does not escape the handler.
			try { log.error("Uncaught exception in "+ t, e); } catch (Throwable ignore) {} // ignore even errors
		}
	}

}
