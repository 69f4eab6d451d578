// Starts the stand-in bundle for the maker's libraries, which we cannot have: it registers what those libraries
// would provide to this program, written from its callers in this project.
package com.fennerix.stubs;

import com.fennerix.customer.Installation;
import com.fennerix.location.Area;
import com.fennerix.location.Location;
import com.fennerix.location.VfsLocation;
import com.fennerix.messaging.Messaging;
import com.fennerix.messaging.Topic;
import com.fennerix.messaging.Topics;
import com.fennerix.vfs.impl.local.LocalResolver;

import java.io.File;
import java.net.URL;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Registers the PERSISTENT Location (the instance area), the Installation of this machine, and the upload service.
 */
public class Activator implements BundleActivator {

	private static volatile File persistentFolder;

	@Override
	public void start(BundleContext context) throws Exception {
		String instanceArea = context.getProperty("osgi.instance.area");
		if (instanceArea != null) {
			File folder = new File(new URL(instanceArea).getFile());
			folder.mkdirs();
			persistentFolder = folder;
			context.registerService(Location.class, new VfsLocation(Area.PERSISTENT, LocalResolver.resolveFolder(folder)),
					Area.PERSISTENT.serviceProps());
		}
		context.registerService(Installation.class, new LocalInstallation(), null);
		Messaging.addMessageHandler(context, new UploadService(context), new Topic[] { Topics.APPLICATION_TRIGGER_UPLOAD });
	}

	@Override
	public void stop(BundleContext context) {
		// The framework unregisters this bundle's services
		persistentFolder = null;
	}

	/**
	 * @return the persistent area while this bundle runs, else null
	 */
	public static File getPersistentFolder() {
		return persistentFolder;
	}
}
