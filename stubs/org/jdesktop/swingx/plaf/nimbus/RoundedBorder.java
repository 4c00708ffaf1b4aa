/*
 * Small replacement for SwingX's Nimbus RoundedBorder, which no served SwingX version has: a
 * border that draws a rounded outline in the component's foreground colour.
 */
package org.jdesktop.swingx.plaf.nimbus;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.AbstractBorder;

public class RoundedBorder extends AbstractBorder {

    private static final int Arc = 10;

    public RoundedBorder() {
    }

    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(c.getForeground());
        g2.drawRoundRect(x, y, width - 1, height - 1, Arc, Arc);
        g2.dispose();
    }

    public Insets getBorderInsets(Component c) {
        return new Insets(Arc / 2, Arc / 2, Arc / 2, Arc / 2);
    }
}
