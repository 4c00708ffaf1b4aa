package com.valbeza.ui;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

class UiLayoutFrame implements Runnable {

  JFrame jFrame = null;

  boolean debugging = false;

  //==========================================================================
  // Construction
  //==========================================================================
  // invokeAndWait ok here as precondition is not that you be on the dispatch thread
  public UiLayoutFrame() {
    // invokeAndWait throws if called from the event dispatch thread, so the frame is created
    // directly there.
    if (SwingUtilities.isEventDispatchThread()) {
      jFrame = new JFrame();
    }
    else {
      try {
        // Blocks until run() has assigned jFrame on the event dispatch thread.
        SwingUtilities.invokeAndWait(this);
      }
      catch (Exception xc) {
        if (debugging) {
          xc.printStackTrace();
        }
      }
    }
  }

  //==========================================================================
  // Utilities
  //==========================================================================
  // must be public to be used by invokeAndWait above
  public void run() {
    jFrame = new JFrame();
  }

  //==========================================================================
  // Accessors
  //==========================================================================
  public JFrame getJFrame() {
    return jFrame;
  }

} // end class UiLayoutFrame
