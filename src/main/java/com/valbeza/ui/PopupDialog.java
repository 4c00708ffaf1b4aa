package com.valbeza.ui;

import com.valbeza.io.Log;
import com.valbeza.runtime.ThreadManager;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.util.Iterator;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 *
 * PopupDialog provides a default implementation of a simple modal dialog.
 *
 */
abstract class PopupDialog extends JDialog
{
    // The title is displayed as the title bar at the top of the dialog.
    // The header is displayed in bold font, just above the note.
    private String title = null;
    private String header = null;
    
    // The note is the text displayed as the primary contents of the dialog.
    // If you need to break the note into paragraphs, send separate strings
    // as a list.
    private List note = null;

    // The icon name is the file name of the image icon placed to the left
    // of the text contents of the dialog.
    private String iconName = null;

    // Log for the popup dialogs.
    //
    protected static final Log log = new Log( "popup.log" );

    // Custom colors
    //
    protected Color foregroundColor = Color.black;
    /**
     * Default colors. Labels copy these when the panel is built, so setColors must run before
     * then.
     */
    protected Color backgroundColor = new Color( 238, 238, 238 );  // light gray

    // Whether icons are shown in the dialog and on its buttons
    //
    protected boolean showIcons = true;

    /** Used to block the calling thread until the dialog completes. */
    private boolean done = false;

    public PopupDialog( Frame owner )
    {
        // true makes the dialog modal, as setModal does in the constructor without an owner.
        super( owner, true );
        setDefaultCloseOperation( DISPOSE_ON_CLOSE );
    }

    public PopupDialog( Dialog owner )
    {
        super( owner, true );
        setDefaultCloseOperation( DISPOSE_ON_CLOSE );
    }

    public PopupDialog()
    {
        setModal( true );
        setDefaultCloseOperation( DISPOSE_ON_CLOSE );
    }

    /**
     * Blocks the caller until exit() runs, or the close box disposes the dialog. It shows the modal
     * dialog on the event dispatch thread, then polls every 100 ms.
     */
    public void setVisibleAndWait()
    {
        // Show the dialog on the event dispatch thread and wait for that.
        //
        SwingRunner.invokeAndWait( new Runnable() { public void run() { setVisible( true ); } } );

        // Wait for the dialog to actually get dismissed.
        //
        while ( !getDone() && isDisplayable() )
        {
            ThreadManager.sleep( 100 );
        }
    }

    public boolean getDone()
    {
        return this.done;
    }

    /** Sets the text color and background color for all components of the dialog. */
    public void setColors( Color textColor, Color backgroundColor )
    {
        // Both colors must be non-null. Otherwise nothing changes and nothing is logged.
        if ( textColor != null && backgroundColor != null )
        {
            // Set the custom colors
            //
            this.foregroundColor = textColor;
            this.backgroundColor = backgroundColor;

            // Write out the colors, in case something goes wrong
            //
            log.write( "text color: " + this.foregroundColor.toString() );
            log.write( "background color: " + this.backgroundColor.toString() );
        }
    }

    /** Turns on and off the icons (buttons and dialog info icon) for the popup dialog. */
    public void setShowIcons( boolean value )
    {
        this.showIcons = value;

        // Write out the setting, in case something goes wrong
        //
        log.write( "show icons: " + this.showIcons );
    }

    /** Sets the text that appears in the dialog's title bar. */
    public void setTitle( String title )
    {
	// Only stores the title. getPanel applies it to the window, so call this before the panel is
	// built.
	this.title = title;
    }

    /** Sets the normal or short header which appears first in the dialog
     * in bold font. */
    public void setHeader( String header )
    {
        this.header = header;
    }

    /** Sets the note text, the main content of the dialog. The note is
     * a list of strings, each shown as a separate paragraph.*/
    public void setNote( List note )
    {
        // Each element is cast to String when the panel is built, so every entry must be a String
        // or null.
        this.note = note;
    }

    /** Sets the icon that appears at the left of the dialog's text. */
    public void setIconName( String iconName )
    {
        this.iconName = iconName;
    }

