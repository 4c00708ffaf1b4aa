package com.valbeza.ui;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 *
 * NoteDialog is a generic, simple dialog containing some text and an OK
 * button to dismiss it.
 *
 */
public class NoteDialog extends PopupDialog
{
    // Standard info icon  for dialogs
    //
    public static final String InfoIcon = "info-valbeza.png";
    /**
     * Icon file names for setIconName. ButtonsIcons.getIcon turns them into images when the panel
     * is built.
     */
    public static final String ErrorIcon = "error-valbeza.png";

    // Custom button labels and icons
    //
    private String okLabel = "OK";
    /**
     * okLabel and okIcon are read only when createPanel builds the buttons, so their setters must
     * be called before it.
     */
    private String okIcon = null;

    // Buttons
    //
    private JButton okButton = null;

    public NoteDialog( Frame owner )
    {
	super( owner );
    }

    public NoteDialog( Dialog owner )
    {
	super( owner );
    }

    public NoteDialog()
    {
	super();
    }

    /** Sets the label string for the 'OK' button. */
    public void setOkLabel( String label )
    {
	this.okLabel = label;
    }

    /** Sets the icon for the OK button. */
    public void setOkIcon( String icon )
    {
	this.okIcon = icon;
    }

    /** Sets up the panel that makes up the dialog's contents. */
    public void createPanel()
    {
	// Construct the complete panel from its components
	//
	JPanel mainPanel = getPanel( getButtonsPanel() );
	// This must follow getButtonsPanel, which assigns okButton. Before that call okButton is null.
	createButtonListeners();

	// Lay everything out in the content pane
        //
	getContentPane().add( mainPanel );
	UiLayoutUtilities.setColors( this, foregroundColor, backgroundColor );
	pack();
	// Set after the button exists, so pressing Enter triggers OK. Focus also starts on it.
	getRootPane().setDefaultButton( okButton );
	UiLayoutUtilities.setFocus( okButton );
	UiLayoutUtilities.centerComponent( this );
    }

    /** Returns the panel with the buttons. */
    private JPanel getButtonsPanel()
    {
	// Create the buttons
	//
	ButtonsIcons icons = new ButtonsIcons();
	icons.setShowIcons( showIcons );
	JPanel panel = icons.getOkPanel( okLabel, null );
	okButton = icons.getOkButton();
	okButton.setName( "OkButton" );
	// A null okIcon keeps whatever icon ButtonsIcons gave the OK button.
	if ( okIcon != null )
	{
	    okButton.setIcon( icons.getIcon( okIcon ) );
	}

	return panel;
    }

    /** Tells the dialog which listeners to use for what buttons. */
    private void createButtonListeners()
    {
	// When these buttons get pushed, they send events to the ButtonListener
	// class, defined below.
	//
	ButtonListener buttonListener = new ButtonListener();

	okButton.addActionListener( buttonListener );
    }


    /** Listens to the dialog's buttons and closes the dialog
     * when the OK button is pushed.
     */
    private class ButtonListener implements ActionListener
    {
	public void actionPerformed( ActionEvent evt )
	{
	    // Close the dialog when the OK button is pushed.
	    //
	    if ( evt.getSource() == okButton )
	    {
		exit();
	    }
	}
    }

}
