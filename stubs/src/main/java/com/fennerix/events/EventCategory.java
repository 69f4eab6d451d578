// Stand-in for the maker's event library, which we cannot have; written from its callers in this project.
package com.fennerix.events;

public enum EventCategory {
	LOGGING
}
