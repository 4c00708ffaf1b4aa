/*
 * Displays read-only text in a non-editable, word-wrapping JTextArea that sits inside a scroll
 * pane with both scrollbars turned off, sized to fit the text. Setting text, rows or font runs
 * wrapText, which first estimates a row count from the text's pixel width and its newline count,
 * then re-applies preferred size, font, colors and borders to the text area and puts it in the
 * viewport. Font metrics come from the live text area, or from a temporary one before it exists.
 * Colors, font and name are kept in fields and pushed to the text area whenever it is built or
 * rebuilt.
 */
package com.valbeza.ui;

import com.valbeza.io.Log;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Our version of a label that word wraps and expands vertically.
 *
 */
public final class JWordWrapLabel extends JScrollPane {

	public static final String MessageArea = "MessageArea";
	/**
	 * Computed once at class load as half the maximum window width, e.g. 1920 gives 960 pixels; it
	 * caps the preferred width.
	 */
	public static final int MaxWidth = getMaxWidth(); // pixels

	private static final int MinRows = 2;

	private String text = null;
	private int rows = MinRows;
	private int sideMargins = 0;
	private int fontCharWidth = -1;
	private int fontLineHeight = -1;
	private Font font = null;
	private Color foreground = null;
	private Color background = null;
	private Border areaBorder = null; // textarea's border
	private Border scrollBorder = null; // scrollpane's border
	/**
	 * Created lazily by getTextArea on the first wrap, so until text, rows or font is set the
	 * setters below only store their values.
	 */
	private JTextArea textArea = null;

	private static final Log log = new Log("wraplabel");

	public JWordWrapLabel() {
		this(Fonts.Dialog);
	}

	public JWordWrapLabel(String msg) {
        this();
		setAndWrapText(msg);
    }

	public JWordWrapLabel(String msg, Font font) {
        this(font);
		setAndWrapText(msg);
    }

