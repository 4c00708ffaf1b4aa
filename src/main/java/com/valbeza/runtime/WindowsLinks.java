/*
 * Creates and deletes menu items by writing a spec file, one field per line, to a temporary path
 * and running the helper command program with the menu command and the quoted spec filename. add
 * and remove follow the same order: write and close the file, run the helper, then delete the file
 * unless WindowsUtils.getLogging() is true. Messages go to the Log from the most recent
 * constructor call, or to WindowsUtils.log when none was set.
 */
package com.valbeza.runtime;

import com.valbeza.io.Log;

import java.io.File;

public class WindowsLinks
{
  private static final String Quote = "\"";
  /**
   * Static, so every instance and the static log method share whichever Log the last constructor
   * stored.
   */
  private static Log menuLog;

  public WindowsLinks( Log log )
  {
    menuLog = log;
  }

  /**
   * Writes ten lines in a fixed order, from command to link, with a null field printed as the text
   * null. Returns true once Exec.runCommand returns, false when the helper name is null or empty
   * or any step throws.
   */
  public boolean add( String logAction,
                      String menuCommand,
                      String tempFilename,
                      String link,
                      String menuPath,
                      String linkName,
                      String user,
                      String windowsProgramPathname,
                      String windowsProgramArgs,
                      String windowsWorkingDirectory,
                      String windowsIconFilename,
                      String windowsDescription )
  {
    boolean success = false;
    try
    {
      String filename = WindowsUtils.tempFilename( tempFilename );
      File menusFile = new File( filename );

      java.io.FileOutputStream out = new java.io.FileOutputStream( menusFile );
      java.io.PrintWriter writeOut = new java.io.PrintWriter( out );

      writeOut.println( menuCommand );                     // command to execute
      writeOut.println( menuPath );                        // path for programs menu and startup menu
      writeOut.println( linkName );                        // description for menu item and shortcut
      writeOut.println( windowsProgramPathname );          // pathname of exe to run by menu or desktop item
      writeOut.println( windowsProgramArgs );              // additional arguments to pass to program
      writeOut.println( user );                            // user for the menu item
      writeOut.println( windowsWorkingDirectory );         // working directory in which the program is run
      writeOut.println( windowsIconFilename );             // directory and filename for shortcut icon
      writeOut.println( windowsDescription );              // description
      writeOut.println( link );                            // menu directory

      // Closing before the helper runs flushes every line, so the file is complete when the helper
      // starts.
      writeOut.close();
      out.close();

      String commandPathname = WindowsUtils.getCommandProgramFilename();
      if ( ( commandPathname != null ) &&
           ( commandPathname.length() > 0 ) )
      {
        // Literal quotes keep a spec path containing spaces together as one argument.
        String[] info = new String[] { commandPathname,
                                       menuCommand,
                                       Quote + filename + Quote };

        log( "starting to add menu: " + logAction );
        Exec.runCommand( info );

        success = true;
        log( "added menu successfully" );
      }
      else
      {
        success = false;
        WindowsUtils.rememberError( "Unable to create menu because " + WindowsUtils.getWindowsCommandsFilename() + " not found." );
      }
      // Reached only if nothing above threw, so a failure also leaves the spec file behind.
      if ( WindowsUtils.getLogging() == false )
      {
        menusFile.delete();
      }
    }
    catch ( Exception e )
    {
      success = false;
      WindowsUtils.rememberError( "Unable to create menu for " + linkName );
      WindowsUtils.log( e );
    }

    return success;
  }

  /**
   * Writes five lines: command, menu path with '/' replaced by the platform separator, shortcut
   * name, user and menu directory; a null menu path becomes an empty line. Returns true only when
   * the helper name is present and the run does not throw.
   */
  public boolean remove( String logAction,
                         String menuCommand,
                         String tempFilename,
                         String menuDir,
                         String menuPath,
                         String shortcutName,
                         String user )
  {
    boolean success = false;

    try
    {
      log( "deleting " + logAction );

      String filename = WindowsUtils.tempFilename( tempFilename );

      log( "cmdFilename " + filename );

      File specFile = new File( filename );

      java.io.FileOutputStream out = new java.io.FileOutputStream( specFile );
      java.io.PrintWriter writeOut = new java.io.PrintWriter( out );

      if ( menuPath == null )
      {
        menuPath = "";
      }

      writeOut.println( menuCommand );
      log( "  deleteCommand: " + menuCommand );
      writeOut.println( menuPath.replace( '/', File.separatorChar ) );
      // Logs the path as given, before separator replacement.
      log( "  menu: " + menuPath );
      writeOut.println( shortcutName );
      log( "  shortcutName: " + shortcutName );
      writeOut.println( user );
      log( "  user: " + user );
      writeOut.println( menuDir );
      log( "  menu dir: " + menuDir );

      writeOut.close();
      out.close();

      String cmdPathname = WindowsUtils.getCommandProgramFilename();
      if ( ( cmdPathname != null ) &&
           ( cmdPathname.length() > 0 ) )
      {
        String[] info = new String[] { cmdPathname,
                                       menuCommand,
                                       Quote + filename + Quote, };

        WindowsUtils.runCommand( info );
        success = true;
      }
      else
      {
        success = false;
        log( "Unable to delete menu because " + WindowsUtils.getWindowsCommandsFilename() + " not found." );
        WindowsUtils.rememberError( "Unable to delete menu because " + WindowsUtils.getWindowsCommandsFilename() + " not found." );
      }
      if ( WindowsUtils.getLogging() == false )
      {
        specFile.delete();
      }
    }
    catch ( Exception e )
    {
      // The exception path leaves success false and, as when logging is on, keeps the spec file.
      log( "Unable to delete menu because of an exception" );
      WindowsUtils.rememberError( "Unable to delete menu", e );
    }
    return success;
  }

  private static void log( String msg )
  {
    if ( menuLog == null )
    {
      WindowsUtils.log( msg );
    }
    else
    {
      menuLog.write( msg );
    }
  }
}
