/*
 * Shows text as a vertical stack of JLabels, one per line, in a one-column GridLayout with one row
 * per line; Lists are turned into a String array through StringArray first.
 */
package com.valbeza.ui;

import com.valbeza.util.StringArray;

import java.awt.GridLayout;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Set a label with multiple lines of text.
 */
public class JMultiLineLabel extends JPanel {

	int alignment;

	public JMultiLineLabel(String[] lines) {
		this(lines, JLabel.RIGHT);
	}

	public JMultiLineLabel(String[] lines, int alignment) {
		super();
		this.alignment = alignment;
		setLines(lines);
	}

	public JMultiLineLabel(List lines) {
		this(lines, JLabel.RIGHT);
	}

	public JMultiLineLabel(List lines, int alignment) {
		super();
		this.alignment = alignment;
		setNewText(lines);
	}

	public void setText(List lines) {
		setNewText(lines);
	}

	private void setNewText(List lines) {
		StringArray array = new StringArray();
		array.setList(lines);
		String[] strings = array.getStrings();
		// Old labels are cleared before the layout is rebuilt with the new row count.
		removeAll();
		setLines(strings);
		UiLayoutUtilities.redraw(this);
	}

	private void setLines(String[] lines) {
		JPanel plainPanel = new JPanel();
		setLayout(new GridLayout(lines.length, 1));
		setBackground(plainPanel.getBackground());
		for (int i = 0; i < lines.length; i++) {
			// Each line gets a trailing space; alignment defaults to RIGHT.
			add(new JLabel(lines[i] + " ", alignment));
		}
	}
}
