/*
 * Wraps Unix shell commands run through Exec to change and read file permissions, create symbolic
 * links, and read the search path and the environment. Path and environment lookups run a command
 * with its output redirected into zos.zos under TempFiles' default directory, read that file line
 * by line and then delete it. chmod and the link code pass their file names through Exec.quoteArg,
 * while getPermissions hands stat an argument array. Public methods catch their own exceptions,
 * log them, and report failure as false, -1, null or an empty array.
 */
package com.valbeza.runtime;

import com.valbeza.io.Log;
import com.valbeza.io.TempFiles;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.List;
import java.util.Vector;

public class UnixCommands
{
    public static final String UnixOsLogFilename = "unixcmds";

    private static final String EnvCommand = "env";
    private static final String Quote = "\"";

    private static final String BlankString = "";
    private static final String Space = " ";
    private static final String CloseParan = ")";

    /**
     * Stays null until the first message, when startLog creates it from logFilename, unless setLog
     * supplies one first.
     */
    private static Log log = null;
    private static String logFilename = UnixOsLogFilename;

    /**
     * Tries three commands in order, each only when the previous result is null or empty. The
     * first is echo $PATH, then echo $path, the lowercase variable csh-family shells use. Last, it
     * scans the output of set for a line starting with path, and returns null when all three fail.
     */
    public static String getSystemPath()
    {
        String path = null;

        path = getSystemPath( "echo $PATH", "" );
        if ( ( path == null ) ||
            ( path.length() <= 0 ) ) {
            path = getSystemPath( "echo $path", "" );
        }
        if ( ( path == null ) ||
            ( path.length() <= 0 ) ) {
            path = getSystemPath( "set", "path" );
        }

        return ( path );
    }

    /**
     * Takes the mode as an int, such as one from getPermissions or the octal literal 0755, and
     * passes it as octal text, "755".
     */
    public static boolean chmod( int permissions, String filename )
    {
        boolean success = true;
        try {
            success = chmod( Integer.toOctalString( permissions ), filename );
        }
        catch ( Exception e ) {
            success = false;
            log( "Unable to change the int permissions on " + filename );
            log( e );
        }
        return ( success );
    }

    /**
     * Returns true unless building or running the command throws; runCommand's result is not read.
     * The permissions text goes into the command unchanged, so both symbolic modes such as +x and
     * octal text such as 755 work.
     */
    public static boolean chmod( String permissions, String filename )
    {
        boolean success = true;
        try {
            String targetFilename = null;
            String targetDirectory = null;
            log( "chmod " + permissions + " " + filename );

            // Get the filename and switch into its directory
            // so chmod won't have a problem with -x
            if ( filename.startsWith( Quote ) &&
                filename.endsWith( Quote ) ) {
                // Removes the surrounding double quotes so the File checks below see the real
                // path. For example, a quoted /opt/my app/run.sh becomes /opt/my app/run.sh, which
                // is quoted again after the split.
                filename = filename.substring( 1, filename.length() - 1);
                log( "stripped quotes from filename: " + filename );
            }
            File targetFile = new File( filename );
            // A directory keeps its full path and gets no working directory, e.g. /opt/app gives
            // chmod 755 /opt/app run from the current directory.
            if ( targetFile.isDirectory() ) {
                targetFilename = filename; // same as targetFile.name
            }
            else {
                // A file is split, e.g. /opt/app/run.sh gives chmod +x run.sh run inside /opt/app.
                // A bare name such as run.sh has no parent and is used as given.
                targetDirectory = targetFile.getParent();
                if ( targetDirectory != null ) {
                    targetFilename = targetFile.getName();
                }
                else {
                    targetFilename = filename;
                }
            }

            targetFilename = Exec.quoteArg( targetFilename );
            if ( targetDirectory != null ) {
                targetDirectory = Exec.quoteArg( targetDirectory );
            }

            String command;
            // Run chmod in the file's directory if known
            // so that -XYZ filenames don't cause a problem
            if ( targetDirectory != null ) {
                command = "chmod " + permissions + " " + targetFilename;
                Exec.runCommand( command, targetDirectory );
                log( "command: " + command + " in directory " + targetDirectory );
            }
            else {
                command = "chmod " + permissions + " " + targetFilename;
                Exec.runCommand( command );
                log( "command: " + command );
            }
        }
        catch ( Exception e ) {
            success = false;
            log( "Unable to change the permissions on " + filename );
            log( e );
        }
        return ( success );
    }

