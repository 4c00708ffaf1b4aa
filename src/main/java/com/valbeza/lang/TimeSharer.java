package com.valbeza.lang;

/**
 * Lets other threads run from inside long loops.
 */
public class TimeSharer {

    /**
     * This is only a hint to the scheduler and never pauses for a set time.
     */
    public static void yield() {
        Thread.yield();
    }
}
