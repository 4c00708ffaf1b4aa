package com.valbeza.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Wrap a JComponent in a JPanel that has a background image.
 *
 * Also see method to set a JPanel's background transparent so
 * that the background image show through.
 */
public class ImagePanel {

	/**
	 * One constraint object is shared by both children of each panel, so component and label fill
	 * the same cell and overlap; changing it affects every panel built here.
	 */
	private static final GridBagConstraints gbc = new GridBagConstraints();

	static {
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.NORTHWEST;
	}

	/**
	 * Places the background image at the top leading corner.
	 */
	public static JPanel wrapInBackgroundImage(JComponent component,
									 Icon background) {
		return wrapInBackgroundImage(component, background,
									 JLabel.TOP,
									 JLabel.LEADING);
	}

	public static JPanel wrapInBackgroundImage(JComponent component,
									 Icon background,
									 int vertical, int horizontal) {

		// make the component transparent so the background image shows through
		component.setOpaque(false);

		// set up the panel
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setName("BackgroundPanel");

		// wrap the component
		panel.add(component, gbc);

		// set up the background label
		JLabel label = new JLabel(background);
		label.setVerticalAlignment(vertical);
		label.setHorizontalAlignment(horizontal);

		Dimension size = new Dimension();
		size.height = background.getIconHeight();
		size.width = background.getIconWidth();
		// The minimum size is the icon's size, so the panel is not shrunk below the image.
		panel.setMinimumSize(size);

		// The label is added after the component, and GridBagLayout paints later children
		// underneath, so the image sits behind the component.
		panel.add(label, gbc);

		return panel;
	}

	/**
	 * Recurses only into JPanel children; other component types keep their opacity.
	 */
	public static void setBackgroundTransparent(JComponent component) {
		Component[] components = component.getComponents();
		for (int i=0; i < components.length; i++) {
			Component child = components[i];
			if (child instanceof JPanel) {
				setBackgroundTransparent((JPanel)child);
			}
		}
		component.setOpaque(false);
	}
}