    /**
     * Returns the mode as an int, or -1 when the file is missing or any step fails. stat
     * --format=%a prints the access bits in octal, e.g. 755, which Integer.valueOf with radix 8
     * turns into 493. Passing 493 to chmod(int, ...) yields 755 again.
     */
    public static int getPermissions( String filename )
    {
        int permissions = -1;
        try {
            String filepath = filename;
            log( "get permissions for " + filepath );
            if ( filename.startsWith( Quote ) &&
                filename.endsWith( Quote ) ) {
                filepath = filename.substring( 1, filename.length() - 1);
                log( "stripped quotes from filename: " + filepath );
            }
            File targetFile = new File( filepath );
            if ( targetFile.exists() ) {
                // The path goes in as its own array element, so unlike in chmod it is not quoted
                // here.
                List args = new Vector();
                args.add( "stat" );
                args.add( "--format=%a" ); // print permissions as int
                args.add( filepath );
                String[] argsArray = Exec.getCommandAsStringArray( args );
                String output = Exec.getCommandOutput( argsArray ).trim();
                // Is there something after the permission?
                int newline = output.indexOf( "\n" );
                // Only the first line is parsed. Any text that is not octal makes valueOf throw,
                // which the catch turns into -1.
                if ( newline >= 0 ) {
                    output = output.substring( 0, newline );
                }
                log( "permissions: " + output );
                log( "length permissions: " + output.length() );
                // Convert from octal string to decimal
                permissions = Integer.valueOf( output, 8 );
                log( "permissions: " + permissions );
            }
            else {
                permissions = -1;
                log( "file does not exist" );
            }
        }
        catch ( Exception e ) {
            permissions = -1;
            log( "Unable to get the permissions for " + filename );
            log( e );
        }
        return ( permissions );
    }

    /**
     * Creates a symbolic link to a file.  The link will be
     * created at the exact location indicated by the second name.
     * No new directories will be created.
     */
    public static void ln( String filename, String linkFilename )
    {
        symbolicallyLinkFile( filename, linkFilename );
    }

    /**
     * Creates a symbolic link to a file.  The link will be
     * created at the exact location indicated by the second name.
     * No new directories will be created.
     */
    public static void symbolicallyLinkFile( String filename, String linkFilename )
    {
        // Deletes any existing file at the link path first so ln -s does not stop on it. Nothing
        // is returned; OS.ln instead checks afterwards that the link file exists.
        String commandPath = "ln";
        String cmdFilename = filename;
        String cmdLinkFilename = linkFilename;
        try {
            // Remove any existing link before creating a new one
            File filePath = new File( cmdLinkFilename );
            if ( filePath.exists() ) {
                filePath.delete();
            }
            // Quote the filenames
            cmdFilename = Exec.quoteArg( cmdFilename );
            cmdLinkFilename = Exec.quoteArg( cmdLinkFilename );
            String command = commandPath + " -s " + cmdFilename + " " + cmdLinkFilename;
            Exec.runCommand( command );
        }
        catch ( Exception e ) {
            log( "Unable to symbolically link " + cmdFilename + " to " + cmdLinkFilename );
            log( e );
        }
    }

    /**
     * Replaces the current log; passing null makes the next message create the default log again.
     */
    public static void setLog( Log log )
    {
        UnixCommands.log = log;
    }

