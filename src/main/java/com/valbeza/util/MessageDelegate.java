/*
 * Sends each message to each registered listener in registration order, logging each delivery.
 * Adding the same listener twice makes it receive each message twice.
 */
package com.valbeza.util;

import com.valbeza.io.Log;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class MessageDelegate {

   private static Log log = new Log("messagedelegate");
   private List listeners = new Vector();

   public void addListener(MessageListener listener) {
      listeners.add(listener);
      log.write("added listener for " + listener.getClass().getName() + " to " + getClass().getName());
   }

   public void sendMessage(Object source, Object message) {
      // Messages are delivered synchronously; a listener that throws stops delivery to those after
      // it.
      for(Iterator iterMessageListeners = listeners.iterator(); iterMessageListeners.hasNext(); ) {
         MessageListener listener = (MessageListener)iterMessageListeners.next();
         log.write("sending message \"" + message.toString() + "\" to " + source.getClass().getName());
         listener.gotMessage(source, message);
      }
   }
}
