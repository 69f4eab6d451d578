// Stand-in for the maker's settings library, which we cannot have; written from its callers in this project.
package com.fennerix.setting;

/**
 * The role this back end runs in, from the framework property backendMode (config.ini); SERVER when it is not set.
 */
public enum BackendMode {
	CLIENT, STANDALONE, SERVER, PROXY;

	public static BackendMode getCurrent() {
		String mode = System.getProperty("backendMode");
		return mode == null ? SERVER : valueOf(mode.trim().toUpperCase());
	}
}
