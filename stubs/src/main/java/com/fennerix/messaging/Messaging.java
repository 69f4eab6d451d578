// Stand-in for the maker's messaging library, which we cannot have; written from its callers in this project.
package com.fennerix.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.service.event.Event;

/**
 * Messages between the parts of the program, handed on to the OSGi EventAdmin. Posting is asynchronous; while no
 * EventAdmin is there a post delivers nothing.
 */
public class Messaging {

	/**
	 * Registers the handler, with the given context, as an EventHandler of the topics.
	 */
	public static MessageHandlerRef addMessageHandler(BundleContext context, MessageHandler handler, Topic[] topics) {
		String[] names = new String[topics.length];
		for (int i = 0; i < topics.length; i++)
			names[i] = topics[i].getName();
		Hashtable<String, Object> props = new Hashtable<>();
		props.put(EventConstants.EVENT_TOPIC, names);
		EventHandler eventHandler = event -> handler.handleMessage(new Message(event));
		ServiceRegistration<EventHandler> registration = context.registerService(EventHandler.class, eventHandler, props);
		return registration::unregister;
	}

	public static void post(Topic topic) {
		post(topic, Collections.emptyMap());
	}

	public static void post(Topic topic, String key, Object value) {
		Map<String, Object> properties = new HashMap<>();
		properties.put(key, value);
		post(topic, properties);
	}

	public static void post(Topic topic, Map<String, ?> properties) {
		Bundle bundle = FrameworkUtil.getBundle(Messaging.class);
		BundleContext context = bundle == null ? null : bundle.getBundleContext();
		ServiceReference<EventAdmin> ref = context == null ? null : context.getServiceReference(EventAdmin.class);
		if (ref == null)
			return;
		EventAdmin eventAdmin = context.getService(ref);
		try {
			if (eventAdmin != null)
				eventAdmin.postEvent(new Event(topic.getName(), properties));
		} finally {
			context.ungetService(ref);
		}
	}
}
