package com.valbeza.ui;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * Runs tasks on the Swing event thread.
 */
public class SwingRunner {

    /**
     * Runs the task on the event thread and waits for it. On the event thread itself the task runs
     * at once, so these calls can nest. A failure in the task is thrown again here.
     */
    public static void invokeAndWait(Runnable task) {
        // SwingUtilities.invokeAndWait throws an Error when called on the event thread, so there
        // the task runs directly.
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(task);
            } catch (InterruptedException e) {
                // The interrupt flag is set again for the caller; the task stays queued and may
                // still run after this returns.
                Thread.currentThread().interrupt();
            } catch (InvocationTargetException e) {
                // Unchecked failures are rethrown as they are, and a checked cause is wrapped in a
                // RuntimeException.
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException)
                    throw (RuntimeException) cause;
                if (cause instanceof Error)
                    throw (Error) cause;
                throw new RuntimeException(cause);
            }
        }
    }

    /**
     * Queues the task on the event thread, even when called from it, so it runs after the tasks
     * already queued.
     */
    public static void invokeLater(Runnable task) {
        SwingUtilities.invokeLater(task);
    }
}
