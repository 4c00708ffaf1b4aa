/*
 * Registers an executable as a boot-time init script on Linux and removes it again, choosing the
 * tool from the first line of /etc/issue. installService writes a small shell script into
 * /etc/init.d named after the executable's file name and makes it executable through
 * UnixCommands.chmod. It then runs update-rc.d on Debian-style systems or chkconfig on Red
 * Hat-style ones, and removeService reverses this. The style checks all read the name through
 * getDistroName, which caches it in a static field shared by every instance. On any other
 * distribution both service methods do nothing and return false.
 */
package com.valbeza.runtime;

import com.valbeza.io.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public class LinuxServices
{
    // Log file
    static private final Log log = new Log( "linux" );
    
    private static String distroName = null;
    
    /**
     * Returns true once the matching branch has written the script and run the registration
     * command. The value runCommand returns is not read, so only a thrown exception makes the
     * result false. Example: /opt/app/run.sh gives /etc/init.d/run.sh containing cd /opt/app and
     * then sh run.sh.
     */
    public boolean installService( String title, String appExecutable )
    {
        boolean success = false;
        
        // Overwrite any existing script, if any
        File appFile = new File( appExecutable );
        String filename = "/etc/init.d/".concat( appFile.getName() );
        File target = new File( filename );
        try {
            // Debian is checked first, so backtrack, which appears in both the Debian and Red Hat
            // lists, takes this branch.
            if ( isDebianStyleDistro() ) {
                target.delete();
                
                log.write( "begin writing shell script in " + filename );
                FileOutputStream out = new FileOutputStream( filename );
                PrintWriter writer = new PrintWriter( out );
                writer.println( "#!/bin/sh" );
                // The script changes into the executable's directory before running it with sh, so
                // relative paths inside it resolve against that directory.
                writer.println( "cd " + Exec.quoteArg( appFile.getParent() ) );
                writer.println( "sh " + Exec.quoteArg( appFile.getName() ) );
                writer.close();
                out.close();
                log.write( "end shell script" );

                // chmod +x filename
                UnixCommands.chmod( "+x", target.getPath() );
                
                // update-rc.d links the script to start at sequence 80 in runlevels 2 to 5 and to
                // stop at sequence 30 in runlevels 0, 1 and 6.
                String command = "update-rc.d -f " + appFile.getName() + " start 80 2 3 4 5 . stop 30 0 1 6 .";
                log.write( "command: " + command );
                Exec.runCommand( command );
                success = true;
            }
            else if ( isRedHatStyleDistro() ) {
                target.delete();
                
                // Create the service file
                // /etc/init.d/hello
                log.write( "begin writing shell script in " + filename );
                FileOutputStream out = new FileOutputStream( filename );
                PrintWriter writer = new PrintWriter( out );
                writer.println( "#!/bin/sh" );
                // chkconfig reads this header as runlevels 2, 3, 4 and 5, start priority 80 and
                // stop priority 30, the same numbers as the Debian branch. The title only appears
                // in the description line below.
                writer.println( "# chkconfig: 2345 80 30" );
                writer.println( "# description: " + title );
                writer.println( "cd " + Exec.quoteArg( appFile.getParent() ) );
                writer.println( "sh " + Exec.quoteArg( appFile.getName() ) );
                writer.close();
                out.close();
                log.write( "end shell script" );

                // chmod +x filename
                UnixCommands.chmod( "+x", target.getPath() );

                // Register it to run
                // chkconfig hello --add
                String args = "chkconfig " + appFile.getName() + " --add";
                log.write( "command: " + args );
                Exec.runCommand( args );
                
                success = true;
            }
        }
        catch ( Exception ex ) {
            // Any failure, including an I/O error while writing into /etc/init.d, is logged and
            // leaves success false. Steps that already ran, such as a written script, stay in
            // place.
            log.write( ex );
        }
        return success;
    }
    
    /**
     * Derives the script name from the executable's file name in the same way as installService.
     * It deregisters the service with the distribution's tool, then deletes the script, and
     * returns false on an unrecognised distribution or when any step throws.
     */
    public boolean removeService( String appExecutable )
    {
        boolean success = false;
        File appFile = new File( appExecutable );
        String filename = "/etc/init.d/".concat( appFile.getName() );
        try {
            File target = new File( filename );
            if ( isDebianStyleDistro() ) {
                String args = "update-rc.d -f " + appFile.getName() + " remove";
                Exec.runCommand( args );
                log.write( "command: " + args );
                target.delete();
                success = true;
            }
            else if ( isRedHatStyleDistro() ) {
                String args = "chkconfig --delete " + appFile.getName();
                Exec.runCommand( args );
                log.write( "command: " + args );
                target.delete();
                success = true;
            }
        }
        catch ( Exception ex ) {
            log.write( ex );
        }
        return success;
    }

    public boolean isDebianStyleDistro()
    {
        boolean isDebianStyle = false;
        
        // Debian style
        // getDistroName returns null when /etc/issue is missing or empty, which matches nothing.
        String distro = getDistroName();
        distro = distro == null ? "" : distro.toLowerCase();
        // A case-insensitive prefix test: a first line such as Linux Mint 21 lowercases to linux
        // mint 21 and matches.
        if ( distro.startsWith( "debian" ) ||
            distro.startsWith( "ubuntu" ) ||
            distro.startsWith( "knoppix" ) ||
            distro.startsWith( "linux mint" ) ||
            distro.startsWith( "backtrack" ) ||
            distro.startsWith( "kubuntu" ) ||
            distro.startsWith( "xubuntu" ) ||
            distro.startsWith( "lubuntu" ) )
        {
            isDebianStyle = true;
        }
        
        return isDebianStyle;
    }

    public boolean isRedHatStyleDistro()
    {
        boolean isRedHatStyle = false;

        // Red Hat style
        String distro = getDistroName();
        distro = distro == null ? "" : distro.toLowerCase();
        // Uses the same prefix test as the Debian check; these names select the chkconfig branches
        // of installService and removeService.
        if ( distro.startsWith( "redhat" ) ||
            distro.startsWith( "red hat" ) ||
            distro.startsWith( "fedora" ) ||
            distro.startsWith( "centos" ) ||
            distro.startsWith( "backtrack" ) ||
            distro.startsWith( "oracle" ) ||
            distro.startsWith( "mandriva" ) ||
            distro.startsWith( "pclinuxos" ) ||
            distro.startsWith( "suse" ) ||
            distro.startsWith( "opensuse" ) ||
            distro.startsWith( "mageia" ) )
        {
            isRedHatStyle = true;
        }
        
        return isRedHatStyle;
    }

    /**
     * Neither service method has a branch for this style, and supportServices does not consult it.
     */
    public boolean isBsdStyleDistro()
    {
        boolean isBsdStyle = false;

        // BSD
        String distro = getDistroName();
        distro = distro == null ? "" : distro.toLowerCase();
        if ( distro.startsWith( "bsd" ) ||
            distro.startsWith( "freebsd" ) ||
            distro.startsWith( "slackware" ) ||
            distro.startsWith( "arch linux" ) ||
            distro.startsWith( "gentoo" ) )
        {
            isBsdStyle = true;
        }
        
        return isBsdStyle;
    }

    /**
     * True only for the two styles installService can handle. OS.supportServices calls this on
     * Linux.
     */
    public boolean supportServices()
    {
        return ( isDebianStyleDistro() ||
            isRedHatStyleDistro() );
    }

    public String getDistroName()
    {
        // Once a read succeeds the static field is set, so later calls on any instance skip the
        // file. While the field stays null, the file is tried again on each call.
        if ( distroName == null ) {
            try {
                File targetFile = new File( "/etc/issue" );
                if ( targetFile.exists() ) {
                    FileInputStream fstream = new FileInputStream( targetFile );
                    InputStreamReader in = new InputStreamReader( fstream );
                    BufferedReader br = new BufferedReader( in );
                    
                    int newlineIndex;
                    // Only the first line names the distro
                    String strLine = br.readLine();
                    if ( strLine != null ) {
                        // Leading or trailing whitespace not allowed
                        distroName = strLine.trim();
                        // Do not allow a newline!
                        newlineIndex = distroName.indexOf( '\n' );
                        if ( newlineIndex > 0 ) {
                            distroName = distroName.substring( 0, newlineIndex );
                        }
                    }
                    
                    // Close the input stream
                    br.close();
                    in.close();
                    fstream.close();
                    log.write( "distro name: " + distroName );
                }
                else {
                    log.write( "unable to find /etc/issue" );
                }
            }
            catch ( Exception ex ) {
                log.write( ex );
            }
        }
        
        return distroName;
    }

}
