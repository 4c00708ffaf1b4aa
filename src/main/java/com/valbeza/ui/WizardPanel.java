package com.valbeza.ui;

import com.valbeza.io.Log;
import com.valbeza.runtime.JRE;
import com.valbeza.runtime.OS;
import com.valbeza.util.MessageListener;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Base class for panels used in Wizard
 *
 * @see Wizard
 * @see UiPopups
 */
public class WizardPanel extends JPanel implements MessageListener {

    ///////////////////////////////////////////////////////////////////////////
    // fields

    // compared by identity, so each constant is its own instance
    public static final Integer NoDefault = new Integer(0);
    /**
     * Callers must pass these exact constants; an equal Integer from elsewhere fails the identity
     * checks and is treated as no default.
     */
    public static final Integer PreviousButton = new Integer(1);
    public static final Integer NextButton = new Integer(2);
    public static final Integer CancelButton = new Integer(3);

    private static final Log log = new Log("wizardpanel");

    private PropertyList properties = null;
    private Wizard wizard = null;
    private boolean enabled = true;
    private Integer defaultWizardButton = NoDefault;

    private boolean nextButtonEnabled = true;
    private boolean previousButtonEnabled = true;
    private boolean cancelButtonEnabled = true;

    ///////////////////////////////////////////////////////////////////////////
    // constructor

    public WizardPanel(PropertyList properties) {
        this();
        this.properties = properties;
    }

    /**
     * The log argument is ignored; the class keeps its own static log.
     */
    public WizardPanel(PropertyList properties, Log log) {
        this(properties);
    }

    public WizardPanel(JPanel panel, PropertyList properties) {
        this(properties);
        setLayout(new BorderLayout());
        add(panel);
    }

    public WizardPanel(JPanel panel, PropertyList properties, Log log) {
        this(panel, properties);
    }

    public WizardPanel() {
        // Only the no-argument constructor runs this; the others chain to it and then set their
        // own fields.
        enabled = true;
    }

    ///////////////////////////////////////////////////////////////////////////
    // active

    /**
     * The prepareToEnter method is called before entering the panel.
     * You can use this method to configure the panel.
     * @see enter
     */
    public synchronized void prepareToEnter() {
        // does nothing, subclass should override as needed
    }

    /**
     * Called when entering the panel; activates it via setActive.
     */
    public synchronized void enter() {
        setActive(true);
    }

    /**
     * Called when leaving the panel; deactivates it via setActive.
     */
    public synchronized void leave() {
        setActive(false);
    }

    /**
     * Start or stop any timers, etc as needed.
     * @param active
     */
    public synchronized void setActive(boolean active) {
        // default setActive is a no-op -- subclasses can configure themselves
    }

    ///////////////////////////////////////////////////////////////////////////
    // misc

    public void setPropertyList(PropertyList properties) {
        this.properties = properties;
    }

    /**
     * Only records the flag for isEnabled and does not change the Swing component's enabled state.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setEnabledNamedPanel(String panelName, boolean enabled) {
        wizard.setEnabledNamedPanel(panelName, enabled);
    }

    public void setWizard(Wizard wizard) {
        this.wizard = wizard;
        // Registers this panel to receive the wizard's messages through gotMessage.
        this.wizard.addListener(this);
    }

    public PropertyList getPropertyList() {
        return properties;
    }

    public JButton wizardGetDefaultButton() {
        JButton defaultButton = null;
        if (PreviousButton == defaultWizardButton) {
            defaultButton = wizard.getPreviousButton();
        }
        else if (NextButton == defaultWizardButton) {
            defaultButton = wizard.getNextButton();
        }
        else if (CancelButton == defaultWizardButton) {
            defaultButton = wizard.getCancelButton();
        }
        return defaultButton;
    }

    public Integer getDefaultButton() {
        return defaultWizardButton;
    }

    public void setDefaultButton(Integer defaultWizardButton) {
        // Any value that is not one of the three button constants, including null, is stored as
        // NoDefault.
        if (defaultWizardButton == PreviousButton || defaultWizardButton == NextButton || defaultWizardButton == CancelButton) {
            this.defaultWizardButton = defaultWizardButton;
        }
        else {
            this.defaultWizardButton = NoDefault;
        }
        // Button state is pushed to the wizard only while this panel is current; otherwise it is
        // just stored.
        updateWizardButtons();
    }

    ///////////////////////////////////////////////////////////////////////////
    // panel button names

    public boolean getPreviousButtonExists() {
        return true;
    }

    public boolean getNextButtonExists() {
        return true;
    }

    public String getPreviousButtonLabel() {
        return null;
    }

    public String getNextButtonLabel() {
        return null;
    }

    public String getCancelButtonLabel() {
        return null;
    }

    public String getPreviousButtonIconName() {
        return null;
    }

    public String getNextButtonIconName() {
        return null;
    }

    public String getCancelButtonIconName() {
        return null;
    }

    public String getDefaultPreviousButtonIconName() {
        return wizard.getDefaultPreviousButtonIconName();
    }

    public String getDefaultNextButtonIconName() {
        return wizard.getDefaultNextButtonIconName();
    }

    public String getDefaultCancelButtonIconName() {
        return wizard.getDefaultCancelButtonIconName();
    }

    public String getDefaultFinishedButtonIconName() {
        return wizard.getDefaultFinishedButtonIconName();
    }

    public void setDefaultFinishedButtonIconName(String iconName) {
        wizard.setDefaultFinishedButtonIconName(iconName);
    }

    public String getDefaultInstallButtonIconName() {
        return wizard.getDefaultInstallButtonIconName();
    }

    ///////////////////////////////////////////////////////////////////////////
    // messages

    public boolean isOk() {
        return true;
    }

    /**
     * Panels are identified by class name, so two instances of one class compare as the same panel
     * in isCurrentPanel.
     */
    public String getName() {
        return this.getClass().getName();
    }

