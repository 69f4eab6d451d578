/*
 * Lifecycle states a Backend reports through getState, from unknown through stopping.
 */
package com.fennerix.backend;

public enum BackendState {
	unknown, starting, running, stopping
}
