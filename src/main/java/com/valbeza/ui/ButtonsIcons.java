/*
 * Builds Swing panels of Ok, Ok/Cancel or Ok/Cancel/Help buttons and the icon-and-text buttons
 * inside them. Each panel method first sets totalButtons and the button fields it needs, then asks
 * getFirstButton, getSecondButton and getThirdButton for the order, which on Mac OS X puts Ok
 * last. getIcon looks in a per-instance cache, then the classpath, then LangUtilities, then the
 * file system, and caches the first image with positive size. Static helpers give buttons a common
 * fixed size. Each panel call overwrites the button fields it builds, so the getters return
 * buttons from the latest call that set them.
 */
package com.valbeza.ui;

import com.valbeza.io.Log;
import com.valbeza.lang.LangUtilities;
import com.valbeza.runtime.OS;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public final class ButtonsIcons {

    public final static String AdvancedIconName = "advanced-valbeza.png";
   public final static String AddIconName = "add-valbeza.png";
   public final static String EditIconName = "edit-valbeza.png";
   public final static String DeleteIconName = "del-valbeza.png";
   public final static String UpIconName = "up-valbeza.png";
   public final static String DownIconName = "down-valbeza.png";
   public final static String ResetIconName = "reset-valbeza.png";
   public    final static String BrowseIconName = "browse-valbeza.png";
   public    final static String ViewIconName = "browse-valbeza.png";

    public final static String WarningIconName = "warning-valbeza.png";
   public final static String YesButtonName = "yes-valbeza.png";
   public final static String NoButtonName = "no-valbeza.png";

   public final static String ExitIconName = "exit-valbeza.png";
   public final static String OkIconName = "ok-valbeza.png";
   public final static String CancelIconName = "cancel-valbeza.png";
   public final static String HelpIconName = "help-valbeza.png";


   public final static String ManualIconName = "manual-jexpress.png";
   public final static String ExitLargeIconName = "exit-jexpress.png";
   public final static String PreviousIconName = "back-jexpress.png";
   public final static String NextIconName = "forward-jexpress.png";
   public final static String InstallIconName = "install-jexpress.png";
   public final static String FinishedIconName = "ok-jexpress.png";
   public final static String QuitIconName = "cancel-jexpress.png";
   public final static String ManualHelpIconName = "help2-valbeza.png";


   public final static String OkButtonName = "OkButton";
   public final static String CancelButtonName = "CancelButton";
   public final static String HelpButtonName = "HelpButton";

   private final static String LogFilename = "buttonsicons";
   private static final Log log = new Log(LogFilename);
   private static final boolean debugging = false;

   /**
    * Maps icon name to ImageIcon; only images that pass imageOk are stored, so a failed name is
    * searched again on every call. Being a Hashtable, a null name throws from get.
    */
   private final Map icons = new Hashtable();
   // By default assume this is only one button.
   private int totalButtons = 1;
   private JButton okButton = null;
   private JButton cancelButton = null;
   private JButton helpButton = null;
   private boolean showIcons = true;

   public ButtonsIcons() {
   }

   public JPanel getOkCancelPanel (
      String okString, String okTip, String cancelString, String cancelTip ) {

      Box box = Box.createHorizontalBox();
      String center = BorderLayout.CENTER;
      // Must be set before the getFirst/Second/ThirdButton calls below, because they choose the
      // order by this count.
      totalButtons = 2;

      // Ok button
      okButton = getButton( okString, OkIconName, OkButtonName, okTip );
      // Cancel button
      cancelButton = getButton( cancelString, CancelIconName, CancelButtonName, cancelTip );

      // Add a horizontal glue a top the buttons.

      box.add( Box.createHorizontalGlue(), center );

      // Add buttons to the panel using a box model.

      box.add( getFirstButton() );
      // A fixed 75-pixel gap separates the two buttons in either order.
      box.add( Box.createHorizontalStrut( 75 ) );
      box.add( getSecondButton() );

      final JPanel panel = new JPanel();
      panel.add( box );

      return panel;
   }

   public JPanel getOkPanel( String okString, String okTip ) {

      final Box box = Box.createHorizontalBox();
      final String center = BorderLayout.CENTER;

      // The button position doesn't depend on the OS.
      totalButtons = 1;

      // Ok button
      okButton = getIconTextButton( okString, OkIconName );
      // Built directly rather than through getButton, with the same name and non-empty tooltip
      // handling.
      okButton.setName( OkButtonName );
      box.add( Box.createHorizontalGlue(), center );
      box.add( okButton );
      if ( okTip != null && okTip.length() > 0 )
         okButton.setToolTipText( okTip );

      final JPanel panel = new JPanel();
      panel.add( box );

      return panel;
   }

   public JPanel getOkCancelHelpPanel (
      String okString, String okTip,
      String cancelString, String cancelTip,
      String helpString, String helpTip )
   {
      Box box = Box.createHorizontalBox();
      String center = BorderLayout.CENTER;
      // Three buttons: off Mac the order is Ok, Cancel, Help; on Mac it is Help, Cancel, Ok.
      totalButtons = 3;

      okButton = getButton( okString, OkIconName, OkButtonName, okTip );
      cancelButton = getButton( cancelString, CancelIconName, CancelButtonName, cancelTip );
      helpButton = getButton( helpString, HelpIconName, HelpButtonName, helpTip );

      // Add a horizontal glue a top the buttons.

      box.add( Box.createHorizontalGlue(), center );

      // Add buttons to the panel using a box model.

      // For OS X add the help, cancel, ok buttons to match the style of other OS X apps.

      box.add( getFirstButton() );
      // On Mac the first button is Help, so the wider 150-pixel gap sets it apart from the Cancel
      // and Ok pair.
      if (OS.isMacOsX()) {
         box.add( Box.createHorizontalStrut( 150 ) ); // 150 pixels
      }
      else {
         box.add( Box.createHorizontalStrut( 75 ) ); // 75 pixels
      }
      box.add( getSecondButton() );
      box.add( Box.createHorizontalStrut( 75 ) ); // 75 pixels
      box.add( getThirdButton() );

      JPanel panel = new JPanel();
      panel.add( box );

      return panel;
   }

   public JButton getOkButton() { return okButton; }
   public JButton getCancelButton() { return cancelButton; }
   public JButton getHelpButton() { return helpButton; }

   /**
    * Shows the icon alone when one loads, otherwise only the text; unlike getIconTextButton it
    * does not check showIcons.
    */
   public JButton getIconButton( String requiredText, String iconName ) {
      ImageIcon icon = getIcon( iconName );
      JButton button;
      if ( icon != null ) {
         button = new JButton( icon );
      }
      else {
         button = new JButton( requiredText );
      }

      return button;
   }

   /**
    * With showIcons false no icon lookup is made, so no icon files or logging are touched.
    */
   public JButton getIconTextButton( String requiredText, String iconName ) {
      JButton button;

      if ( showIcons ) {
         ImageIcon icon = getIcon( iconName );
         if ( icon != null ) {
            button = new JButton( requiredText, icon );
         }
         else {
        button = new JButton( requiredText );
         }
      }
    else {
        button = new JButton( requiredText );
    }
      return button;
   }

   /**
    * Each loader below also checks the cache first, so a cached icon is returned at once without
    * reaching any loader.
    */
   public ImageIcon getIcon( String iconName ) {
      // First check the icons previously loaded.
      ImageIcon icon = (ImageIcon) icons.get( iconName );

      // Try reading it as a resource first,
      // since that still works in webstart.
      if ( icon == null ) {
         icon = getIconAsResource( iconName );
      }

      // If not found, try loading it as an image resource.
      if (icon == null) {
         icon = getIconAsImage(iconName);
      }

      // Try reading it as a file last.
      if ( icon == null ) {
         log( iconName + " not in cache" );
         icon = getIconAsFile( iconName );
      }

      if ( icon == null ) {
         log( iconName + " not found" );
      }

      return icon;
   }

   public void setShowIcons( boolean showIcons ) {
      this.showIcons = showIcons;
   }

   // Fix buttons so they are all the same width and height.
   public static void makeSameSize(JButton button1, JButton button2, JButton button3) {
      // Uses the buttons' current sizes, which stay zero until they have been laid out, so this is
      // only useful after layout. Example: widths 80, 95, 70 and heights 25, 30, 25 give every
      // button 95 by 30.
      int max_height = 0;
      int max_width = 0;

      max_height = getMaxSize(max_height, button1.getHeight());
      max_height = getMaxSize(max_height, button2.getHeight());
      max_height = getMaxSize(max_height, button3.getHeight());
      max_width = getMaxSize(max_width, button1.getWidth());
      max_width = getMaxSize(max_width, button2.getWidth());
      max_width = getMaxSize(max_width, button3.getWidth());
      log.write("set max width: " + max_width + " max height: " + max_height );

      Dimension d = new Dimension( max_width, max_height);
      setButtonSize(button1, d);
      setButtonSize(button2, d);
      setButtonSize(button3, d);
   }

   // Fix buttons so they are all the same width and height.
   public static void makeSameSize(JButton button1, JButton button2) {
      int max_height = 0;
      int max_width = 0;

      max_height = getMaxSize(max_height, button1.getHeight());
      max_height = getMaxSize(max_height, button2.getHeight());
      max_width = getMaxSize(max_width, button1.getWidth());
      max_width = getMaxSize(max_width, button2.getWidth());
      log.write("set max width: " + max_width + " max height: " + max_height );

      Dimension d = new Dimension( max_width, max_height);
      setButtonSize(button1, d);
      setButtonSize(button2, d);
   }

   /**
    * Freezes the button at its current size by making it the minimum, preferred and maximum size.
    */
   public static void setButtonSize(JButton button) {
      Dimension d = new Dimension( button.getWidth(), button.getHeight());
      setButtonSize( button, d );
   }

   /**
    * Setting all three sizes keeps layout managers from stretching or shrinking the component.
    */
   public static void setButtonSize( JComponent jComponent, Dimension d ) {
      jComponent.setMinimumSize(d);
      jComponent.setPreferredSize(d);
      jComponent.setMaximumSize(d);
   }

   /**
    * Example: (0, 42) returns 42, then (42, 30) keeps 42.
    */
   public static int getMaxSize(int max_size, int new_size) {
      if (new_size > max_size)
         max_size = new_size;
      return max_size;
   }


   /**
    * Consulted by getIcon before the image and file loaders.
    */
   private ImageIcon getIconAsResource( String iconName ) {
      ImageIcon icon = (ImageIcon) icons.get( iconName );

      if ( icon == null ) {
         // Get it as a resource relative to the classpath root.
         String fullPath = iconName;
         // A leading slash makes Class.getResource search from the classpath root instead of this
         // class's package; "ok-valbeza.png" becomes "/ok-valbeza.png".
         if ( !fullPath.startsWith( "/" ) ) {
            fullPath = "/" + fullPath;
         }
         URL url = getClass().getResource( fullPath );
         if ( url != null ) {
            ImageIcon attemptedIcon = new ImageIcon( url );
            if ( imageOk( attemptedIcon, iconName ) ) {
               icon = attemptedIcon;
               log( "got image icon " + iconName + " as a resource: " + fullPath );
               icons.put( iconName, icon );
            }
            else {
               log( "unable to get image " + iconName + " as resource: " + fullPath );
            }
         }
         else {
            log( "unable to get url for " + fullPath );
         }
      }

      return icon;
   }

   /**
    * The last loader tried by getIcon.
    */
   private ImageIcon getIconAsFile( String iconName ) {
      ImageIcon icon = (ImageIcon) icons.get( iconName );

      if ( icon == null ) {
         // Look for the file as named, then in the icons folder.
         try {
            // A relative name resolves against the working directory; if absent there,
            // icons/<name> is tried, and that path is used even if it is missing too.
            File file = new File( iconName );
            if ( !file.exists() ) {
               file = new File( "icons", iconName );
            }

            // A file that cannot be read still yields an ImageIcon, whose size is not positive, so
            // imageOk is what detects the failure.
            ImageIcon attemptedIcon = new ImageIcon( file.getPath() );
            if ( imageOk( attemptedIcon, file.getPath() ) ) {
               icon = attemptedIcon;
               log( "got " + iconName + " as a file: " + file.getPath() );
               icons.put( iconName, icon );
            }
            else {
               log( "unable to get " + iconName + " as a file: " + file.getPath() );
            }
         }
         catch ( Exception ex ) {
            log( ex );
         }
      }

      return icon;
   }


   /**
    * Any exception from the lookup is logged and the method returns null, letting getIcon fall
    * through to the file loader.
    */
   private ImageIcon getIconAsImage( String iconName ) {
      ImageIcon icon = (ImageIcon) icons.get( iconName );

      if ( icon == null ) {
         try {
            ImageIcon attemptedIcon = LangUtilities.getImageIcon( iconName, "" );
            if ( imageOk( attemptedIcon, iconName ) ) {
               icon = attemptedIcon;
               log( "got " + iconName + " as an image" );
               icons.put( iconName, icon );
            }
            else {
               log( "unable to get " + iconName + " as an image" );
            }
         }
         catch ( Exception ex ) {
            log( "Error: Unable to getImageIcon " + iconName );
            log( ex );
         }
      }

      return icon;
   }

   /**
    * Accepts an icon only if it exists and both width and height are positive; an image that
    * failed to load reports a size of -1 or 0.
    */
   private boolean imageOk( ImageIcon icon, String iconName ) {
      boolean result = true;

      if ( icon == null ) {
         result = false;
         log( "image icon " + iconName + " is null" );
      }
      else if ( icon.getIconWidth() <= 0 || icon.getIconHeight() <= 0 ) {
         String width = String.valueOf(icon.getIconWidth());
         String height = String.valueOf(icon.getIconHeight());
         result = false;
         log( "image icon " + iconName + " size: " + width + " x " + height );
      }

      return result;
   }


   /**
    * With only one button, totalButtons is 1 and the Ok button is returned on every OS.
    */
   private JButton getFirstButton() {
      // For other systems the order is:
      // ( Ok Cancel ) ( Help )
      // For OS X the order is:
      // ( Help ) ( Cancel Ok )
      JButton button = okButton;
      if (OS.isMacOsX()) {
         if (totalButtons == 2) {
            button = cancelButton;
         }
         else if (totalButtons == 3) {
            button = helpButton;
         }
      }
      return button;
   }

   /**
    * Cancel is second everywhere except the two-button Mac layout, where Ok moves to second.
    */
   private JButton getSecondButton() {
      JButton button = cancelButton;
      if (OS.isMacOsX()) {
         if (totalButtons == 2) {
            button = okButton;
         }
         else if (totalButtons == 3) {
            button = cancelButton;
         }
      }
      return button;
   }

   /**
    * Only used by the three-button panel; on Mac Ok takes the last place instead of Help.
    */
   private JButton getThirdButton() {
      JButton button = helpButton;
      if (OS.isMacOsX()) {
         button = okButton;
      }
      return button;
   }

   /**
    * The tooltip is set only when non-null and non-empty, so an empty string leaves any tooltip
    * unset.
    */
   private JButton getButton( String requiredText, String iconName, String name, String toolTip ) {
      final JButton button = getIconTextButton( requiredText, iconName );
      button.setName( name );
      if ( toolTip != null && toolTip.length() > 0 ) {
         button.setToolTipText( toolTip );
      }
      return button;
   }


   /**
    * Always written to the log; echoed to standard output only when debugging is true, and that
    * constant is false.
    */
   private void log( String s ) {
      log.write( s );
      debug( s );
   }

   private void log( Exception ex ) {
      log.write( ex );
   }

   private void debug( String s ) {
      if ( debugging ) {
         System.out.println( s );
      }
   }
}
