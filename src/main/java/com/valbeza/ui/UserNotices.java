package com.valbeza.ui;

import com.valbeza.io.Log;
import com.valbeza.ui.awt.ErrorDialog;

import java.awt.Color;
import java.util.List;
import java.util.Vector;

/**
 * This class displays messages to the user, and gets confirmation.
 *
 * It provides easy access to swing dialog boxes.  To use any of
 * the dialog messages, just instantiate UserNotices, and then
 * call the methods you want.
 */
public class UserNotices {

    ///////////////////////////////////////////////////////////////////////////
    //
    // Fields

    private static final String InfoIcon = "info-valbeza.png";
    private static final String QuestionIcon = "question-valbeza.png";
    private static final String ErrorIcon = "error-valbeza.png";

    /**
     * Every setting change and every answer to a question is written to this log.
     */
    private static final Log log = new Log("notices");

    private static Color textColor = null;
    private static Color backgroundColor = null;
    private static boolean showIcons = true;

    /**
     * Holds the most recent yes/no dialog; it is shared by all instances and replaced on every
     * call to ask.
     */
    private static YesNoDialog dialog = null;

    ///////////////////////////////////////////////////////////////////////////
    //
    // Colors

    public static void setTextColor(Color textColor) {
        UserNotices.textColor = textColor;
        if (UserNotices.textColor != null) {
            log.write("text color: " + UserNotices.textColor.toString());
        }
    }

    public static void setBackgroundColor(Color backgroundColor) {
        UserNotices.backgroundColor = backgroundColor;
        if (UserNotices.backgroundColor != null) {
            log.write("background color: " + UserNotices.backgroundColor.toString());
        }
    }

