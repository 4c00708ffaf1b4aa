/*
 * Shows one or more message lines, one label each, in a modal AWT dialog with an Ok button. Each
 * constructor gives the dialog a new, otherwise unused Frame as its owner. The static show methods
 * build a dialog and call show(), which blocks the caller until the dialog is hidden. The
 * components and listeners are built in addNotify, when the native peer is created, so the
 * constructor must set message before then. Ok and the close box both end in done().
 */
package com.valbeza.ui.awt;

import com.valbeza.ui.Fonts;

import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class ErrorDialog extends Dialog {
    static final boolean debugging = false;

    static final String DefaultTitle = "Error";

    Label errorLabel;
    TextArea textArea;
    Panel buttonPanel;
    Button okButton;

    String title;
    String message[];

    /**
     * The Ok button and the close box share one exit path, so both close the dialog in the same
     * way.
     */
    void okButton_Clicked(ActionEvent event) {
        done();
    }

    void ErrorDialog_WindowClosing(WindowEvent event) {
        done();
    }

    void done() {
        // Hiding the modal dialog lets the blocked show() call return.
        hide();
        // Disposing the owner frame disposes this dialog too, so the program can end. It is queued,
        // because show() holds this dialog's lock until the caller wakes up.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                getOwner().dispose();
            }
        });
        debug("done");
    }

    public ErrorDialog(String msg) {
        this(DefaultTitle, msg);
    }

    public ErrorDialog(String title, String msg) {

        // A fresh Frame per dialog supplies an owner without the caller passing one, and done()
        // later disposes that frame.
        super(new Frame(), true);  //Modal dialog

        this.title = title;
        message = new String[1];
        message[0] = msg;
    }

    public ErrorDialog(String title, String msg[]) {

        super(new Frame(), true);  //Modal dialog

        this.title = title;
        // The lines are copied into a new array, so later changes to the caller's array do not
        // change what is shown. A null msg throws NullPointerException here.
        message = new String[msg.length];
        System.arraycopy(msg, 0, message, 0, msg.length);
    }

    @Override
    public synchronized void show() {
        debug("called show ()");
        super.show();
        debug("exited show ()");
    }

    @Override
    public void addNotify() {
        GridLayout gridLayout;

        super.addNotify();

        debug("message length is "+message.length);
        // One grid row per message plus one row for the button panel, with 5-pixel gaps. Two
        // lines, for example, give 3 rows.
        gridLayout = new GridLayout(message.length + 1, 1, 5, 5);
        setLayout(gridLayout);
        // The size is fixed at 430 by 270 plus the insets, however many lines there are.
        resize(insets().left + insets().right + 430, insets().top + insets().bottom + 270);
        setBackground(new Color(0xC0C0C0));

        for (int i = 0; i < message.length; i++) {
            Label label = new Label(message[i], Label.CENTER);
            label.setFont(Fonts.Bold);
            add(label);
        }

        buttonPanel = new Panel();
        // With no layout manager, the reshape calls below set absolute pixel positions. The Ok
        // button sits at x 197, 60 wide, inside the 430-wide panel.
        buttonPanel.setLayout(null);
        buttonPanel.reshape(insets().left + 0, insets().top + 0, 430, 86);
        add(buttonPanel);
        okButton = new Button("Ok");
        okButton.reshape(197, 25, 60, 40);
        buttonPanel.add(okButton);

        setTitle(title);

        Window window = new Window();
        addWindowListener(window);

        Action action = new Action();
        okButton.addActionListener(action);
    }

    public static void show(String title, String msg) {
        String[] messages = new String[1];
        messages[0] = msg;
        ErrorDialog.show(title, messages);
    }

    public static void show(String title, String msg[]) {
        ErrorDialog dialog = new ErrorDialog(title, msg);
        dialog.show();
    }

    /**
     * Demo entry point that shows a two-line message.
     */
    public static void main(String args[]) {
        String s[] = new String[2];
        s[0] = "test";
        s[1] = "line 2";
        ErrorDialog.show("Error test", s);
    }

    static void debug(String s) {
        if(debugging) System.out.println(s);
    }

    class Action implements ActionListener{

        @Override
        public void actionPerformed(ActionEvent event) {

            Object source = event.getSource();

            if (source == okButton)
                okButton_Clicked(event);
        }
    }

    class Window extends WindowAdapter {

        @Override
        public void windowClosing(WindowEvent event) {

            Object source = event.getSource();

            if (source == ErrorDialog.this)
                ErrorDialog_WindowClosing(event);
        }
    }
}
