package com.valbeza.runtime;

import java.util.Vector;

/**
 * Manages multiple threads, running no more than
 * the amount speicified by maxThreads at a time.
 *
 */
public class ThreadManager extends Thread
{
    /**
     * The default number of threads to run at a time.
     */
    final static int DefaultMaxThreads = 4;

    /**
     * The sleep period between launching threads plus
     * any time needed to process the threads.
     */
    final static long SleepPeriod = 1000L;

    /**
     * The maximum number of threads to run at a time.
     */
    int maxThreads = DefaultMaxThreads;

    /**
     * Vector containing the threads waiting to be processed.
     */
    Vector waiting = new Vector();

    /**
     * Vector containing the threads being processed.
     */
    Vector running = new Vector();

    /**
     * Creates a ThreadManager object.  This immediately begins
     * running, the default maximum number of threads as specified
     * by DefaultMaxThreads.
     */
    public ThreadManager()
    {
        // Starts the manager thread from inside the constructor, before subclass construction
        // finishes. It loops forever, so it is a daemon and the JVM can still exit on its own.
        setDaemon(true);
        start();
    }

    /**
     * Adds a thread to the queue.
     */
    public synchronized void queue( Thread thread )
    {
        waiting.add( thread );
    }

    /**
     * Launches up to maxThreads number of threads at a time.
     */
    public void run()
    {
        while ( true ) {
            // Check the number of running threads and cull expired threads
            Thread t;
            int threads = 0;
            // Iterate over a copy so dead threads can be removed safely
            for ( Object o : new Vector( running ) ) {
                t = ( Thread ) o;
                if ( t.isAlive() ) {
                    // Count threads that are still running
                    threads++;
                }
                // Remove any expired threads
                else
                {
                    // Remove dead threads from the running queue
                    running.remove( t );
                }
            }

            // Launch up to maxThreads
            // Started threads fill the free slots up to maxThreads. The rest wait for a later
            // pass, one SleepPeriod (1 s) later.
            while ( ( threads < maxThreads ) &&
                ( !waiting.isEmpty() ) ) {
                t = ( Thread ) waiting.get( 0 );
                try {
                    // A thread that is already alive is tracked but not started again. Calling
                    // start on a finished thread throws, and is logged here.
                    waiting.remove( t );
                    if ( !t.isAlive() ) {
                        t.start();
                    }
                    running.add( t );
                    threads++;
                }
                catch ( Exception ex ) {
                    System.err.println( "Exception: " + ex );
                    System.err.println( "Vector: " + waiting.toString() );
                    ex.printStackTrace();
                }
            }

            // Wait and then repeat
            try {
                this.sleep( SleepPeriod );
            }
            catch ( InterruptedException ex ) {
            }
        }
    }

    /**
     * Sets the maximum number of threads to run at a time.
     * @param max Number of threads.
     */
    public void setMaxThreads( int max )
    {
        // Not synchronized with run, so a new limit takes effect on a later pass. A value of 0 or
        // below means no thread is ever launched.
        maxThreads = max;
    }
    /**
     * Returns the maximum number of threads to run at a time.
     * @return Number of threads.
     */
    public int getMaxThreads()
    {
        return ( maxThreads );
    }

    public boolean isActive( Thread t )
    {
        return ( isRunning( t ) || isQueued( t ) );
    }

    public boolean isRunning( Thread t )
    {
        return ( running.indexOf( t ) >= 0 );
    }

    public boolean isQueued( Thread t )
    {
        return ( waiting.indexOf( t ) >= 0 );
    }

    public synchronized int threadCount()
    {
        int running = this.running.size();
        int remaining = this.waiting.size();
        return ( running + remaining );
    }

    /**
     * Sleep for the given number of seconds.
     */
    public static void sleepSeconds( int seconds )
    {
        // The int multiplication overflows above about 2,147,483 seconds.
        sleep( seconds * 1000 );
    }

    /**
     * Sleep for the given number of miliseconds.
     */
    public static void sleep( int milis )
    {
        try {
            Thread.sleep( milis );
        }
        catch ( InterruptedException e ) {
            // IGNORE THE EXCEPTION AND CONTINUE
        }
    }

    /**
     * Prints the text returned by allStackTracesToString.
     */
    public static void dumpAllStackTraces()
    {
        System.out.print( allStackTracesToString() );
    }

    /**
     * Returns a placeholder message instead of the stack traces.
     */
    public static String allStackTracesToString()
    {
        String stackTraces = "Java 1.5 only";
        return ( stackTraces );
    }
}
