// Stand-in for the maker's location library, which we cannot have; written from its callers in this project.
package com.fennerix.location;

import com.fennerix.vfs.impl.local.LocalResolver;

import java.io.File;
import java.util.Collection;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.prefs.Preferences;

public class Locations {

	/**
	 * @return for BUNDLE the folder of the context's own bundle when it runs from a folder; for the other areas
	 *         the Location service registered for the area; else null
	 */
	public static Location getLocation(BundleContext context, Area area) {
		if (area == Area.BUNDLE) {
			File dir = FileLocator.getBundleFileLocation(context.getBundle()).orElse(null);
			return dir != null && dir.isDirectory() ? new VfsLocation(area, LocalResolver.resolveFolder(dir)) : null;
		}
		try {
			Collection<ServiceReference<Location>> refs = context.getServiceReferences(Location.class, "(area=" + area.name() + ")");
			for (ServiceReference<Location> ref : refs) {
				Location location = context.getService(ref);
				context.ungetService(ref);
				if (location != null)
					return location;
			}
		} catch (InvalidSyntaxException e) {
			throw new IllegalStateException(e);
		}
		return null;
	}

	/**
	 * @return the node of the configuration scope preferences (the configuration area's .settings/NODE.prefs)
	 */
	public static Preferences getConfigPreferences(String node) {
		return ConfigurationScope.INSTANCE.getNode(node);
	}
}
