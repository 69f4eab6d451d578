// Stand-in for the maker's customer library, which we cannot have; written from its callers in this project.
package com.fennerix.customer;

import java.util.Map;

/**
 * A source of state information, collected with the others when an upload is made.
 */
public interface StateInfo {

	public String getSourceName();

	public Map<String, Object> getProperties();
}
