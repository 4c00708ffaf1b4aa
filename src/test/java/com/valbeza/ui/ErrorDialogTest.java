/*
 * Runs ErrorDialog.main on its own thread and searches the open windows for the showing dialog. It
 * clicks the dialog's first AWT Button with a Robot, then checks that main returned and that both
 * the dialog and its owner were disposed. The test needs a real display for the Robot and for
 * on-screen locations.
 */
package com.valbeza.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.valbeza.ui.awt.ErrorDialog;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;

import org.junit.Test;

public class ErrorDialogTest {

    @Test
    public void mainOpensTheDialogAndOkClosesIt() throws Exception {
        Thread main = new Thread() {
            public void run() {
                ErrorDialog.main(new String[0]);
            }
        };
        main.start();
        Button ok = null;
        Window dialog = null;
        // Polls every 100 ms for at most ten seconds and stops once a button is found.
        for (int i = 0; i < 100 && ok == null; i++) {
            Thread.sleep(100);
            for (Window window : Window.getWindows())
                if (window instanceof ErrorDialog && window.isShowing()) {
                    ok = findButton(window);
                    dialog = window;
                }
        }
        assertNotNull("no dialog", ok);
        // The pause gives the dialog time to settle on screen before the button's location is
        // read.
        Thread.sleep(500);
        Point at = ok.getLocationOnScreen();
        Robot robot = new Robot();
        // Moves the pointer to the button's centre, half its width and height from its top-left
        // corner.
        robot.mouseMove(at.x + ok.getWidth() / 2, at.y + ok.getHeight() / 2);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        main.join(10000);
        assertFalse("Ok did not close the dialog", main.isAlive());
        // disposed, with the frame that owns it, so that the program can end
        SwingRunner.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
        assertFalse(dialog.isDisplayable() || dialog.getOwner().isDisplayable());
    }

    /**
     * Searches depth first and returns the first Button in component order; on a matching nested
     * container the search is repeated to return its result.
     */
    private Button findButton(Container container) {
        for (Component c : container.getComponents()) {
            if (c instanceof Button)
                return (Button) c;
            if (c instanceof Container && findButton((Container) c) != null)
                return findButton((Container) c);
        }
        return null;
    }
}
