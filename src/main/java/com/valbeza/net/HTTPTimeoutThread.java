package com.valbeza.net;

import java.io.IOException;
import java.net.Socket;

/**
 * Closes the socket once the deadline passes, so a blocked read or connect on it fails instead of
 * waiting forever.
 */
class HTTPTimeoutThread extends Thread {
  static final long OneSecond = 1000;
  Socket socket;
  long timeOutTime;
  volatile boolean timedOut;

  /**
   * The timeout is an absolute time in milliseconds since the epoch, not a duration; the thread
   * starts itself on construction.
   */
  HTTPTimeoutThread(Socket socket,
                    long timeOutTime)
  {
    this.socket=socket;
    this.timeOutTime=timeOutTime;
    this.start();
  } // constructor

  public void run() {
    timedOut = false;
    while (!timedOut) {
      try {
        sleep(OneSecond); // check every second or so
      } catch (InterruptedException le) {
      }
      // Checked about once a second, so the close can happen up to a second after the deadline.
      timedOut = (new java.util.Date().getTime() > timeOutTime);
      Thread.yield();
    } // while we haven't timed out...
    if (timedOut) {
      try {
        socket.close();
      } catch (IOException ioe) {
      }
    } // if we timed out
  } // run()

  public boolean isTimedOut() {
    return timedOut;
  } // isTimedOut()

} // class HTTPTimeoutThread