    /**
     * Runs the command with the temp directory as its working directory and its output redirected
     * into the temp file, then scans lines until path is set. With an empty keyword the first
     * trimmed line is the result. An empty first line yields an empty string, so the public
     * getSystemPath tries its next command.
     */
    private static String getSystemPath( String command, String keyword )
    {
        String path = null;
        File tempFile = null;
        FileReader fr = null;
        BufferedReader br = null;
        try {
            String outputFile = tempFilename( "zos.zos" );
            log( "searching for path using command: " + command );
            Exec.runCommand( command + " > " + Exec.quoteArg( outputFile ), getTempDir() );
            tempFile = new File( outputFile );
            fr = new FileReader( tempFile );
            br = new BufferedReader( fr );
            String systemPath = br.readLine();
            while ( ( systemPath != null ) &&
                ( path == null ) ) {
                systemPath = systemPath.trim();
                log( "systemPath: " + systemPath );
                if ( ( keyword != null ) &&
                    ( keyword.length() > 0 ) ) {
                    // Only the line is lowercased, not the keyword, so the keyword must already be
                    // lowercase, as path is.
                    if ( systemPath.toLowerCase().startsWith( keyword ) ) {
                        log( "found " + keyword );
                        // Grab everything after the first separator to skip
                        // any extra text in front of the path
                        int firstSlash = systemPath.indexOf( File.separator );
                        // Example: the set line path (/bin /usr/bin) becomes /bin /usr/bin) here,
                        // and /bin /usr/bin after the parenthesis step. A line PATH=/usr/bin:/bin
                        // also matches and gives /usr/bin:/bin.
                        if ( firstSlash != -1 ) {
                            path = systemPath.substring( firstSlash );
                        }
                        else {
                            path = systemPath.substring( keyword.length() );
                        }
                        // Look for the last CloseParan to eliminate cruft after the path
                        if ( path.endsWith( CloseParan ) ) {
                            // Because path ends with ), lastIndexOf finds that final character, so
                            // exactly one trailing ) is removed.
                            int closeParanLocation = path.lastIndexOf( CloseParan );
                            if ( closeParanLocation != -1 ) {
                                path = path.substring( 0, closeParanLocation );
                            }
                        }
                    }
                }
                else {
                    path = systemPath;
                }
                systemPath = br.readLine();
            }
        }
        catch ( FileNotFoundException fnfe ) {
            log( "Unable to get the system's path from command: " + command );
        }
        catch ( Exception e ) {
            log( "Unable to get the system's path" );
            log( e );
        }

        // Runs after success and failure alike. Deleting the temp file keeps a later lookup from
        // reading this command's output.
        try {
            if ( fr != null ) {
                fr.close();
            }
            if ( br != null ) {
                br.close();
            }
            if ( tempFile != null ) {
                tempFile.delete();
            }
        }
        catch ( Exception e ) {
            log( e );
        }

        return ( path );
    }

    /**
     * Returns the system's environment variables.
     */
    public static String[] getEnvironment() 
    {
        // Starting from an empty array means a failure yields zero entries rather than null.
        String[] environment = new String[ 0 ];

        try {
            String outputFile = tempFilename( "zos.zos" );
            Exec.runCommand( EnvCommand + " > " + Exec.quoteArg( outputFile ), getTempDir() );
            File tempFile = new File( outputFile );
            if ( tempFile.exists() ) {
                FileReader fr = new FileReader( tempFile );
                BufferedReader br = new BufferedReader( fr );
                String newString = br.readLine();
                while ( newString != null ) {
                    // Each output line becomes one entry, e.g. HOME=/home/u, so a value that spans
                    // lines becomes several entries. OS.addArg copies the array to append each
                    // line.
                    environment = OS.addArg( environment, newString );
                    newString = br.readLine();
                }
                fr.close();
                br.close();
                tempFile.delete();
            }
        }
        catch ( Exception e ) {
            log( "Unable to get the environment" );
            log( e );
        }

        return ( environment );
    }

    /**
     * Creates every missing directory but applies chmod only to dirPath itself. The booleans from
     * mkdirs and chmod are not read, so this returns true unless an exception escapes.
     */
    public static boolean mkdirs( String dirPath, String permissions )
    {
        boolean success = true;
        try {
            File newDir = new File( dirPath );
            newDir.mkdirs();
            chmod( permissions, dirPath );
        }
        catch ( Exception e ) {
            success = false;
            log( e );
        }
        return ( success );
    }

    /**
     * Returns the canonical path of TempFiles' default directory, or its absolute path when that
     * cannot be resolved. It serves as the working directory for the lookup commands.
     */
    static String getTempDir()
    {
        String tempDir = "";

        File tmpDir = TempFiles.getDefaultDirectory();
        try {
            // Prefer the canonical path, fall back to the absolute one
            tempDir = tmpDir.getCanonicalPath();
        }
        catch ( Exception ex ) {
            tempDir = tmpDir.getAbsolutePath();
        }

        return ( tempDir );
    }

    /**
     * Both lookups pass zos.zos, so the path and environment lookups write and delete the same
     * file.
     */
    static String tempFilename( String basename )
    {
        String tempDir = "";

        File tempFile = new File( TempFiles.getDefaultDirectory(), basename );
        try {
            // Prefer the canonical path, fall back to the absolute one
            tempDir = tempFile.getCanonicalPath();
        }
        catch ( Exception ex ) {
            tempDir = tempFile.getAbsolutePath();
        }
        return ( tempDir );
    }

    private static void log( String message )
    {
        startLog();
        log.write( message );
    }

    private static void log( Exception e )
    {
        startLog();
        log.write( e );
    }

    private static void startLog()
    {
        if ( log == null ) {
            log = new Log( logFilename );
        }
    }

}
