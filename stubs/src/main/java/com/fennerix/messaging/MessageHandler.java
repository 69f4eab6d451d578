// Stand-in for the maker's messaging library, which we cannot have; written from its callers in this project.
package com.fennerix.messaging;

public interface MessageHandler {

	public void handleMessage(Message message);
}
