/*
 * Builds a two-button yes/no dialog on top of PopupDialog and records which answer the user gave.
 * Callers set the labels, the default button and the close behaviour first, then call createPanel.
 * createPanel builds the buttons, wires the listeners and picks the default button, reading the
 * labels and defaultYes only at that moment. A click on either button or on the window's close box
 * sets answerYes and calls exit(). Afterwards yes() and no() report that answer.
 */
package com.valbeza.ui;

import com.valbeza.runtime.OS;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JPanel;

class YesNoDialog extends PopupDialog {

    protected JButton yesButton, noButton;

    private boolean defaultYes = true;

    /**
     * Starts true, so yes() returns true if it is read before any button or close event.
     */
    private boolean answerYes = true;

    /**
     * YesNoWindow copies this into answerYes when the close box is pressed, so
     * setCloseOption(false) makes closing count as no.
     */
    private boolean defaultClose = true;  // close == yes

    private String yesLabel = "Yes";
    private String noLabel = "No";

    public YesNoDialog(Frame frame) {
        super(frame);
    }

    public YesNoDialog(Dialog dialog) {
        super(dialog);
    }

    public YesNoDialog() {
    }

    public void setYesLabel(String label) {
        yesLabel = label;
        log.write("yes label: "+yesLabel);
    }

    public void setNoLabel(String label) {
        noLabel = label;
        log.write("no label: "+noLabel);
    }

    public void setYesToDefault() {
        defaultYes = true;
        log.write("default is yes");
    }

    public void setNoToDefault() {
        defaultYes = false;
        log.write("default is no");
    }

    public boolean yes() {
        log.write("answer yes: "+answerYes);
        return answerYes;
    }

    public boolean no() {
        log.write("answer no: "+!answerYes);
        return !answerYes;
    }

    public void setCloseOption(boolean b) {
        defaultClose = b;
        log.write("default close action: "+defaultClose);
    }

    public void createPanel() {

        JPanel buttonsPanel = getButtonsPanel();

        JPanel panel = getPanel(buttonsPanel);

        // Must come after getButtonsPanel, because addActionListener uses yesButton and noButton,
        // which are null until that method assigns them.
        createListeners();

        getContentPane().add(panel);

        pack();

        UiLayoutUtilities.setColors(getContentPane(), foregroundColor, backgroundColor);

        // Enter triggers the root pane's default button, so setYesToDefault and setNoToDefault
        // decide which answer Enter gives.
        if(defaultYes) {
            getRootPane().setDefaultButton(yesButton);
            UiLayoutUtilities.setFocus(yesButton);
        }
        else {
            getRootPane().setDefaultButton(noButton);
            UiLayoutUtilities.setFocus(noButton);
        }
        UiLayoutUtilities.centerComponent(this);
    }

    private JPanel getButtonsPanel() {

        ButtonsIcons buttonIcons = new ButtonsIcons();
        buttonIcons.setShowIcons(showIcons);

        // The yes and no labels fill the ok and cancel slots of a shared ok/cancel panel.
        JPanel buttonPanel = buttonIcons.getOkCancelPanel(yesLabel, null, noLabel, null);

        yesButton = buttonIcons.getOkButton();
        yesButton.setName("OkButton");

        noButton = buttonIcons.getCancelButton();
        noButton.setName("CancelButton");

        return buttonPanel;
    }

    private JButton getFirstButton() {
        JButton b = yesButton;
        if(OS.isMacOsX()) {
            b = noButton;
        }
        return b;
    }

    private JButton getSecondButton() {
        JButton b = noButton;
        if(OS.isMacOsX()) {
            b = yesButton;
        }
        return b;
    }


    private void createListeners() {
        addActionListener(new ButtonListener());
        addWindowListener(new YesNoWindow());
    }

    /**
     * Calling this before createPanel throws NullPointerException, since both buttons are still
     * null. Listeners added after createPanel also receive every click.
     */
    public void addActionListener(ActionListener listener) {
        yesButton.addActionListener(listener);
        noButton.addActionListener(listener);
    }

    private class ButtonListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent event) {

            Object source = event.getSource();

            // Matches the source by identity, so events from any other source leave answerYes
            // unchanged.
            if(source==yesButton) {
                log.write("yes clicked");
                answerYes = true;
                exit();
            }
            else if(source==noButton) {
                log.write("no clicked");
                answerYes = false;
                exit();
            }
        }
    }

    private class YesNoWindow extends WindowAdapter {

        @Override
        public void windowClosing(WindowEvent event) {

            Object source = event.getSource();

            // Reacts only to closing events raised by this dialog itself.
            if(source==YesNoDialog.this) {
                log.write("close box pressed");
                answerYes = defaultClose;
                exit();
            }
        }

    }

}