    public static void setShowIcons(boolean showIcons) {
        UserNotices.showIcons = showIcons;
        log.write("show icons: " + UserNotices.showIcons);
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Ask yes or no questions

    /**
     * @return true if the user answers yes
     */
    public boolean ask(String title, String header, String yesLabel, String noLabel) {
        return ask(title, header, null, yesLabel, noLabel);
    }

    /**
     * @return true if the user answers yes
     */
    public boolean ask(String title, String header, List note, String yesLabel, String noLabel) {
        return ask(title, header, note, yesLabel, noLabel, yesLabel);
    }

    /**
     * @param title
     * @param header
     * @param note
     * @param yesLabel label for the yes option
     * @param noLabel label for the no option
     * @param defaultOption must be equal to yesLabel or no label to choose the default
     * @return true if the user answers yes
     */
    public boolean ask(String title, String header, List note, String yesLabel, String noLabel, String defaultOption) {
        return ask(title, header, note, yesLabel, noLabel, defaultOption, defaultOption);
    }

    /**
     * @param title
     * @param header
     * @param note
     * @param yesLabel label for the yes option
     * @param noLabel label for the no option
     * @param defaultOption must be equal to yesLabel or no label to choose the default
     * @param closeOption must be equal to yesLabel or noLabel to choose the yes or no option when the user clicks the close button
     * @return true if the user answers yes
     */
    public boolean ask(String title, String header, List note, String yesLabel, String noLabel, String defaultOption, String closeOption) {

        // Until the dialog is shown, the answer matches whichever option the close button maps to.
        // If setup throws, the default chosen below is returned instead.
        boolean answer = (closeOption.equals(yesLabel));

        try {
            dialog = new YesNoDialog();
            dialog.setTitle(title);
            dialog.setHeader(header);
            dialog.setNote(note);

            dialog.setIconName(QuestionIcon);
            dialog.setYesLabel(yesLabel);
            dialog.setNoLabel(noLabel);
            dialog.setCloseOption(closeOption.equals(yesLabel));
            dialog.setShowIcons(showIcons);

            // Any default other than the no label, including an unmatched string, makes yes the
            // default.
            if (defaultOption.equals(noLabel)) {
                dialog.setNoToDefault();
                answer = false;
                log.write("set no to default answer");
            }
            else {
                dialog.setYesToDefault();
                answer = true;
                log.write("set yes to default answer");
            }

            // Colors are applied only when both are set; a single color on its own is ignored.
            if (textColor != null && backgroundColor != null) {
                dialog.setColors(textColor, backgroundColor);
            }

            dialog.createPanel();
            dialog.setVisibleAndWait();

            answer = dialog.yes();
            log.write("yes answer: " + answer);
        }
        catch (Exception e) {
            log.write(e);
        }
        log.write((header == null ? "" : header.trim()) + " " + answer);
        return answer;
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // notes -- informational message, but no error occurred

    /**
     * Note something, without saying whether something good or bad happened
     * @param note
     */
    public void note(String note) {
        List list = new Vector();
        list.add(note);
        note(list, "OK");
    }

    /**
     * Note something, without saying whether something good or bad happened
     * @param note
     * @param okLabel
     */
    public void note(String note, String okLabel) {
        List list = new Vector();
        list.add(note);
        note(list, okLabel);
    }

    /**
     * Note something, without saying whether something good or bad happened
     * @param note
     * @param okLabel
     */
    public void note(List note, String okLabel) {
        note(null, note, okLabel);
    }

    /**
     * Note something, without saying whether something good or bad happened
     * @param title
     * @param note
     * @param okLabel
     */
    public void note(String title, List note, String okLabel) {
        // An empty string is passed as the title and the given title becomes the header, so the
        // parameters shift by one position here.
        note("", title, note, okLabel);
    }

    /**
     * Note something, without saying whether something good or bad happened
     * @param title
     * @param header
     * @param note
     * @param okLabel
     */
    public void note(String title, String header, List note, String okLabel) {
        note(title, header, note, okLabel, InfoIcon);
    }

    /**
     * Note something, without saying whether something good or bad happened
     * @param title
     * @param header
     * @param note
     * @param okLabel
     * @param iconName name of icon to show
     */
    public void note(String title, String header, List note, String okLabel, String iconName) {
        // A null icon name falls back to the info icon.
        showNote(title, header, note, okLabel, iconName != null ? iconName : InfoIcon);
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // note errors

    /**
     * Note an error
     * @param note
     */
    public void noteError(String note) {
        noteError(note, "OK");
    }

    /**
     * Note an error
     * @param note
     * @param okLabel label for the informational message button
     */
    public void noteError(String note, String okLabel) {
        noteError(null, note, okLabel);
    }

    /**
     * Note an error
     * @param title
     * @param note
     * @param okLabel label for the informational message button
     */
    public void noteError(String title, String note, String okLabel) {
        String header = null;
        List list = new Vector();
        list.add(note);
        noteError(title, header, list, okLabel);
    }

    /**
      * Note an error
      * @param note lines that explain the error
      */
    public void noteError(String title, String header, List note, String okLabel) {
        showNote(title, header, note, okLabel, ErrorIcon);
    }

    /**
      * Note an error that happened before Swing was running
      * @see ErrorDialog
      */
    public void awtNoteError(String note) {
        // Uses the AWT error dialog so it can run before Swing is available.
        ErrorDialog.show("Error", note);
    }

    /**
      * Note an unexpected error at startup that happens, for example, when required
      * classes are missing.
      * @see ErrorDialog
      */
    public void unexpectedStartupError() {
        awtNoteError("Unable to start application. It's possible that you are missing class files.");
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // private methods

    private void showNote(final String title, final String header, final List note, final String okOption, final String iconName) {
        // Builds and shows the dialog on the Swing thread and blocks the caller until that
        // runnable finishes.
        SwingRunner.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    NoteDialog dialog = new NoteDialog();
                    dialog.setTitle(title);
                    dialog.setHeader(header);
                    dialog.setNote(note);

                    dialog.setIconName(iconName);
                    dialog.setOkLabel(okOption);
                    dialog.setShowIcons(showIcons);

                    if (textColor != null && backgroundColor != null) {
                        dialog.setColors(textColor, backgroundColor);
                    }

                    dialog.createPanel();
                    dialog.setVisible(true);
                }
                catch (Exception e) {
                    log.write(e);
                }
            }
        });
    }

}