    /** Returns the base panel for popup dialogs, with the icon, the text and
     * the given panel below them.  Pass in a null if no panel is needed
     * below the text.
     */
    protected JPanel getPanel( JPanel buttonsPanel )
    {
        // The top-level panel
        //
        JPanel topPanel = new JPanel();
        topPanel.setBorder( UiLayoutUtilities.getMarginBorder( 15 ) );

        // The icon, if any, is displayed to the left of the text panel.
        //
        GridBagControl topControl = new GridBagControl( topPanel );

        // Add the icon, if one is being used.  It goes to the left of the
        // text content panel.
        //
        if ( showIcons && iconName != null && iconName.length() > 0 )
        {
            // Turn the icon name into an image
            //
            ButtonsIcons buttonsIcons = new ButtonsIcons();
            buttonsIcons.setShowIcons( showIcons );
            // An icon is shown only when showIcons is on and iconName is non-empty.
            JLabel icon = new JLabel( buttonsIcons.getIcon( iconName ) );

            // Lay out the icon
            //
            topControl.add( GridBagControl.getLabelConstraints(), icon );
            // Three spaces act as a fixed gap between the icon and the text.
            topControl.add( new JLabel( "   " ) );
        }

        // Add the main text contents of the dialog.
        //
        topControl.endRow( getTextPanel() );

        // Add any buttons passed in by the calling class.
        //
        if ( buttonsPanel != null )
        {
            // Add a gap between the text and the buttons then lay out the
            // buttons.
            //
            topControl.addBlankRow();
            topControl.addCentered( buttonsPanel );
        }

        // Add a title to the top bar of the dialog, if one is specified
        //
        if ( title != null && title.length() > 0 )
        {
            // Calls super because this class's own setTitle only stores the value.
            super.setTitle( title );
        }

        return topPanel;
    }

    /** Shared method to exit the dialog. */
    protected void exit()
    {
        log.write( "starting to exit" );

        log.write( "setting dialog invisible" );
	setVisible( false );

        log.write( "disposing of resources");
        dispose();

        log.write( "finished exiting");

        // Set last, so a caller in setVisibleAndWait resumes only after the window is hidden and
        // disposed.
        done = true;
    }

    /** Prepares the text panel of the dialog, with the optional header
     * and the paragraphs of the note.
     */
    private JPanel getTextPanel()
    {
	JPanel messageDialogPanel = new JPanel();
        GridBagControl gc = new GridBagControl( messageDialogPanel );

        // Add a big bold header, if one is defined
        //
	if ( header != null && header.length() > 0 )
	{
	    gc.endRow( GridBagControl.getTextConstraints(), getHeaderPane() );
	}

        // Add the notes/dialog, if any
        //
        if ( note != null && note.size() > 0 )
        {
            // A blank label goes before every entry, even a null or empty one. Such entries still
            // add a blank row, just no text.
            for ( Iterator i = note.iterator(); i.hasNext(); )
            {
                
                // Add space between paragraphs of the note.
                //
                gc.endRow( new JLabel( " " ) );
                
                // Add each paragraph.
                //
                String s = (String)i.next();
                if ( s != null && s.length() > 0 )
                {
                    JWordWrapLabel textLabel = new JWordWrapLabel( s );
                    textLabel.setForeground( this.foregroundColor );
                    textLabel.setBackground( this.backgroundColor );
                    gc.endRow( GridBagControl.getTextConstraints(), textLabel );
                }
            }
        }

	return messageDialogPanel;
    }

    /** Returns a component with the dialog header text. This is shown in
     * a big font to distinguish the header from the dialog text contents. */
    private JScrollPane getHeaderPane()
    {
	// JWordWrapLabel is returned as a JScrollPane here, so it must be one.
	JWordWrapLabel label = new JWordWrapLabel( this.header, Fonts.Big );
        label.setForeground( this.foregroundColor );
        label.setBackground( this.backgroundColor );
        return label;
    }

}