    public String getTitle() {
        return null;
    }

    public final JButton getNextButton() {
        return wizard.getNextButton();
    }

    public final JButton getPreviousButton() {
        return wizard.getPreviousButton();
    }

    public final JButton getCancelButton() {
        return wizard.getCancelButton();
    }

    public boolean isNextButtonEnabled() {
        return nextButtonEnabled;
    }

    public void setNextButtonEnabled(boolean nextButtonEnabled) {
        this.nextButtonEnabled = nextButtonEnabled;
        updateWizardButtons();
    }

    public boolean isPreviousButtonEnabled() {
        return previousButtonEnabled;
    }

    public void setPreviousButtonEnabled(boolean previousButtonEnabled) {
        this.previousButtonEnabled = previousButtonEnabled;
        updateWizardButtons();
    }

    public boolean isCancelButtonEnabled() {
        return cancelButtonEnabled;
    }

    public void setCancelButtonEnabled(boolean cancelButtonEnabled) {
        this.cancelButtonEnabled = cancelButtonEnabled;
        updateWizardButtons();
    }

    /**
     * Requires a wizard whose current panel is set; otherwise the lookup throws
     * NullPointerException.
     */
    public final boolean isCurrentPanel() {
        boolean haveCurrentPanel = false;
        String name = wizard.getCurrentPanel().getName();
        if (name != null && name.equals(this.getName())) {
            haveCurrentPanel = true;
        }
        return haveCurrentPanel;
    }

    public final int getMostRecentPanelIndex() {
        return wizard.getMostRecentPanelIndex();
    }

    public final String getMostRecentPanelName() {
        return wizard.getMostRecentPanelName();
    }

