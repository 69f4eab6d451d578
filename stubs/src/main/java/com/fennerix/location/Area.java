// Stand-in for the maker's location library, which we cannot have; written from its callers in this project.
package com.fennerix.location;

import java.util.Dictionary;
import java.util.Hashtable;

/**
 * The kinds of location: the persistent (instance) area, the open project's folder and a bundle's own folder.
 */
public enum Area {
	PERSISTENT, PROJECT, BUNDLE;

	/**
	 * @return the service properties of a Location service for this area: area=NAME
	 */
	public Dictionary<String, Object> serviceProps() {
		Hashtable<String, Object> props = new Hashtable<>();
		props.put("area", name());
		return props;
	}
}
