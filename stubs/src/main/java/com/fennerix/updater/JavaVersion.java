// Stand-in for the maker's updater library, which we cannot have; written from its callers in this project.
package com.fennerix.updater;

/**
 * The version of a Java runtime.
 */
public class JavaVersion {

	private final Runtime.Version version;

	private JavaVersion(Runtime.Version version) {
		this.version = version;
	}

	public static JavaVersion getRuntimeVersion() {
		return new JavaVersion(Runtime.version());
	}

	/**
	 * @return major.minor.patch, e.g. 17.0.21
	 */
	public String toSemVersion() {
		return version.feature() + "." + version.interim() + "." + version.update();
	}

	@Override
	public String toString() {
		return version.toString();
	}
}
