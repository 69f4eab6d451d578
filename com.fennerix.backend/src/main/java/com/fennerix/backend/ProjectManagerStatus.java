/*
 * Phases a ProjectManager reports through getStatus: starting, idle, loading or closing.
 */
package com.fennerix.backend;

public enum ProjectManagerStatus {
	STARTING, IDLE, LOADING_PROJECT, CLOSING_PROJECT
}
