/*
 * Redraws a component by invalidating, validating and repainting it, then hiding and reshowing it
 * if it is visible. Constructing the object does the work: on the event dispatch thread it runs at
 * once, otherwise it is queued there.
 */
package com.valbeza.ui;

import java.awt.Component;

import javax.swing.SwingUtilities;

class UiLayoutRedraw implements Runnable {

  Component c;

  boolean debugging = false;

  //==========================================================================
  // Construction
  //==========================================================================
  public UiLayoutRedraw(Component c) {
    if (SwingUtilities.isEventDispatchThread()) {
      redraw(c);
    }
    else {
      this.c = c;
      // The constructor returns before the redraw runs; run later reads the stored c.
      SwingUtilities.invokeLater(this);
    }
  }

  //==========================================================================
  // Utilities
  //==========================================================================
  public void run() {
    try {
      redraw(c);
    }
    catch (Exception xc) {
      if (debugging) {
        xc.printStackTrace();
      }
    }
  }

  private void redraw(Component c) {
    c.invalidate();
    Thread.yield();
    c.validate();
    Thread.yield();
    c.repaint();
    // don't change enabled status
    if (c.isVisible()) {
      // The enabled state is saved so it can be turned back on after the hide-and-show; a
      // component that was disabled stays disabled.
      boolean wasEnabled = c.isEnabled();
      c.setVisible(false);
      c.setEnabled(false);
      c.setVisible(true);
      if (wasEnabled) {
        c.setEnabled(true);
      }
    }
    Thread.yield();
  }

} // end class UiLayoutRedraw
