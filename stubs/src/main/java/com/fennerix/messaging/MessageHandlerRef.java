// Stand-in for the maker's messaging library, which we cannot have; written from its callers in this project.
package com.fennerix.messaging;

/**
 * What addMessageHandler returns: removing it stops the handler from receiving messages.
 */
public interface MessageHandlerRef {

	public void remove();
}
