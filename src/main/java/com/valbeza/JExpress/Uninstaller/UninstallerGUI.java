/*
 * Builds and shows the uninstaller's main window, which hosts an UninstallWizard. initFrame
 * creates the frame and runs init, which hides it, sets the look and feel, lays out the wizard,
 * installs the close handler, starts the wizard and then shows the frame, in that order. Any
 * failure is logged and leads to exit(-1) on the uninstaller. The wizard field is only created
 * during layout, so every later step in that sequence depends on it. In silent mode the frame is
 * never made visible, and the close button either closes the uninstaller or cancels the wizard.
 */
package com.valbeza.JExpress.Uninstaller;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.ui.GradientBackgroundPainter;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.LookAndFeel;
import com.valbeza.ui.ProgressBarPainter;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.UserNotices;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class UninstallerGUI implements UninstallPropertyNames, JExpressConstants {

	private static final boolean debugging = false;

	private Uninstaller uninstaller = null;
	private JFrame jframe = null;
	private boolean silentUninstall = false;
	private UninstallWizard uninstallWizard = null;

	public UninstallerGUI(Uninstaller uninstaller) {
		this.uninstaller = uninstaller;
	}

	/**
	 * An unframed uninstaller gets an undecorated frame; Swing only allows setUndecorated before
	 * the frame becomes displayable, which is why it precedes init.
	 */
	public void initFrame(boolean isFramed) {

		jframe = new JFrame();
		if (!isFramed) {
			jframe.setUndecorated(true);
		}

		init();
	}

	/**
	 * Passing true has no effect in a silent uninstall, because makeVisible only shows the frame
	 * when silentUninstall is false.
	 */
	protected void setVisible(boolean b) {
		if (b) makeVisible();
		else makeInvisible();
	}

	/**
	 * Requires initFrame to have run first; before that jframe is null.
	 */
	protected void freeResources() {
		jframe.dispose();
	}

	/**
	 * The steps run in a fixed order: layoutFrame creates uninstallWizard, which startWizard and
	 * the close listener then use, and the frame is shown only after the wizard has started. An
	 * exception from any of them turns setupOk false and leads to exit(-1).
	 */
	private boolean init() {

		makeInvisible();

		boolean setupOk = setup();

		if (setupOk) {
			try {
				layoutFrame();
				setupListeners();
				startWizard();
				makeVisible();
			} catch (Exception e) {
				setupOk = false;
				Uninstaller.logError(e);
			}
		}
		if (!setupOk) {
			Uninstaller.log("exiting after error setting up");
			uninstaller.exit(-1);
		}

		Uninstaller.log("set up ok: " + setupOk);

		return setupOk;
	}

	/**
	 * Returns true only when setLookAndFeel completes; since that method catches Exception itself,
	 * only other throwables such as NoClassDefFoundError reach this handler. A missing class is
	 * reported on standard output in silent mode and in a dialog otherwise, any other failure
	 * shows a dialog only when not silent, and both are logged.
	 */
	private boolean setup() {

		boolean ok = false;

		// Read before any window is shown; it later decides both how errors are reported and
		// whether makeVisible shows the frame.
		silentUninstall = uninstaller.getBooleanProperty("silentUninstall",false);

		try {
			setLookAndFeel();
			Uninstaller.log("set up the look and feel");
			ok = true;
		} catch (Throwable t) {
			if (t instanceof NoClassDefFoundError) {
				if (silentUninstall) {
					System.out.println("Missing class. See errors.log for more details");
				} else {
					UserNotices notices = new UserNotices();
					notices.awtNoteError("Missing class. See errors.log for more details");
				}
				Uninstaller.logError(t);
			} else {
				if (!silentUninstall) {
					UserNotices notices = new UserNotices();
					notices.awtNoteError("Unable to start uninstaller. See errors.log for more details");
				}
				Uninstaller.logError(t);
			}
		}

		return ok;
	}

	private void layoutFrame() {

		Uninstaller.log("creating frame");

		// Get the content pane where we add all our objects
		Container contentPane;
		contentPane = jframe.getContentPane();
		contentPane.setLayout(new BorderLayout());

		contentPane.add(getWizard(), BorderLayout.CENTER);

		setColors();

		jframe.setTitle("Uninstaller");

		// The frame is packed and its bounds adjusted before resizing is locked and it is
		// centered, so centering works from the final size.
		jframe.pack();
		UiLayoutUtilities.adjustBounds(jframe);

		jframe.setResizable(false);

		UiLayoutUtilities.centerOnScreen(jframe);

		// Runs once getWizard has created uninstallWizard and the frame has its final size and
		// position.
		uninstallWizard.restoreWizardDefaults();

		Uninstaller.log("Layout finished");
	}

	private void setupListeners() {
		// The frame does nothing by itself on close, so UninstallerWindow alone decides what the
		// close button does.
		jframe.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		UninstallerWindow w = new UninstallerWindow();
		jframe.addWindowListener(w);
	}

	/**
	 * On the last wizard panel, closing the window closes the uninstaller; on any earlier panel it
	 * cancels the wizard instead.
	 */
	private class UninstallerWindow extends WindowAdapter {

		@Override
		public void windowClosing(WindowEvent e) {
			if (e.getSource() == jframe) {
				Uninstaller.log("window closing");
				if (uninstallWizard.isLastPanel()) {
					Uninstaller.log("exiting uninstaller");
					uninstaller.closeUninstaller();
				} else {
					Uninstaller.log("canceling uninstaller");
					uninstallWizard.cancel();
				}
			}
		}
	}

	private void startWizard() {
		Uninstaller.log("starting wizard");

		boolean  isNull = (uninstallWizard == null);
		Uninstaller.log("wizard defined: " + !isNull);

		// Depends on layoutFrame having run getWizard; before that uninstallWizard is null here.
		uninstallWizard.startWizard();
	}

	private void makeVisible() {
		if (!silentUninstall) {
			Uninstaller.log("making uninstaller visible");
			jframe.setVisible(true);
			Uninstaller.log("made uninstaller visible");
		}
	}

	private void makeInvisible() {
		jframe.setVisible(false);
	}

	/**
	 * Opaque only when showFrame is true (its default) and clickFreeUninstaller is false; for
	 * example showFrame=true with clickFreeUninstaller=true gives false and a transparent frame.
	 */
	protected boolean isOpaque() {
		boolean opaque = uninstaller.getBooleanProperty("showFrame",true);
		opaque = opaque && (!uninstaller.getBooleanProperty("clickFreeUninstaller",false));
		return opaque;
	}

	/*
	 * The wizard panel hosts the GUI for the uninstaller
	 */
	private JPanel getWizard() {

		Uninstaller.log("creating wizard");

		JPanel top = new JPanel();
		top.setLayout(new BorderLayout());

		GridBagControl grid = new GridBagControl(top);

		GridBagConstraints gbc = grid.getConstraints();
		// Fill BOTH with weights of 1 lets the vertical box holding the bordered wizard take all
		// spare space in both directions.
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1;
		gbc.weighty = 1;

		Box vBox = Box.createVerticalBox();

		JPanel wizardPanel = new JPanel();
		wizardPanel.setLayout(new BorderLayout());
		Border border = BorderFactory.createLoweredBevelBorder();
		wizardPanel.setBorder(border);

		Uninstaller.log("Instantiating wizard");
		boolean  isNull = (uninstaller == null);
		Uninstaller.log("uninstaller defined: " + !isNull);
		// Assigns the uninstallWizard field as a side effect; layoutFrame, startWizard and the
		// close listener all rely on it.
		uninstallWizard = new UninstallWizard(uninstaller);
		Uninstaller.log("uninstaller wizard instantiated");
		uninstallWizard.buildWizard();
		Uninstaller.log("done building wizard");
		wizardPanel.add(uninstallWizard, BorderLayout.CENTER);
		vBox.add(wizardPanel);

		grid.add(gbc, vBox);

		Uninstaller.log("wizard created");

		return top;
	}

	private void setColors() {
		Color textColor = uninstaller.getTextColor();
		Color backgroundColor = uninstaller.getBackgroundColor();
		UiLayoutUtilities.setColors(jframe, textColor, backgroundColor);
		// Colors are applied first, and the frame is then made non-opaque only when isOpaque
		// returns false.
		if (!isOpaque()) {
			UiLayoutUtilities.setOpaque(jframe, false);
			Uninstaller.log("set uninstaller panel transparent");
		}
	}

	private void setLookAndFeel() {
		String lookAndFeelInterface = uninstaller.getProperty("lookAndFeelInterface");
		try {
			Uninstaller.log("look and feel: " + lookAndFeelInterface);
			// Failures here are logged and swallowed, so setup still reports success.
			LookAndFeel.set(lookAndFeelInterface, "Native");
		} catch (Exception e) {
			Uninstaller.logError(e);
		}
	}

	private void addPainters() {
		new GradientBackgroundPainter();
		new ProgressBarPainter();
	}
}
