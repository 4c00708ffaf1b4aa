package com.valbeza.util;

/**
 * Receives the messages a MessageDelegate sends.
 */
public interface MessageListener {

    /**
     * The sender is the object that sent the message, and the message can be any object.
     */
    public void gotMessage(Object sender, Object message);
}
