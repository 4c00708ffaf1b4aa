/*
 * Confirmation step that asks whether to uninstall the named program. The constructor reads
 * silentUninstall and programName and builds the question label plus optional Yes/No buttons.
 * enter either skips straight to the next panel in a silent run or refreshes the question text.
 * The wizard's own Next and Cancel buttons are relabeled Yes and No and Back is disabled, while
 * the in-panel buttons, shown only for a click-free uninstaller, map Yes to showNextPanel and No
 * to cancel.
 */
package com.valbeza.JExpress.Uninstaller;

import com.valbeza.io.Log;
import com.valbeza.ui.ButtonsIcons;
import com.valbeza.ui.Fonts;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.JWordWrapLabel;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class UserReadyPanel extends WizardPanel implements UninstallPropertyNames {

	private static final boolean  debugging = false;

	private final Log  uninstallLog;
	private final boolean  silent;
	private final String  programName;

	private String  uninstallQuestion = null;
	private JWordWrapLabel  questionField = null;
	private JButton  yesButton;
	private JButton  noButton;

	public UserReadyPanel(PropertyList propertyList) {
		super(propertyList);

		this.uninstallLog = new Log("ready");

		// Both values are read once here, so a later change to the property list does not affect
		// this panel.
		this.silent = getPropertyList().getBooleanProperty("silentUninstall", false);
		this.programName = getPropertyList().getProperty("programName","");
		log("Silent uninstall: " + silent);
		log("Program name: " + programName);

		setupPanel();
	}

	@Override
	public synchronized void enter() {

		// Only offer this panel if the uninstaller is not silent
		if (silent) {
			log("skip prompting user");
			showNextPanel();
		} else {
			// Refreshes the question label on each entry; the null checks skip the update if
			// getQuestionPanel has not filled these fields.
			if (questionField != null && uninstallQuestion != null) {
				UiLayoutUtilities.update(questionField, uninstallQuestion);
				log("updated standard panel");
			}
		}
	}

	/**
	 * Return the name of this installation panel
	 */
	@Override
	public String getName() {
		return "ReadyPanel";
	}

	/**
	 * Return whether the Back button is enabled
	 */
	@Override
	public boolean isPreviousButtonEnabled() {
		return false;
	}

	@Override
	public String getNextButtonLabel() {
		return Localize.strings().getString("Yes");
	}

	@Override
	public String getCancelButtonLabel() {
		return Localize.strings().getString("No");
	}

	/**
	 * Return the name of the icon to display on the Yes button
	 */
	@Override
	public String getNextButtonIconName() {
		return getDefaultFinishedButtonIconName();
	}

	private void setupPanel() {

		setLayout(new BorderLayout());

		Border  margin = UiLayoutUtilities.getMarginBorder();
		setBorder(margin);

		JPanel  top = new JPanel();
		GridBagControl  grid = new GridBagControl(top);

		// getExtraButtons must run before the listeners are attached, because it is what creates
		// yesButton and noButton.
		grid.endRow(getQuestionPanel());
		grid.addCentered(getExtraButtons());
				
		// Refers to the inner ActionListener class below, whose name shadows the AWT interface it
		// implements; both buttons get it even when they are not placed in the panel.
		ActionListener  listener = new ActionListener();
		yesButton.addActionListener(listener);
		noButton.addActionListener(listener);

		add(top, BorderLayout.CENTER);
		log("set up standard panel");
	}

	private JPanel getQuestionPanel() {

		JPanel question = new JPanel(new BorderLayout());
		GridBagControl grid = new GridBagControl(question);
		// The UninstallNow string is looked up with programName as its argument, and the label
		// takes the uninstaller's text and background colors.
		uninstallQuestion = Localize.strings().getString("UninstallNow", programName);
		questionField = new JWordWrapLabel(uninstallQuestion, Fonts.Big);
		questionField.setForeground(CustomUninstaller.getTextColor());
		questionField.setBackground(CustomUninstaller.getBackgroundColor());
		grid.addCentered(questionField);
		log("set up standard question");

		return question;
	}

	private JPanel getExtraButtons() {

		ButtonsIcons  buttonsIcons = new ButtonsIcons();
		GridBagConstraints  gbc = GridBagControl.getDefaultConstraints();
		// Weight 1 with horizontal fill makes each button stretch to share the row width.
		gbc.weightx = 1.0f;
		gbc.fill = GridBagConstraints.HORIZONTAL;

		JPanel  extraButtons = new JPanel();
		GridBagControl  grid = new GridBagControl(extraButtons);

		boolean clickFree = getPropertyList().getBooleanProperty("clickFreeUninstaller",false);

		yesButton = buttonsIcons.getIconTextButton(Localize.strings().getString("Yes"), "yes-valbeza.png");
		noButton = buttonsIcons.getIconTextButton(Localize.strings().getString("No"), "no-valbeza.png");

		// With clickFreeUninstaller set, the row holds No, a blank cell, then Yes; otherwise the
		// row ends empty and the buttons exist but are never added.
		if (clickFree) {
			grid.add(gbc, noButton);
			grid.addBlankCell();
			grid.add(gbc, yesButton);
			grid.endRow();
		} else {
			grid.endRow();
		}

		return extraButtons;
	}

	private class ActionListener implements java.awt.event.ActionListener {

		@Override
		public void actionPerformed(ActionEvent evt) {
			Object source = evt.getSource();

			// Compares by identity, so only the two in-panel buttons trigger anything and any
			// other source is ignored.
			if (source == yesButton) {
				showNextPanel();
			} else if (source == noButton) {
				cancel();
			}
		}
	}

	private void log(String s) {
		uninstallLog.write(s);
	}

}
