/*
 * Tests that dialogs end their waits, that asking without a header returns an answer, that combo
 * boxes take new choices and that a wizard starts at a later panel. Each blocking dialog runs on
 * its own thread while closeWhenShown polls for the window and sends it a window-closing event on
 * the event thread. An empty invokeAndWait lets updates queued earlier on the event thread run
 * before the assertions.
 */
package com.valbeza.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComboBox;

import org.junit.Test;

public class DialogsAndWizardTest {

    @Test
    public void closeBoxEndsTheWait() throws Exception {
        final NoteDialog note = new NoteDialog();
        note.createPanel();
        // setVisibleAndWait blocks, so it runs on its own thread, which the test joins for at most
        // ten seconds.
        Thread waiting = new Thread() {
            public void run() {
                note.setVisibleAndWait();
            }
        };
        waiting.start();
        closeWhenShown(NoteDialog.class);
        waiting.join(10000);
        assertFalse("still waiting after the close box", waiting.isAlive());
    }

    @Test
    public void askWithoutAHeaderAnswers() throws Exception {
        // The asking thread writes and the test thread reads; an exception is stored as an element
        // so it shows up in the failed assertion.
        final List<Object> answers = new CopyOnWriteArrayList<Object>();
        Thread asking = new Thread() {
            public void run() {
                try {
                    answers.add(new UserNotices().ask("Title", null, "Yes", "No"));
                } catch (RuntimeException e) {
                    answers.add(e);
                }
            }
        };
        asking.start();
        closeWhenShown(YesNoDialog.class);
        asking.join(10000);
        // Closing the window must produce exactly one answer, Boolean.TRUE.
        assertEquals(Arrays.asList(Boolean.TRUE), answers);
    }

    @Test
    public void comboBoxGetsTheNewChoices() throws Exception {
        final JComboBox combo = new JComboBox(new String[] {"old"});
        // Any update queued on the event thread has run once the empty invokeAndWait returns.
        new UpdateComponent(combo, new Vector<String>(Arrays.asList("a", "b")));
        SwingRunner.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
        assertEquals(2, combo.getItemCount());
        assertEquals("b", combo.getItemAt(1));
    }

    /**
     * Static, so it is shared across the class; only the wizard test writes to it.
     */
    static final List<String> events = new CopyOnWriteArrayList<String>();

    /**
     * Records an event after the superclass handling. Second inherits these methods, and
     * getSimpleName tells the two apart.
     */
    static class First extends WizardPanel {
        public void enter() {
            super.enter();
            events.add("enter " + getClass().getSimpleName());
        }
        public void leave() {
            super.leave();
            events.add("leave " + getClass().getSimpleName());
        }
    }

    static class Second extends First {
    }

    @Test
    public void wizardStartedAtALaterPanelLeavesNoOther() throws Exception {
        Wizard wizard = new Wizard();
        wizard.createPanel();
        for (WizardPanel panel : new WizardPanel[] {new First(), new Second()}) {
            // a button state set before the panel joins a wizard is stored
            panel.setNextButtonEnabled(false);
            wizard.addPanel(panel);
        }
        // The start panel is chosen by class name. Three empty rounds on the event thread let work
        // queued during earlier rounds also run. Only "enter Second" is expected, so First is
        // never entered or left.
        wizard.startWizard(Second.class.getName());
        for (int i = 0; i < 3; i++)
            SwingRunner.invokeAndWait(new Runnable() {
                public void run() {
                }
            });
        assertEquals(Arrays.asList("enter Second"), events);
    }

    /**
     * Checks every 100 ms for at most ten seconds, closes the first showing window of the type,
     * and fails if none appears.
     */
    private static void closeWhenShown(Class<?> type) throws Exception {
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            for (final Window window : Window.getWindows())
                if (type.isInstance(window) && window.isShowing()) {
                    SwingRunner.invokeLater(new Runnable() {
                        public void run() {
                            window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
                        }
                    });
                    return;
                }
        }
        fail("no " + type.getSimpleName() + " shown");
    }
}
