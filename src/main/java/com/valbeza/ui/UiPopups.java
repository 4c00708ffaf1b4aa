/*
 * Static helpers that show modal dialogs for yes/no questions, notes and error messages, mostly
 * through JOptionPane. Overloads without a parent pass null, so the dialog uses a default frame.
 * Each question or note builds a fresh ButtonsIcons with the shared showIcons flag and asks it for
 * an icon by file name. The error notes show no custom icon. The startup error goes through
 * ErrorDialog instead of JOptionPane.
 */
package com.valbeza.ui;

import com.valbeza.runtime.OS;
import com.valbeza.ui.awt.ErrorDialog;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JOptionPane;

public class UiPopups {

  private final static String InfoIcon = "info-valbeza.png";
  private final static String QuestionIcon = "warning-valbeza.png";

  /**
   * Passed to every ButtonsIcons this class creates; nothing shown here changes it.
   */
  private static boolean showIcons = true;

  //===============================================================
  // Parent Not Specified (default to active frame?)
  //===============================================================
  public static boolean ask(Object message) {
    return ask(null, message);
  }

  public static boolean ask(Component parent, Object message) {
    String title = "Question";
    int option = JOptionPane.YES_NO_OPTION;
    int type = JOptionPane.QUESTION_MESSAGE;
    ButtonsIcons buttonIcons = new ButtonsIcons();
    buttonIcons.setShowIcons(showIcons);
    Icon icon = buttonIcons.getIcon(QuestionIcon);

    // Only the Yes button gives true; No or closing the dialog gives false.
    int response = JOptionPane.showConfirmDialog(parent, message, title, option, type, icon);
    return (response == JOptionPane.YES_OPTION);
  }

  //===============================================================
  // Parent Not Specified (default to active frame?)
  //===============================================================
  public static boolean ask(Object message, String title, String ok, String cancel) {
    return ask(null, message, title, ok, cancel);
  }

  public static boolean ask(Component parent, Object message, String title, String ok, String cancel) {
    // The ok label is also the default choice.
    return ask(parent, message, title, ok, cancel, ok);
  }

  public static boolean ask(Component parent, Object message, String title, String ok, String cancel, String defaultButton) {
    Object[] options = { ok, cancel };
    ButtonsIcons buttonIcons = new ButtonsIcons();
    buttonIcons.setShowIcons(showIcons);
    Icon icon = buttonIcons.getIcon(QuestionIcon);

    // With custom options, showOptionDialog returns the index of the chosen button, so picking ok
    // at index 0 equals YES_OPTION and gives true. Picking cancel gives 1, and closing the dialog
    // gives CLOSED_OPTION, so both give false.
    int response = JOptionPane.showOptionDialog(parent,
                                                          message,
                                                          title,
                                                          JOptionPane.YES_NO_OPTION,
                                                          JOptionPane.QUESTION_MESSAGE,
                                                          icon,
                                                          options,
                                                          defaultButton);
    return (response == JOptionPane.YES_OPTION);
  }

  /** Display an informational message.

The parentComponent determines the Frame in which the dialog
    is displayed; if null, or if the parentComponent
    has no Frame, a default Frame is used.

   */
  public static void note(Object mssg) {
    note(null, mssg);
  }

  public static void note(Component parent, Object mssg) {
    String title = "";
    ButtonsIcons buttonIcons = new ButtonsIcons();
    buttonIcons.setShowIcons(showIcons);
    Icon icon = buttonIcons.getIcon(InfoIcon);
    JOptionPane.showMessageDialog(parent, mssg, title, JOptionPane.INFORMATION_MESSAGE, icon);
  }

  public static void note(Object message, String ok) {
    note(null, message, ok);
  }

  public static void note(Component parent, Object message, String ok) {
    Object[] options = { ok };
    String title = "";
    ButtonsIcons buttonIcons = new ButtonsIcons();
    buttonIcons.setShowIcons(showIcons);
    Icon icon = buttonIcons.getIcon(InfoIcon);
    // The button-type argument has no effect once custom options are given, so only the single ok
    // button shows; the result is ignored.
    JOptionPane.showOptionDialog(parent,
                                 message,
                                 title,
                                 JOptionPane.YES_NO_OPTION,
                                 JOptionPane.PLAIN_MESSAGE,
                                 icon,
                                 options,
                                 ok);
  }

  //===================
  public static void noteError(Object message) {
    noteError(null, message);
  }

  public static void noteError(Component parent, Object message) {
    String title = "Error";
    int type = JOptionPane.ERROR_MESSAGE;
    // With no icon given, the look and feel's standard error icon is used.
    JOptionPane.showMessageDialog(parent, message, title, type);
  }

  //===================
  public static void noteError(Object message, String ok) {
    // The cast picks the parent overload; a bare null would match both the Component and the
    // String first-parameter versions and not compile.
    noteError((Component)null, message, ok);
  }

  public static void noteError(Component parent, Object message, String ok) {
    // A null title leaves the dialog's title bar empty.
    String title = null;
    int option = JOptionPane.YES_NO_OPTION;
    int type = JOptionPane.ERROR_MESSAGE;
    Icon icon = null;
    JOptionPane.showOptionDialog(parent,
                                 message,
                                 title,
                                 option,
                                 type,
                                 icon,
                                 new Object[] {ok},
                                 ok);
  }

  //===================
  public static void noteError(String title, Object message, String ok) {
    noteError(null, title, message, ok);
  }

  public static void noteError(Component parent, String title, Object message, String ok) {
    int option = JOptionPane.YES_NO_OPTION;
    int type = JOptionPane.ERROR_MESSAGE;
    Icon icon = null;
    // Shows one ok button with the error message type and no custom icon; the returned choice is
    // ignored.
    JOptionPane.showOptionDialog(parent,
                                 message,
                                 title,
                                 option,
                                 type,
                                 icon,
                                 new Object[] {ok},
                                 ok);
  }

  public static void awtNoteError(String mssg) {
    ErrorDialog.show("Error", mssg);
  }

  public static void unexpectedStartupError() {
    String mssg = "Unable to start application. It's possible that you are missing class files.";
    String xWindowsHint = "\nAlso, be sure to start app from X-Windows environment.";
    // The hint is added only when the system is neither Windows nor Mac.
    if (!OS.isWindows() && !OS.isMac()) {
      mssg += xWindowsHint;
    }
    awtNoteError(mssg);
  }

} // end class UiPopups
