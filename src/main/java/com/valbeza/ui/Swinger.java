package com.valbeza.ui;

import javax.swing.SwingWorker;

/*
To use:

 // instantiate a Swinger and implement the swinging methods 
 Swinger mySwinger = new Swinger() {
   public void swingBefore() {
     ...
   }
   public void workInBackground() {
     ...
   }
   public void swingAfter() {
     ...
   }
 };
 // start the swing and check on its status with isDone() 
 mySwinger.execute();
*/

public abstract class Swinger {

  /**
   * Holds the second worker; it stays null until swingBefore() has returned without throwing,
   * which is what isDone() relies on.
   */
  private StartSwingWorker startSwingWorker = null;
  private EndSwingWorker endSwingWorker = null;

  /**
   * Set by any of the three stages and never cleared, so a failure in one stage makes the later
   * stages skip their work.
   */
  private boolean gotError = false;
  private Throwable lastError = null;

  // do this in the AWT thread before working in the background thread 
  public void swingBefore() {}

  // do this in the background thread after doing something in the AWT thread 
  public void workInBackground() {}

  // do this in the AWT thread after working in the background thread 
  public void swingAfter() {}

  public void execute() {
    startSwingWorker = new StartSwingWorker();
    startSwingWorker.execute();
  }

  /**
   * Stays false if swingBefore() throws, because the end worker is then never created; check
   * isError() as well when polling.
   */
  public boolean isDone() {
    boolean done = false;
    if (endSwingWorker != null) {
      done = endSwingWorker.isDone();
    }
    return done;
  }

  public boolean isError() {
    return gotError;
  }

  public Throwable getLastError() {
    return lastError;
  }

  private void setGotError(boolean gotError) {
    this.gotError = gotError;
  }

  private void setLastError(Throwable lastError) {
    this.lastError = lastError;
  }

  private class StartSwingWorker extends SwingWorker {
    // do the doInBackground before the swingBefore
    @Override
    public Object doInBackground() {
      // do nothing in the background thread here
      return new Object();
    }
    @Override
    public void done() {
      try {
        swingBefore();
        // The end worker is created only after swingBefore() returns, so workInBackground() never
        // starts before it.
        endSwingWorker = new EndSwingWorker();
        endSwingWorker.execute();
      }
      catch (Throwable r) {
        setGotError(true);
        setLastError(r);
      }
    }
  } // end class StartSwingWorker

  private class EndSwingWorker extends SwingWorker {
    @Override
    public Object doInBackground() {
      // Skip the background work when an earlier stage has already failed.
      if (!isError()) {
        try {
          workInBackground();
        }
        catch (Throwable r) {
          setGotError(true);
          setLastError(r);
        }
      }
      return new Object();
    }
    @Override
    public void done() {
      if (!isError()) {
        try {
          swingAfter();
        }
        catch (Throwable r) {
          setGotError(true);
          setLastError(r);
        }
      }
    }
  } // end class EndSwingWorker
  
} // end class Swinger
