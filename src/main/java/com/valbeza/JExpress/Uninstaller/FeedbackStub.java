/*
 * Shows one wizard panel that asks why the user is uninstalling and saves the typed answer to a
 * file. The property list supplies the file path, the program name and the silent and click-free
 * flags, and the constructor decides once whether to ask. When it does not ask, enter moves
 * straight to the next panel and leave writes nothing. When it asks, leave writes the text area's
 * contents as UTF-8 to the file.
 */
package com.valbeza.JExpress.Uninstaller;

import com.valbeza.io.Log;
import com.valbeza.ui.Fonts;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.JWordWrapLabel;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.io.FileOutputStream;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Asks the user why they are uninstalling and, when the user goes on, writes the answer to the
 * feedback file, which UploadPanel then sends. When silent, click-free (the wizard has no buttons
 * then) or with no feedback file set, it goes on without asking.
 */
public class FeedbackStub extends WizardPanel implements UninstallPropertyNames {

	private final Log  uninstallLog;
	private final String  feedbackFile;
	/**
	 * Fixed at construction, so later changes to the property list do not change whether the panel
	 * asks.
	 */
	private final boolean  asking;

	private JTextArea  answerField = null;

	public FeedbackStub(PropertyList propertyList) {
		super(propertyList);

		this.uninstallLog = new Log("feedback");

		// An empty default means no feedback file, which turns asking off.
		this.feedbackFile = getPropertyList().getProperty(FeedbackFileProperty, "");
		this.asking = feedbackFile.length() > 0 && !getPropertyList().getBooleanProperty(SilentUninstall, false)
				&& !getPropertyList().getBooleanProperty(ClickFreeUninstaller, false);
		log("feedback file: " + feedbackFile);

		setupPanel();
	}

	@Override
	public synchronized void enter() {
		// The panel is still entered, but the wizard is moved on at once.
		if (!asking) {
			log("skip asking for feedback");
			showNextPanel();
		}
	}

	@Override
	public synchronized void leave() {
		if (asking) {
			try {
				// Opening the stream replaces any file already at that path.
				FileOutputStream out = new FileOutputStream(feedbackFile);
				out.write(answerField.getText().getBytes("UTF-8"));
				out.close();
				log("wrote feedback to " + feedbackFile);
			} catch (Exception e) {
				// A write failure is only logged, and the wizard goes on without the feedback.
				uninstallLog.write(e);
			}
		}
	}

	@Override
	public String getName() {
		return "FeedbackPanel";
	}

	private void setupPanel() {

		setLayout(new BorderLayout());
		setBorder(UiLayoutUtilities.getMarginBorder());

		JPanel  top = new JPanel();
		GridBagControl  grid = new GridBagControl(top);
		String programName = getPropertyList().getProperty(ProgramName, "");
		// The localized question has the program name inserted, or an empty name when none is set.
		JWordWrapLabel question = new JWordWrapLabel(Localize.strings().getString("FeedbackQuestion", programName), Fonts.Big);
		question.setForeground(CustomUninstaller.getTextColor());
		question.setBackground(CustomUninstaller.getBackgroundColor());
		grid.endRow(question);

		// Five rows by forty columns, wrapped at word boundaries and scrollable for longer
		// answers.
		answerField = new JTextArea(5, 40);
		answerField.setLineWrap(true);
		answerField.setWrapStyleWord(true);
		grid.endRow(new JScrollPane(answerField));

		add(top, BorderLayout.CENTER);
	}

	private void log(String s) {
		uninstallLog.write(s);
	}

}
