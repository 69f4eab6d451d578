package com.fennerix.backend;

public class BackendDebug {
	private static boolean enabled = false;

	static {
		// Read once at class load, so changing the property later has no effect.
		String debug = System.getProperty("backendDebug");
		// Only "true" or "yes", in any case, enable debug; anything else or an absent property
		// leaves it off.
		if (debug != null)
			enabled = debug.equalsIgnoreCase("true") || debug.equalsIgnoreCase("yes");
	}

	/**
	 * @return true if loading backend in debug mode. Can be set as system property
	 */
	public static boolean enabled() {
		return enabled;
	}
}
