package com.valbeza.ui;

import com.valbeza.io.Log;
import com.valbeza.runtime.ThreadManager;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Automatically increments the progress of a progress bar periodically. The
 * progress bar automatically stops when it reaches 100%.
 */
public class AutoProgressBar extends JProgressBar implements Runnable {

   /**
    * Each loop pass sleeps this many milliseconds before stepping again.
    */
   public final static int Interval = 100;
   public final static int SecondsToReachTarget = 2;
   public final static int MillisecondsInSecond = 1000;
   public final static int MillisecondsToReachTarget = SecondsToReachTarget * MillisecondsInSecond;

   /**
    * Number of steps used to close the gap to a new target: 2000 / 100 = 20, so a jump from 0 to
    * 1000 moves 50 per step.
    */
   public final static int NumberOfIntervals = MillisecondsToReachTarget / Interval;

   private static final Log log = new Log( "autoprogressbar" );
   private final static int DefaultMaximum = 1000;

   /**
    * Updated before the repaint is queued, so getValue and isMaximized see the new position at
    * once, even before the displayed value catches up.
    */
   private volatile int currentPosition = 0;
   private volatile int targetPosition = 0;
   private int increment = 1;
   private Thread thread = null;
   private volatile boolean running = false;

   @Override
   public void run() {
      // Runs on its own thread; each pass steps toward the target, then sleeps for Interval.
      while ( running ) {
         if ( isMaximized() ) {
            stop();
            log( "stopped because progress bar maximized" );
            // running is already false here, so continue ends the loop.
            continue;
         }

         if ( currentPosition <= targetPosition ) {
            log( "currentPosition: " + currentPosition );
            log( "targetPosition: " + targetPosition );

            boolean moved = false;
            if ( increment > 0 ) {
               log( "increment: " + increment );
               // Steps only while a whole increment still fits; otherwise the branch below snaps
               // to the target so the bar never passes it.
               if ( currentPosition + increment <= targetPosition ) {
                  // The event has to be fired on the AWT event dispatching thread.
                  setValueNow( currentPosition + increment );  // calls superSetValue
                  moved = true;
                  log( "currentPosition + increment: " + currentPosition );
               }
            }
            else {
               log( "increment is zero" );
            }

            // When the end of the range is reached, set the value to that.
            if ( !moved ) {
               // The event has to be fired on the AWT event dispatching thread.
               setValueNow( targetPosition );  // calls superSetValue
               log( "currentPosition set to targetPosition: " + currentPosition );
            }
         }

         log( "started to sleep" );
         ThreadManager.sleep( Interval );
         log( "finished sleeping" );
      }

      log( "not running any more" );
   }

   /**
    * @return the current progress bar position
    */
   @Override
   public int getValue() {
      return currentPosition;
   }

   /**
    * Set the value the progress bar should eventually attain at the current increment.
    * @param position the desired progress bar position
    */
   @Override
   public void setValue( int position ) {
      if ( position < currentPosition ) {
         log( "setValue(" + position + ") tried to back up" );
      }
      else if ( isMaximized() ) {
         log( "setValue(" + position + ") called but alreaxdy maximimized" );
      }
      else {
         targetPosition = position;
         log( "set targetPosition: " + targetPosition );
         log( "currentPosition: " + currentPosition );
         if ( targetPosition > currentPosition ) {
            // Spreads the gap over NumberOfIntervals steps; for example a target 30 above the
            // current position gives 30 / 20 = 1 per step. If the target equals the current
            // position, the old increment is kept.
            increment = ( targetPosition - currentPosition ) / NumberOfIntervals;
         }
         // If the increment is 0, then set it to 1.
         if ( increment <= 0 ) {
            increment = 1;
         }

         log( "increment: " + increment );
      }
   }

   /**
    * Sets the position of the progress meter.
    * The displayed value is updated on the Swing event
    * dispatching thread for thread safety.
    * This does not change the target value or the increment value.
    * @param position an integer specifying the new value; positions less
    * than zero or less than the current position are ignored
    */
   public void setValueNow( int position ) {
      // The value only moves forward, so a late or out-of-order call cannot make the bar back up.
      if ( position < 0 || position < currentPosition ) {
         log( "setValueNow(" + position + ") tried to back up" );
      }
      else if ( isMaximized() ) {
         log( "setValueNow(" + position + ") called but alreaxdy maximimized" );
      }
      else {
         currentPosition = position;
         // Schedule this thread to be dispatched by
         // the AWT event dispatching thread when appropriate.
         log( "scheduling setValueNow(" + position + ")" );
         SwingUtilities.invokeLater(
            new Runnable() {
               @Override
               public void run() {
                 // Call superSetValue() on the AWT event
                 // dispatching thread to be safe.
                 superSetValue( currentPosition );
               }
            }
         );
      }
   }


   /**
    * Start automatically incrementing the value of the progress bar.
    */
   public void start() {
      // Set before the thread starts so the loop does not exit straight away.
      running = true;
      // Without a positive maximum, isMaximized would be true at once and the loop would stop.
      if ( getMaximum() <= 0 ) {
         setMaximum( DefaultMaximum );
      }
      // A new thread is created only when the old loop has ended; a loop that is still running
      // just goes on.
      if ( thread == null || !thread.isAlive() ) {
         thread = new Thread( this );
         thread.start();
      }
      log( "started" );
   }

   /**
    * Stop automatically incrementing the value of the progress bar.
    */
   public void stop() {
      running = false;
      log( "stopped running in " + getName() );
   }

   public void maximize() {
      log( "maximizing fast" );
      // Only raises the target, so the bar still moves there step by step; the loop stops once it
      // reaches the maximum.
      setValue( getMaximum() );
   }


   private void superSetValue( int position ) {
      log( "superSetValue(" + position + ")" );
      if ( position < currentPosition ) {
         position = currentPosition;
      }
      super.setValue( position );
      log( "progress bar set now: " + position );
   }

   /**
    *  Is the progress bar at 100%?
    */
   public boolean isMaximized() {
      // Uses the overridden getValue, so this compares the target-driven position, not the value
      // drawn on screen.
      return ( getValue() >= getMaximum());
   }


   private void log( String msg ) {
      String name = getName();
      if ( name != null ) {
         msg = name + ": " + msg;
      }
      log.write( msg );
      log.flush();
   }

}