	public JWordWrapLabel(Font font) {
        super(JScrollPane.VERTICAL_SCROLLBAR_NEVER,
			  JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        this.font = font;
		// No text area exists yet, so the metrics come from a temporary area.
		setFontDimensions();
		setOpaque(false);
    }

	public String getText() {
		return text;
	}

	public void setText(String string) {
		setAndWrapText(string);
		if (textArea != null) {
			UiLayoutUtilities.update(textArea, string);
		}
	}

	/**
	 * The name lives on the text area, so this reads null and setName is ignored until the area
	 * exists.
	 */
	public String getName() {
		String name = null;
        if (textArea != null) {
            name = textArea.getName();
        }
        return name;
	}

	public void setName(String name) {
        if (textArea != null) {
            textArea.setName(name);
        }
	}

    public int getRows() {
        return rows;
    }

	public void setRows(int rows) {
        this.rows = rows;

		log.write("set rows: " + this.rows);
		
		wrapText();
	}

	public Font getFont() {
		return font;
	}

	public void setFont(Font newFont) {
		font = newFont;
        if (textArea != null) {
			textArea.setFont(font);
		}
		setFontDimensions();
		wrapText();
	}


	public Color getForeground() {
		return foreground;
	}

	public void setForeground(Color color) {
		foreground = color;
		if (foreground != null) {
			if (textArea != null) {
				textArea.setForeground(foreground);
				log.write("setting foreground color");
			}
			super.setForeground(foreground);
		}
	}

	/**
	 * Returns only the color set through this class, not the inherited one, so it is null until
	 * setBackground is called; null keeps the text area transparent.
	 */
	public Color getBackground() {
		return background;
	}

	public void setBackground(Color color) {
		background = color;
		if (background == null) {
			if (textArea != null) {
				textArea.setOpaque(false);
			}
		}
		else {
			if (textArea != null) {
				textArea.setBackground(background);
				log.write("setting background color");
			}
			super.setBackground(background);
		}
	}

	public Border getAreaBorder() {
		return areaBorder;
	}

	public void setAreaBorder(Border border, int sideMargins) {
		areaBorder = border;
		if (sideMargins != 0) {
			this.sideMargins = sideMargins * 2;
		}
		if (textArea == null) {
			// we've not set up the text area yet, so keep going
		}
		else {
			if (areaBorder != null) {
				textArea.setBorder(areaBorder);
			}
		}
	}

	public Border getScrollBorder() {
		return scrollBorder;
	}

	public void setScrollBorder(Border border) {
		scrollBorder = border;
	}

	/**
	 * Width is the text's single-line pixel width capped at MaxWidth, or MaxWidth when there is no
	 * text; height is rows times line height, e.g. 3 rows of 16 pixels gives 48.
	 */
	public Dimension getPreferredSize() {
		int width;
		if (text != null) {
			width = getFontMetrics().stringWidth(text);
			if (width < MaxWidth) {
				log.write("width set to text width: " + width);
			}
			else {
				width = MaxWidth;
				log.write("width set to max width: " + width);
			}
		}
		else {
			width = MaxWidth;
			log.write("no text, so width set from graphics env: " + width);
		}
		int height = getRows() * fontLineHeight;
		log.write("preferred size: " + width + " width; " + height + " height");
		log.write("                " + fontCharWidth + " fontCharWidth: " + fontLineHeight + " fontLineHeight");
		return new Dimension(width, height);
	}

    private void setupScrollPane() {
		if (scrollBorder == null) {
            // With no scroll border given, an empty border removes the scroll pane's default
            // frame.
            setBorder(new EmptyBorder(0, 0, 0, 0));
        }
		else {
            setBorder(scrollBorder);
        }
		if (getBackground() != null) {
			getViewport().setBackground(getBackground());
		}
		// A JViewport shows a single view, so adding the area on each rewrap replaces it rather
		// than stacking copies.
		getViewport().add(getTextArea());
    }

	private JTextArea getTextArea() {
		if (textArea == null) {
			textArea = getNewTextArea();
		}
		// Size and attributes are re-applied on every call, so the current text, font, colors and
		// border reach an area that already exists.
		textArea.setPreferredSize(getPreferredSize());
		setTextAreaAttributes(textArea);
		return textArea;
	}
	
	private void setTextAreaAttributes(JTextArea area) {
		if (area != null) {
			area.setEditable(false);
			area.setLineWrap(true);
			area.setWrapStyleWord(true);
			area.setFont(font);
			area.setText(text);
			area.setName(MessageArea);
			if (getForeground() != null) {
				area.setForeground(getForeground());
			}
			if (getBackground() == null) {
				area.setOpaque(false);
			}
			else {
				area.setBackground(getBackground());
			}
			if (areaBorder != null) {
				area.setBorder(areaBorder);
			}
		}
	}

	private JTextArea getNewTextArea() {
		JTextArea area = new JTextArea();
		setTextAreaAttributes(area);
		return area;
	}

	private void setAndWrapText(String string) {
		text = string;
		log.write("text: " + text);
		wrapText();
	}

	private void wrapText() {
		calcSize();
		setupScrollPane();
	}

	private void calcSize() {
		if ((text == null) || (text.length() <= 0 )) {
			rows = MinRows;
			log.write("no text, so set rows to min: " + rows);
		}
		else {
			int textWidth = getFontMetrics().stringWidth(text);
			log.write("textWidth: " + textWidth);
			int rowWidth = getPreferredSize().width;
			log.write("rowWidth: " + rowWidth);

			// determine the number of rows needed for the text
			rows = 1;
			while (textWidth > 0) {
				textWidth -= rowWidth;
				++rows;
			}
			log.write("rows for text: " + rows);

			// add rows needed for any blank lines in the message
			int blankRows = getBlankRows();
			if (blankRows > 0) {
				rows += blankRows;
				log.write("rows with blank rows: " + rows);
			}
		}
	}

	private int getBlankRows() {
		int rows = 0;
		if (this.text != null) {
			String text = this.text;
			// Counts every newline character, whether or not the line is blank: "a\nb\n" gives 2.
			int index = text.indexOf("\n");
			while (index > -1) {
				rows++;
				text = text.substring(index+1);
				index = text.indexOf("\n");
			}
			log.write("blank rows: " + rows);
		}
		return rows;
	}

	private FontMetrics getFontMetrics() {
		JTextArea area;
		if (textArea != null) {
			area = textArea;
		}
		else {
			area = getNewTextArea();
		}
		// Metrics depend only on the font, so a throwaway area serves before the real one exists.
		return area.getFontMetrics(font);
	}

	private static int getMaxWidth() {
		// limit width to half of the available screen width
		int maxWidth = (int)GraphicsEnvironment
			.getLocalGraphicsEnvironment()
			.getMaximumWindowBounds()
			.getWidth();

		maxWidth = maxWidth / 2; // too wide otherwise

		return maxWidth;
	}

	private void setFontDimensions() {
		FontMetrics fontMetrics = getFontMetrics();
		// fontCharWidth is only logged; the line height, max ascent plus max descent, drives the
		// preferred height.
		fontCharWidth = fontMetrics.getMaxAdvance(); // widest char
		fontLineHeight = fontMetrics.getMaxAscent() + fontMetrics.getMaxDescent();
	}
}
