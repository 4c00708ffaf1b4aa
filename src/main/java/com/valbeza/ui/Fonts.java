/*
 * Holds shared fonts derived at class load from the default JLabel font, and applies a font only
 * when the default locale's language is not Japanese, Korean or Chinese. Creating an instance
 * turns on the swing.aatext antialiasing property.
 */
package com.valbeza.ui;

import com.valbeza.io.Log;

import java.awt.Font;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class Fonts {

   private static Log log = new Log( "fonts" );

   public static Font Dialog = new JLabel().getFont();
   public static float PointSize = Dialog.getSize();
   public static Font Plain = new Font( "Plain", Font.PLAIN, Dialog.getSize() );
   public static Font Bold = Dialog.deriveFont( Font.BOLD, PointSize );
   public static Font Italic = Dialog.deriveFont( Font.ITALIC, PointSize );
   /**
    * Sizes are relative to the label font: at 12 points, Small is 10, Big is bold 14 and Header is
    * bold 16.
    */
   public static float SmallPointSize = PointSize - 2;
   public static Font Small = Plain.deriveFont( SmallPointSize );
   public static float BigPointSize = PointSize + 2;
   public static Font Big = Dialog.deriveFont( Font.BOLD, BigPointSize );
   public static float HeaderPointSize = PointSize + 4;
   public static Font Header = Dialog.deriveFont( Font.BOLD, HeaderPointSize );

   /**
    * Turns on antialiased text rendering in Swing.
    */
   public Fonts() {
      System.getProperties().setProperty("swing.aatext", "true");
   }

   public static void setFont( JComponent comp, Font font ) {
      // getLanguage gives only the language code, so each Chinese locale constant compares as the
      // same code.
      String lang = Locale.getDefault().getLanguage();
      // Only change the font for Latin based languages.
      if ( !( lang.equals( Locale.JAPANESE.getLanguage())
              || lang.equals( Locale.KOREAN.getLanguage() )
              || lang.equals( Locale.CHINESE.getLanguage() )
              || lang.equals( Locale.SIMPLIFIED_CHINESE.getLanguage() )
              || lang.equals( Locale.TRADITIONAL_CHINESE.getLanguage() ) )
         )
         comp.setFont( font );
      else {
         log.write( "didn't change font because non-Latin based language" );
      }
   }
}
