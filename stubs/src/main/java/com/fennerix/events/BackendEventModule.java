// Stand-in for the maker's event library, which we cannot have; written from its callers in this project.
package com.fennerix.events;

/**
 * The parts of the back end that report events.
 */
public enum BackendEventModule {
	app, project, oomHandler
}
