/*
 * Runs a Windows helper command program and attrib.exe to create links, read environment
 * variables, free disk space and short path names, and change file attributes. Helper calls pass
 * the program name, a subcommand word and quoted arguments to WindowsUtils.runCommand. They then
 * take its returned string, or read the first line of a temporary results file and delete it.
 * getEnvironment combines a registry listing with per-name getEnvVariable lookups and fills in
 * standard names the registry lacks. Exceptions in command and file steps are caught, logged or
 * remembered through WindowsUtils, and turned into a fallback return value.
 */
package com.valbeza.runtime;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class WindowsCommands implements WindowsConstants
{
  private static final String PathCommand = "path";
  private static final String EnvVariableCommand = "envvar";
  private static final String SetCommand = "set";

  /*
    Create a link from the link to the file
   */
  public static boolean createLink( String file,
                                    String link )
  {
    // Stays false when either argument is null; otherwise it is whether a file exists at the link
    // path after the command runs, so success is judged on disk.
    boolean success = false;

    if ( ( file != null ) &&
         ( link != null ) )
    {
      String[] command = new String[] { WindowsUtils.getCommandProgramFilename(),
                                        "link",
                                        Exec.quoteArg( file ),
                                        Exec.quoteArg( link ) };
      try
      {
        // Deleting any existing file first keeps the later existence check from passing on a
        // leftover link.
        File f = new File( link );
        f.delete();
        WindowsUtils.runCommand( command );

        success = f.exists();
      }
      catch ( Exception e )
      {
        WindowsUtils.log( "Unable to create link from " + file + " to " + link );
        WindowsUtils.log( e );
      }
    }
    WindowsUtils.log( "created link: " + success );

    return success;
  }

  /**
   * Tries PATH, then Path, then path, moving on only when a lookup gives null or an empty string;
   * the last result is returned even if it is still null or empty.
   */
  public static String getSystemPath()
  {
    String path = getEnvVariable( "PATH" );

    if ( ( path == null ) ||
         ( path.length() <= 0 ) )
    {
      path = getEnvVariable( "Path" );
    }
    if ( ( path == null ) ||
         ( path.length() <= 0 ) )
    {
      path = getEnvVariable( "path" );
    }
    return path;
  }

  /**
   * Passes the name and temp directory to the helper and returns what runCommand gives back for
   * winenv.txt; null for a null name or when the command throws.
   */
  public static String getEnvVariable( String name )
  {
    String envVar = null;

    if ( name != null )
    {
      try
      {
        String[] command = new String[] { WindowsUtils.getCommandProgramFilename(),
                                          EnvVariableCommand,
                                          Exec.quoteArg( name ),
                                          Exec.quoteArg( WindowsUtils.getTempDir() ) };

        envVar = WindowsUtils.runCommand( command, "winenv.txt" );
      }
      catch ( Exception e )
      {
        WindowsUtils.log( "Unable to get environment variable: " + name );
        WindowsUtils.log( e );
      }
    }
    return envVar;
  }

  /*
   * get the environment from the local system registry
   */
  public static String[] getEnvironment()
  {
    String[] environment = new String[ 0 ];

    try
    {
      // Each listed item is used as a variable name: addEnvItem looks its value up through
      // getEnvVariable instead of taking data from the registry.
      List envItems = com.valbeza.runtime.WindowsRegistry.enumerateData( "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Control\\Session Manager", "Environment" );

      if ( ( envItems != null ) &&
           ( envItems.isEmpty() == false ) )
      {
        Iterator it = envItems.iterator();
        String item;
        while ( it.hasNext() )
        {
          // A non-String item throws ClassCastException; the outer catch then returns the items
          // added so far.
          item = (String)it.next();
          environment = addEnvItem( item, environment );
        }
      }
      else
      {
        WindowsUtils.log( "no environment variables defined in registry" );
      }

      // Runs even when the listing is missing, but addStandardVariables adds nothing for a null
      // list, so only an empty list gets the standard names.
      environment = addStandardVariables( envItems, environment );

      if ( environment.length > 0 )
      {
        WindowsUtils.log( "got environment" );
      }
      else
      {
        WindowsUtils.log( "Unable to get environment" );
      }
    }
    catch ( Exception e )
    {
      WindowsUtils.log( "Unable to get the environment" );
      WindowsUtils.log( e );
    }

    return environment;
  }

  /**
   * Returns the JVM's os.arch property lower-cased, or "unknown" when it is unset.
   */
  public static String getProcessorArchitecture()
  {
    String arch = System.getProperty( "os.arch", "unknown" ).toLowerCase();

    WindowsUtils.log( "processor architecture: " + arch );

    return arch;
  }

  /**
   * Prefers PROCESSOR_ARCHITECTURE and falls back to os.arch only when the lookup returns null,
   * not when it is empty; any value containing "64" counts, e.g. AMD64 or x86_64 give true, x86
   * gives false.
   */
  public static boolean is64BitProcessorArchitecture()
  {
    boolean is64bit = false;

    String arch = getEnvVariable( "PROCESSOR_ARCHITECTURE" );
    if ( arch == null )
    {
      arch = com.valbeza.runtime.WindowsCommands.getProcessorArchitecture();
    }
    if ( arch != null )
    {
      WindowsUtils.log( "processor architecture: " + arch );
      is64bit = ( arch.toLowerCase().indexOf( "64" ) >= 0 );
    }
    WindowsUtils.log( "64 bit process: " + is64bit );

    return is64bit;
  }

  /**
   * True only when the architecture test says 64-bit and WindowsRegistry.exists reports no
   * Wow6432Node key; a false architecture test skips the registry query.
   */
  public static boolean isWow64Process()
  {
    boolean wow64 = is64BitProcessorArchitecture() &&
                    ( ! WindowsRegistry.exists( "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node" ) );

    WindowsUtils.log( "Wow 64 bit process: " + wow64 );

    return wow64;
  }

  /**
   * Runs attrib.exe from the Windows directory with plain options first, then the filename, then
   * every option starting with '/', each group in input order; e.g. [+h, /s, /d] on C:\x gives
   * attrib.exe +h C:\x /s /d. Returns false only when building or running the command throws,
   * which includes a null list.
   */
  public static boolean changePermissions( String filename,
                                           List permissions )
  {
    boolean changed = true;
    try
    {
      WindowsUtils.log( "changing permissions for: " + filename );
      WindowsUtils.log( "         new permissions: " + permissions );

      String[] info = null;
      int count = 0;
      int specialCount = 0;
      // The two extra slots hold the program path and the filename, so the array fills exactly
      // with no trailing nulls.
      info = new String[ permissions.size() + 2 ];
      String[] special = new String[ permissions.size() ];

      String winDir = com.valbeza.runtime.WindowsDirs.getWindowsDirectory();
      info[ count++ ] = winDir + File.separator + "System32" + File.separator + "attrib.exe";

      int i;

      // add all the options, except for special options, which are processed below
      Iterator it = permissions.iterator();
      String option;
      while ( it.hasNext() )
      {
        option = (String)it.next();
        if ( option.startsWith( "/" ) )
        {
          // special case, do these options below
          special[ specialCount++ ] = option;
        }
        else
        {
          info[ count++ ] = option;
        }
      }

      info[ count++ ] = filename;

      // append the special options at the end
      if ( specialCount > 0 )
      {
        for ( i = 0; i < specialCount; i++ )
        {
          info[ count++ ] = special[ i ];
        }
      }
      WindowsUtils.runCommand( info );
    }
    catch ( Exception e )
    {
      changed = false;
      WindowsUtils.rememberError( "Unable to change permissioons", e );
    }

    return changed;
  }

  /**
   * Sets the hidden attribute; directories also get /s and /d so attrib recurses and includes
   * folders.
   */
  public static boolean hideFile( String filename )
  {
    boolean hidden;

    File file = new File( filename );
    List permissions = new Vector();
    permissions.add( "+h" );
    if ( file.isDirectory() )
    {
      permissions.add( "/s" );
      permissions.add( "/d" );
    }
    hidden = changePermissions( filename, permissions );

    return hidden;
  }

  /**
   * Clears hidden and read-only, with the same directory switches as hideFile.
   */
  public static boolean normalFile( String filename )
  {
    boolean normal;

    File file = new File( filename );
    List permissions = new Vector();
    permissions.add( "-h" );
    permissions.add( "-r" );
    if ( file.isDirectory() )
    {
      permissions.add( "/s" );
      permissions.add( "/d" );
    }
    normal = changePermissions( filename, permissions );

    return normal;
  }

  /**
   * Returns -1 when OS.isWindows() is false, when the command or read throws, or when the results
   * file is empty; otherwise the first line of winspace.txt parsed as a long.
   */
  public static Long getFreeDiskSpace( String pathname )
  {
    Long space = new Long( -1 );

    if ( OS.isWindows() )
    {
      try
      {
        String[] info = new String[] { WindowsUtils.getCommandProgramFilename(),
                                       "freespace",
                                       Exec.quoteArg( pathname ),
                                       Exec.quoteArg( WindowsUtils.getTempDir() ) };

        WindowsUtils.runCommand( info );

        String resultsFilename = WindowsUtils.tempFilename( "winspace.txt" );
        File resultsFile = new File( resultsFilename );
        FileReader fis = null;

        try 
        {
          fis = new FileReader( resultsFile );
          BufferedReader br = new BufferedReader( fis );

          String data = br.readLine();
          if ( data != null )
          {
            // A non-numeric line throws NumberFormatException; the handler below closes the
            // reader, deletes the file and remembers the error, leaving -1.
            space = new Long( Long.parseLong( data.trim() ) );
          }
          fis.close();
          br.close();
          resultsFile.delete();
        }
        catch ( Exception e )
        {
          try { if ( fis != null ) fis.close(); } catch ( Exception ignore ) {}
          resultsFile.delete();
          WindowsUtils.rememberError( "Unable to read " + resultsFilename, e );
        }
      }
      catch ( Exception e )
      {
        WindowsUtils.rememberError( "Unable to get free disk space", e );
      }
    }

    WindowsUtils.log( "free disk space: " + space.toString() );
    // Same value in hex, where -1 shows as ffffffffffffffff.
    WindowsUtils.log( "free disk space: " + Long.toHexString( space.longValue() ) );

    return space;
  }

  /**
   * Falls back to the input path when the file is missing, OS.isWindows() is false, the helper
   * name is empty, the command or read fails, or the answer is empty, contains a space or names no
   * existing file.
   */
  public static String getAncientShortPath( String path )
  {
    String shortPath = path;

    File file = new File( path );

    if ( file.exists() &&
         OS.isWindows() )
    {
      // Set only when runCommand returns normally, so the results file is never read after a
      // failed run.
      boolean seemedToWork = false;
      String programFilename = WindowsUtils.getCommandProgramFilename();

      if ( ( programFilename != null ) &&
           ( programFilename.length() > 0 ) )
      {
        String[] info = new String[] { programFilename,
                                       "shortname",
                                       Exec.quoteArg( path ),
                                       Exec.quoteArg( WindowsUtils.getTempDir() ) };
        try
        {
          WindowsUtils.runCommand( info );
          seemedToWork = true;
        }
        catch ( Exception e )
        {
          WindowsUtils.rememberError( "Unable to execute command " + info.toString(), e );
        }
      }

      if ( seemedToWork )
      {
        try
        {
          String resultsFilename = WindowsUtils.tempFilename( "winsname.txt" );

          File resultsFile = new File( resultsFilename );

          FileReader fileReader = new FileReader( resultsFile );
          BufferedReader reader = new BufferedReader( fileReader );

          String line = reader.readLine();
          if ( line != null )
          {
            shortPath = line.trim();
          }
          reader.close();
          fileReader.close();
          resultsFile.delete();
        }
        catch ( Exception e )
        {
          WindowsUtils.rememberError( "Unable to read " + WindowsUtils.getCommandProgramFilename(), e );
        }
      }

      if ( ( shortPath != null ) &&
           ( shortPath.length() > 0 ) &&
           ( shortPath.indexOf( " " ) <= -1 ) )
      {
        file = new File( shortPath );
        if ( ! file.exists() )
        {
          shortPath = path;
        }
      }
      else
      {
        shortPath = path;
      }
    }
    else
    {
      shortPath = path;
    }

    WindowsUtils.log( "short name: " + shortPath );

    return shortPath;
  }

/*
   Add the specified variable and its value as an item to the input values
 */
  private static String[] addEnvItem( String filename,
                                      String[] inputValues )
  {
    // A null or empty name returns the input unchanged; otherwise NAME=value is appended, with a
    // missing value written as empty, e.g. FOO=.
    String[] outputValues = inputValues;
    if ( ( filename != null ) &&
         ( filename.length() > 0 ) )
    {
      String value = getEnvVariable( filename );

      if ( value == null )
      {
        WindowsUtils.log( "no value defined for " + filename );
        value = "";
      }

      outputValues = OS.addArg( inputValues, filename + "=" + value );

      WindowsUtils.log( "env item: " + filename + "=" + value );
    }
    else
    {
      WindowsUtils.log( "no variable defined" );
    }
    return outputValues;
  }

  /*
    Add the standard variables that are not already listed in the registry.
   */
  private static String[] addStandardVariables( List envItems,
                                                String[] environment )
  {
    // A null list returns the array unchanged; otherwise each name is appended only if the
    // registry list lacks it, with PUBLIC and PROGRAMDATA when OS.isSecureWindows() is true and
    // WINDIR when not.
    String[] result = environment;

    if ( envItems != null )
    {
      result = addStandardVariable( "PATH", envItems, result );
      result = addStandardVariable( "ALLUSERSPROFILE", envItems, result );
      result = addStandardVariable( "USERPROFILE", envItems, result );
      result = addStandardVariable( "USERNAME", envItems, result );
      result = addStandardVariable( "SYSTEMROOT", envItems, result );
      result = addStandardVariable( "APPDATA", envItems, result );
      result = addStandardVariable( "HOMEDRIVE", envItems, result );
      result = addStandardVariable( "HOMEPATH", envItems, result );
      if ( OS.isSecureWindows() )
      {
        result = addStandardVariable( "PUBLIC", envItems, result );
        result = addStandardVariable( "PROGRAMDATA", envItems, result );
      }
      else
      {
        result = addStandardVariable( "WINDIR", envItems, result );
      }
    }
    return result;
  }

  private static String[] addStandardVariable( String variable,
                                               List envItems,
                                               String[] environment )
  {
    String[] result = environment;

    // The match ignores case, as Windows does for variable names.
    boolean found = false;
    for ( Iterator i = envItems.iterator(); i.hasNext(); )
      found = found || variable.equalsIgnoreCase( (String)i.next() );
    if ( ! found )
    {
      // addEnvItem fetches the value through getEnvVariable, so a name with no value still gets an
      // empty entry.
      result = addEnvItem( variable, result );
    }

    return result;
  }
}
