/*
 * Finds special Windows directories by running the helper command program with a subcommand word,
 * an optional user scope and the temp directory, then reading the first line of windir.txt from
 * the temp area. Each public getter maps to one subcommand. The no-argument per-user getters pass
 * WindowsConstants.CurrentUser, while getWindowsDirectory and getProgramManagerDirectory pass no
 * user. The result is trimmed with doubled separators collapsed, and is null when OS.isWindows()
 * is false or the command or read fails.
 */
package com.valbeza.runtime;

import java.io.File;

/**
 * Methods for getting special directories on Windows
 */
public class WindowsDirs
{
  /**
   * Subcommand words each getter sends as the helper's second argument.
   */
  private static final String WindowsDirCommand = "windir";
  private static final String WindowsProgramManagerDirCommand = "progmandir";
  private static final String WindowsAppDataCommand = "appdatadir";
  private static final String WindowsMenusDirCommand = "menusdir";
  private static final String WindowsStartupMenusDirCommand = "startmenusdir";
  private static final String WindowsDesktopDirCommand = "desktopdir";
  private static final String WindowsDocumentsCommand = "documentsdir";
  private static final String WindowsRoamingAppDataCommand = "roamingdir";

  /**
   * Base name of the results file, resolved through WindowsUtils.tempFilename after the command
   * runs and deleted once read.
   */
  private static final String DirectoryResultsFilename = "windir.txt";

  public static String getWindowsDirectory()
  {
    return getDirName( WindowsDirCommand );
  }

  // directory for program files and settings
  public static String getProgramManagerDirectory()
  {
    return getDirName( WindowsProgramManagerDirCommand );
  }

  // directory for application data
  public static String getAppDataDirectory()
  {
    return getAppDataDirectory( WindowsConstants.CurrentUser );
  }

  public static String getAppDataDirectory( String user )
  {
    return getDirName( WindowsAppDataCommand, user );
  }

  // directory for roaming application data
  public static String getRoamingAppDataDirectory()
  {
    return getRoamingAppDataDirectory( WindowsConstants.CurrentUser );
  }

  public static String getRoamingAppDataDirectory( String user )
  {
    return getDirName( WindowsRoamingAppDataCommand, user );
  }

  // the user's documents directory
  public static String getDocumentsDirectory()
  {
    return getDocumentsDirectory( WindowsConstants.CurrentUser );
  }

  public static String getDocumentsDirectory( String user )
  {
    return getDirName( WindowsDocumentsCommand, user );
  }

  // get the start menu dir
  public static String getMenuDir()
  {
    return getMenuDir( WindowsConstants.CurrentUser );
  }

  public static String getMenuDir( String user )
  {
    return getDirName( WindowsMenusDirCommand, user );
  }

  public static String getStartupMenuDir()
  {
    return getStartupMenuDir( WindowsConstants.CurrentUser );
  }
  public static String getStartupMenuDir( String user )
  {
    return getDirName( WindowsStartupMenusDirCommand, user );
  }

  // get the path name for the current user's desktop directory
  public static String getDesktopDir()
  {
    return getDesktopDir( WindowsConstants.CurrentUser );
  }

  public static String getDesktopDir( String user )
  {
    return getDirName( WindowsDesktopDirCommand, user );
  }

  /*
    get the directory reported by the windows command program
   */
  private static String getDirName( String windowsDirCommand )
  {
    return getDirName( windowsDirCommand, null );
  }

  /**
   * Returns the trimmed first line of the results file, or null; a blank first line gives an empty
   * string rather than null.
   */
  private static String getDirName( String windowsDirCommand,
                                    String user )
  {
    String dirName = null;

    if ( OS.isWindows() )
    {
      String[] info = null;
      // Without a user the arguments are program, subcommand, temp dir; with one the user goes
      // before the temp dir, e.g. program, appdatadir, currentUser, temp dir.
      if ( user == null )
      {
        info = new String[ 3 ];
        info[ 0 ] = WindowsUtils.getCommandProgramFilename();
        info[ 1 ] = windowsDirCommand;
        info[ 2 ] = WindowsUtils.getTempDir();
      }
      else
      {
        info = new String[ 4 ];
        info[ 0 ] = WindowsUtils.getCommandProgramFilename();
        info[ 1 ] = windowsDirCommand;
        info[ 2 ] = user;
        info[ 3 ] = WindowsUtils.getTempDir();
      }

      try
      {
        // Reading starts only after runCommand returns; if it throws, the outer handler remembers
        // the error and dirName stays null.
        WindowsUtils.runCommand( info );

        String resultsFilename = WindowsUtils.tempFilename( DirectoryResultsFilename );
        try
        {
          File directoryFile = new File( resultsFilename );

          java.io.FileReader fis = new java.io.FileReader( directoryFile );
          java.io.BufferedReader d = new java.io.BufferedReader( fis );

          String line = d.readLine();
          if ( line != null )
          {
            dirName = line.trim();
          }
          fis.close();
          d.close();
          // Deleted only after a successful read; if reading throws, the file stays in place.
          directoryFile.delete();

          // collapse doubled file separators
          if ( dirName != null )
          {
            // Removes one character at each doubled separator and searches again, so a run of
            // three separators needs two passes to become one.
            int index = dirName.indexOf( File.separator + File.separator );
            while ( index >= 0 )
            {
              dirName = dirName.substring( 0, index ) + dirName.substring( index + 1 );
              index = dirName.indexOf( File.separator + File.separator );
            }
          }
        }
        catch ( Exception e )
        {
          WindowsUtils.rememberError( "Unable to read " + resultsFilename, e );
        }
      }
      catch ( Exception e )
      {
        WindowsUtils.rememberError( "Unable to execute command " + info.toString(), e );
      }
    }
    WindowsUtils.log( "dirname: " + dirName );

    return dirName;
  }
}
