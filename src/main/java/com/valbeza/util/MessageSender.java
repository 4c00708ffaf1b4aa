package com.valbeza.util;

/**
 * Sends its messages to each listener added.
 */
public interface MessageSender {

    /**
     * Each listener added receives the later messages through gotMessage.
     */
    public void addListener(MessageListener listener);
}
