package com.valbeza.JExpress.Uninstaller;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

/**
 * Starts the uninstaller as its main does and plays the user: for each name in the system
 * property "clicks" it waits for a showing, enabled button of that text, prints "shown: " and the
 * texts and buttons on screen, then clicks it. A click of the form "type:text" types text into
 * the showing text area instead, and "close:name" closes the window that shows the button. A text
 * laid out narrower than it asks for is printed after "clipped: ". "window shown" is printed, with
 * the look and feel, once a window shows.
 */
public class UninstallerDriver {

    public static void main(String[] args) {
        final String clicks = System.getProperty("clicks", "");
        Thread user = new Thread() {
            public void run() {
                try {
                    waitForWindow();
                    // split gives [""] for an empty clicks property, so empty entries are skipped.
                    for (String click : clicks.split(","))
                        if (click.length() > 0)
                            act(click);
                } catch (Exception e) {
                    System.out.println("driver failed: " + e);
                    e.printStackTrace(System.out);
                }
            }
        };
        // As a daemon, a click thread that is still waiting never keeps the JVM alive after the
        // uninstaller ends.
        user.setDaemon(true);
        user.start();
        // The uninstaller runs on the main thread while the user thread waits for its window.
        JExpressUninstaller.main(args);
    }

    private static void waitForWindow() throws InterruptedException {
        while (true) {
            for (Window window : Window.getWindows())
                if (window.isShowing()) {
                    System.out.println("window shown, look and feel " + UIManager.getLookAndFeel().getName()
                            + (window instanceof Frame && ((Frame) window).isUndecorated() ? ", undecorated" : ""));
                    return;
                }
            Thread.sleep(50);
        }
    }

    private static void act(String action) throws Exception {
        final boolean typing = action.startsWith("type:");
        final boolean closing = action.startsWith("close:");
        // When typing, the "type:" prefix stays on click and is cut off only when the text is set.
        final String click = closing ? action.substring("close:".length()) : action;
        // The loop polls every 100 ms up to 600 times, so it gives up on an action after about a
        // minute.
        for (int i = 0; i < 600; i++) {
            Thread.sleep(100);
            final List<Component> found = new ArrayList<Component>();
            final List<String> texts = new ArrayList<String>();
            // Components are read on the event thread, so the tree cannot change in the middle of
            // the walk.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    for (Window window : Window.getWindows())
                        if (window.isShowing())
                            look(window, typing ? null : click, found, texts);
                }
            });
            if (!found.isEmpty()) {
                // texts holds everything showing, in tree order, which the tests compare as whole
                // lines.
                System.out.println("shown: " + texts);
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        if (typing)
                            ((JTextComponent) found.get(0)).setText(click.substring("type:".length()));
                        else if (closing) {
                            Window window = SwingUtilities.getWindowAncestor(found.get(0));
                            // This sends the same closing event that the window's close control
                            // would.
                            window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
                        }
                        else
                            ((AbstractButton) found.get(0)).doClick();
                    }
                });
                return;
            }
        }
        // Nothing is thrown here; the missed action shows only in the printed output.
        System.out.println("no " + click + " to act on");
    }

    private static void look(Component c, String button, List<Component> found, List<String> texts) {
        // Hidden components and all their children are left out of both lists.
        if (!c.isShowing())
            return;
        if (c instanceof AbstractButton) {
            AbstractButton b = (AbstractButton) c;
            // Only an enabled button with exactly this text matches; disabled buttons are listed
            // but never clicked.
            if (button != null && button.equals(b.getText()) && b.isEnabled())
                found.add(b);
            texts.add(b.getText() + " button");
        } else if (c instanceof JTextComponent) {
            JTextComponent t = (JTextComponent) c;
            // A text component narrower than its preferred width is marked clipped, such as a
            // message cut off because the frame was sized earlier.
            texts.add((t.getWidth() < t.getPreferredSize().width ? "clipped: " : "") + t.getText().trim());
            if (button == null && t.isEditable())
                found.add(t);
        } else if (c instanceof JLabel && ((JLabel) c).getText() != null && ((JLabel) c).getText().trim().length() > 0)
            texts.add(((JLabel) c).getText().trim());
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
                look(child, button, found, texts);
    }
}
