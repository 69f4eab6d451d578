// Stand-in for the maker's settings library, which we cannot have; written from its callers in this project.
package com.fennerix.setting;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Facts about how this process was started.
 */
public class SystemState {

	public static boolean isRunningInDocker() {
		return new File("/.dockerenv").exists();
	}

	/**
	 * @return the install area (osgi.install.area), or null when it is not set
	 */
	public static File getInstallPath() {
		String installArea = System.getProperty("osgi.install.area");
		if (installArea == null)
			return null;
		try {
			return new File(new URL(installArea).getFile());
		} catch (MalformedURLException e) {
			throw new IllegalStateException("Install area is not a URL: " + installArea, e);
		}
	}

	/**
	 * @return true when Equinox runs in development mode (osgi.dev)
	 */
	public static boolean isDevMode() {
		return System.getProperty("osgi.dev") != null;
	}

	/**
	 * @return true when started from the Eclipse IDE (a PDE launch)
	 */
	public static boolean isLaunchedByEclipse() {
		return System.getProperty("eclipse.pde.launch") != null;
	}
}
