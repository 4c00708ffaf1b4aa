/*
 * Checks that uninstaller panels take their colors from the property list. The Uninstaller built
 * here is not kept, but the panels built after it read their colors through CustomUninstaller.
 */
package com.valbeza.JExpress.Uninstaller;

import static org.junit.Assert.assertEquals;

import com.valbeza.ui.AutoProgressBar;
import com.valbeza.util.PropertyList;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;

import javax.swing.JTextArea;

import org.junit.Test;

public class PanelColorsTest {

    @Test
    public void panelsTakeTheControlFilesColors() {
        PropertyList properties = new PropertyList();
        properties.setProperty("programName", "My App");
        properties.setIntProperty("textColor", 0xff0000);
        // Each integer is an RGB value, so 0x0000ff is pure blue and compares equal to new
        // Color(0x0000ff).
        properties.setIntProperty("backgroundColor", 0x0000ff);
        properties.setIntProperty("progressBarColor", 0x00ff00);
        new Uninstaller(properties);

        JTextArea question = (JTextArea) find(new UserReadyPanel(properties), JTextArea.class);
        assertEquals(new Color(0xff0000), question.getForeground());
        assertEquals(new Color(0x0000ff), question.getBackground());
        AutoProgressBar bar = (AutoProgressBar) find(new UninstallPanel(properties), AutoProgressBar.class);
        assertEquals(new Color(0x00ff00), bar.getForeground());
    }

    /**
     * A depth-first search over the component tree that returns the first component of the given
     * type, or null if there is none.
     */
    private Component find(Container container, Class type) {
        for (Component c : container.getComponents()) {
            if (type.isInstance(c))
                return c;
            if (c instanceof Container && find((Container) c, type) != null)
                return find((Container) c, type);
        }
        return null;
    }
}
