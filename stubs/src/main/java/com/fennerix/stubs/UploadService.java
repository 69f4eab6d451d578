// Stand-in for the maker's upload service, which we cannot have; written from its callers in this project.
package com.fennerix.stubs;

import com.fennerix.customer.StateInfo;
import com.fennerix.messaging.Message;
import com.fennerix.messaging.MessageHandler;
import com.fennerix.messaging.Topics;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * On APPLICATION_TRIGGER_UPLOAD, collects the properties of every StateInfo service and writes them, with the
 * comment, to a new file under the persistent area's uploads folder instead of sending them.
 */
class UploadService implements MessageHandler {

	private static final Logger log = Logger.getLogger(UploadService.class);

	private final BundleContext context;

	UploadService(BundleContext context) {
		this.context = context;
	}

	@Override
	public void handleMessage(Message message) {
		Map<String, Object> upload = new TreeMap<>();
		Object comment = message.getProperty(Topics.APPLICATION_TRIGGER_UPLOAD_COMMENT);
		if (comment != null)
			upload.put("comment", comment);
		try {
			for (ServiceReference<StateInfo> ref : context.getServiceReferences(StateInfo.class, null)) {
				StateInfo stateInfo = context.getService(ref);
				try {
					Map<String, Object> properties = stateInfo == null ? null : stateInfo.getProperties();
					if (properties != null)
						for (Map.Entry<String, Object> entry : properties.entrySet())
							upload.put(stateInfo.getSourceName() + "." + entry.getKey(), entry.getValue());
				} finally {
					context.ungetService(ref);
				}
			}
			File folder = new File(Activator.getPersistentFolder(), "uploads");
			folder.mkdirs();
			File file = new File(folder, "upload-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date()) + ".txt");
			try (PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8)) {
				for (Map.Entry<String, Object> entry : upload.entrySet())
					out.println(entry.getKey() + "=" + entry.getValue());
			}
			log.info("Upload written to: " + file);
		} catch (IOException | InvalidSyntaxException | RuntimeException e) {
			log.error("Upload failed", e);
		}
	}
}
