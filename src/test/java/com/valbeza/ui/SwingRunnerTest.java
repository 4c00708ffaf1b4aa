/*
 * Tests how SwingRunner orders tasks. invokeAndWait called from inside a running task runs its
 * task at once, while invokeLater's task waits its turn. A failure thrown by a task must reach the
 * caller of invokeAndWait.
 */
package com.valbeza.ui;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SwingRunnerTest {

    @Test
    public void invokeAndWaitNestsAndInvokeLaterQueues() {
        final List<String> order = new ArrayList<String>();
        SwingRunner.invokeAndWait(new Runnable() {
            public void run() {
                SwingRunner.invokeLater(new Runnable() {
                    public void run() {
                        order.add("later");
                    }
                });
                // This nested call must run its task before it returns, so "nested" is recorded
                // ahead of the task that was queued earlier.
                SwingRunner.invokeAndWait(new Runnable() {
                    public void run() {
                        order.add("nested");
                    }
                });
            }
        });
        // The empty task is queued behind "later", so waiting for it means "later" has run before
        // the list is checked.
        SwingRunner.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
        assertEquals("[nested, later]", order.toString());
    }

    @Test(expected = IllegalStateException.class)
    public void invokeAndWaitPassesTheTasksFailureOn() {
        SwingRunner.invokeAndWait(new Runnable() {
            public void run() {
                throw new IllegalStateException();
            }
        });
    }
}
