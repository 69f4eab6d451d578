// Stand-in for the maker's messaging library, which we cannot have; written from its callers in this project.
package com.fennerix.messaging;

import org.osgi.service.event.Event;

/**
 * A message as a handler receives it.
 */
public class Message {

	private final Event event;

	public Message(Event event) {
		this.event = event;
	}

	public Topic getTopic() {
		return new Topic(event.getTopic());
	}

	public Object getProperty(String key) {
		return event.getProperty(key);
	}
}
