/*
 * Derives the application's overall state from two messages. It subscribes to APPLICATION_STARTED
 * and APPLICATION_FINISHED on creation and sets a one-way flag for each.
 */
package com.fennerix.backend.impl;

import com.fennerix.backend.BackendState;
import com.fennerix.messaging.Message;
import com.fennerix.messaging.MessageHandler;
import com.fennerix.messaging.MessageHandlerRef;
import com.fennerix.messaging.Messaging;
import com.fennerix.messaging.Topic;
import com.fennerix.messaging.Topics;

import org.osgi.framework.BundleContext;

/**
 * Class that keeps track of overall application state
 */
public class BackendStateTracker implements MessageHandler
{
    /**
     * Neither flag is ever reset, so the state goes from starting to running to stopping and never
     * goes back.
     */
    private boolean appStarted = false;
    private boolean appStopping = false;	// True once we have started stopping
    private MessageHandlerRef ref;

    public BackendStateTracker(BundleContext context)
    {
        ref = Messaging.addMessageHandler(context,this,new Topic[]{Topics.APPLICATION_STARTED,
                Topics.APPLICATION_FINISHED});
    }

    /**
     * The started flag is checked first, so a finished message that arrives before the started one
     * still reports starting.
     */
    public BackendState getState()
    {
        if (!appStarted)
            return BackendState.starting;
        else if (appStopping)
            return BackendState.stopping;
        else
            return BackendState.running;
    }

    /**
     * Removes the subscription; ref is cleared, so a second call does nothing.
     */
    public void dispose()
    {
        if (ref != null)
        {
            ref.remove();
            ref = null;
        }
    }

    /**
     * Messages on any other topic are ignored.
     */
    public void handleMessage(Message msg)
    {
        if (msg.getTopic().equals(Topics.APPLICATION_STARTED))
            appStarted = true;
        else if (msg.getTopic().equals(Topics.APPLICATION_FINISHED))
            appStopping = true;
    }
}