    public final int getPanelIndex() {
        return wizard.getPanelIndex();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean is32bitJRE() {
        return JRE.is32Bit();
    }

    public boolean is64bitJRE() {
        return JRE.is64Bit();
    }

    public boolean isWindows() {
        return OS.isWindows();
    }

    public boolean isWindows7() {
        return OS.isWindows7();
    }

    public boolean isWindows8() {
        return OS.isWindows8();
    }

    public boolean isWindows10() {
        return OS.isWindows10();
    }

    public boolean isWindowsVista() {
        return OS.isWindowsVista();
    }

    public boolean isWindows2000() {
        return OS.isWindows2000();
    }

    public boolean isWindowsServer2003() {
        return OS.isWindowsServer2003();
    }

    public boolean isWindowsServer2008() {
        return OS.isWindowsServer2008();
    }

    public boolean isWindowsNT() {
        return OS.isWindowsNT();
    }

    public boolean isWindows98() {
        return OS.isWindows98();
    }

    public boolean isWindows95() {
        return OS.isWindows95();
    }

    public boolean isWindowsXP() {
        return OS.isWindowsXP();
    }

    public boolean isUnix() {
        return OS.isUnix();
    }

    public boolean isLinux() {
        return OS.isLinux();
    }

    public boolean isAix() {
        return OS.isAix();
    }

    public boolean isHpUnix() {
        return OS.isHpUnix();
    }

    public boolean isSolaris() {
        return OS.isSolaris();
    }

    public boolean isMac() {
        return OS.isMac();
    }

    public boolean isMacOsX() {
        return OS.isMacOsX();
    }

    public boolean isOs2() {
        return OS.isOs2();
    }

    public boolean isNetware() {
        return OS.isNetware();
    }

    public boolean isMpeUnix() {
        return OS.isMpeUnix();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Actions

    public void reset() {
        // Panels can do any needed cleanup
    }

    public void userCanceled() {
        // Panels can do any needed cleanup, such as disposing of a GUI
    }

    public void cancel() {
        wizard.cancel();
    }

    /**
     * Make the wizard quit.
     */
    public void abort() {
        wizard.abort();
    }

    /**
     * Navigation is only honoured when requested by the current panel; any other caller gets a log
     * entry with a stack trace and nothing moves.
     */
    public void showPanel(int panelIndex) {
        if (isCurrentPanel()) {
            wizard.showPanel(panelIndex);
        }
        else {
            log.write(getName() + " called showPanel, but the current panel is " + wizard.getCurrentPanel().getName());
            log.write(new Throwable());
        }
    }

    /**
     * @see Wizard#showPanel(String)
     */
    public void showPanel(String panelName) {
        if (isCurrentPanel()) {
            wizard.showPanel(panelName);
        }
        else {
            log.write(getName() + " called showPanel, but the current panel is " + wizard.getCurrentPanel().getName());
            log.write(new Throwable());
        }
    }

    /**
     * Show the last active panel in the wizard, or the next panel if there
     * was no last active panel.
     * @see Wizard#getLastActivePanel
     */
    public void showLastActivePanel() {
        int activePanelIndex = wizard.getLastActivePanel();
        // An index of 0 or below counts as having no last active panel, so the wizard moves
        // forward instead.
        if (activePanelIndex > 0) {
            log.write("moving to last panel: " + activePanelIndex);
            showPanel(activePanelIndex);
        }
        else {
            // showNextPanel itself does nothing unless this is the current panel.
            showNextPanel();
            log.write(getName() + " called showLastActivePanel, but there are no active panels");
        }
    }

    /**
     * Reset the named panel in the wizard.
     *
     * @param panelName name of the panel to reset
     * @return the wizard's result
     */
    public boolean resetPanel(String panelName) {
        return wizard.resetPanel(panelName);
    }

    /**
     * If the current panel is this panel, move to the previous panel.
     * @see Wizard#showPrevious
     */
    public void showPreviousPanel() {
        if (isCurrentPanel()) {
            wizard.showPrevious();
        }
        else {
            log.write(getName() + " called showPreviousPanel, but the current panel is " + wizard.getCurrentPanel().getName());
            log.write(new Throwable());
        }
    }

    /**
     * If the current panel is this panel, move to the next panel.
     * @see Wizard#showNext
     */
    public void showNextPanel() {
        if (isCurrentPanel()) {
            wizard.showNext();
        }
        else {
            log.write(getName() + " called showNextPanel, but the current panel is " + wizard.getCurrentPanel().getName());
            log.write(new Throwable());
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // dialog boxes

    /**
     * Ask the user a question using UiPopups.
     */
    public boolean ask(String message) {
        return UiPopups.ask(message);
    }

    /**
     * Ask the user a question using UiPopups.
     */
    public boolean ask(String message, String header, String yesLabel, String noLabel) {
        return UiPopups.ask(message, header, yesLabel, noLabel);
    }

    /**
     * Show a note to the user using UiPopups.
     */
    public void note(String message) {
        UiPopups.note(message);
    }

    /**
     * Show a note to the user using UiPopups.
     */
    public void note(String message, String option) {
        UiPopups.note(message, option);
    }

    /**
     * Show a message dialog over the wizard.
     */
    public void note(String[] message) {
        // Each string in the array is shown as a separate line of the message.
        JOptionPane.showMessageDialog(wizard, message);
    }

    ///////////////////////////////////////////////////////////////////////////
    // MessageListener interface

    public void gotMessage(Object obj, Object message) {
        // Wizard panels can react any way they want from here
    }

    // Private methods

    private void updateWizardButtons() {
        // Keeps a panel that is not showing from changing the shared wizard buttons. Before
        // setWizard, or before the wizard holds any panel, the state is only stored.
        if (wizard != null && !wizard.getPanels().isEmpty() && isCurrentPanel()) {
            wizard.updateButtons();
        }
    }

}
