package com.valbeza.JExpress.Uninstaller;

import com.valbeza.io.Log;
import com.valbeza.ui.Fonts;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.JWordWrapLabel;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Tells the user whether the uninstall worked; the wizard's Finished button then ends the
 * uninstaller. When silent, or click-free with no Finished button, it goes on by itself.
 */
public class FinalPanel extends WizardPanel implements UninstallPropertyNames {

	private final Log  uninstallLog;
	private final String  programName;

	private JWordWrapLabel  resultField = null;

	public FinalPanel(PropertyList propertyList) {
		super(propertyList);

		this.uninstallLog = new Log("final");
		this.programName = getPropertyList().getProperty(ProgramName, "");

		setupPanel();
	}

	@Override
	public synchronized void prepareToEnter() {
		// UninstallPanel records the result before it moves on to this panel.
		boolean uninstallOk = getPropertyList().getBooleanProperty(UninstallOk, false);
		log("uninstall ok: " + uninstallOk);
		// When UninstallOk is not set it counts as false, so the failure message is shown.
		String result = uninstallOk ? "UninstallFinished" : "UninstallFailed";
		resultField.setText(Localize.strings().getString(result, programName));
		// The frame was packed around the label's blank text; pack it again so the message fits.
		JFrame frame = UiLayoutUtilities.findJFrameParent(this);
		if (frame != null) {
			frame.pack();
			UiLayoutUtilities.centerOnScreen(frame);
		}
	}

	@Override
	public synchronized void enter() {
		// Silent and click-free runs have no one to press Finished, so the panel moves on at once.
		if (getPropertyList().getBooleanProperty(SilentUninstall, false)
				|| getPropertyList().getBooleanProperty(ClickFreeUninstaller, false)) {
			log("finishing without the user");
			showNextPanel();
		}
	}

	@Override
	public String getName() {
		return "FinalPanel";
	}

	@Override
	public boolean isPreviousButtonEnabled() {
		// The uninstall has already run by now, so the earlier panels cannot be reached again.
		return false;
	}

	@Override
	public boolean isCancelButtonEnabled() {
		return false;
	}

	private void setupPanel() {

		setLayout(new BorderLayout());
		setBorder(UiLayoutUtilities.getMarginBorder());

		JPanel  top = new JPanel();
		GridBagControl  grid = new GridBagControl(top);
		// A single space gives the label one line's height until prepareToEnter sets the message.
		resultField = new JWordWrapLabel(" ", Fonts.Big);
		resultField.setForeground(CustomUninstaller.getTextColor());
		resultField.setBackground(CustomUninstaller.getBackgroundColor());
		grid.addCentered(resultField);

		add(top, BorderLayout.CENTER);
	}

	private void log(String s) {
		uninstallLog.write(s);
	}

}
