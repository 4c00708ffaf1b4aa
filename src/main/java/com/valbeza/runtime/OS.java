package com.valbeza.runtime;

import com.valbeza.io.Log;

import java.io.File;

/**
 * Provides routines which compensate for differences between various 
 * operating systems.
 */
public class OS
{
    /**
     * Suffixes that mark a 32-bit or 64-bit architecture.
     */
    final static public String X32Architecture = "-x32";
    final static public String X64Architecture = "-x64";

    static private final Log log = new Log( "os" );

    /**
     * Lowercased OS name, cached on first use. On Windows it is the registry ProductName when one
     * is present.
     */
    static private String osName = null;

    /**
     * Returns whether the operating system is Windows.
     * This refers to all Windows-based computers from Microsoft.
     */
    public static boolean isWindows() 
    {
        String osName = getOsName();
        // "microsoft windows" covers a registry ProductName that starts that way instead of with
        // "win".
        return ( osName.startsWith( "win" ) || osName.startsWith( "microsoft windows" ) );
    }

    /**
     * Returns whether the Windows version number begins with "6",
     * such as Windows Vista, Windows Server 2008, Windows 7 and Windows 8.
     */
    public static boolean isSecureWindows()
    {
        boolean secure = false;

        if ( isWindows() ) {
            // Begins with "6", such as "6.2"
            secure = ( System.getProperty( "os.version", "" ).startsWith( "6" ) );
        }

        return ( secure );
    }

    /**
     * On Windows, returns whether the OS name contains "vista".
     */
    public static boolean isWindowsVista()
    {
        boolean vista = false;
        String osName = getOsName();
        if ( isWindows() ) {
            // Requires "vista" past index 0, so a name that starts with "vista" does not count.
            vista = ( osName.indexOf( "vista" ) > 0 );
        }
        return ( vista );
    }

    /**
     * On Windows, returns whether this is Windows 7.
     */
    public static boolean isWindows7()
    {
        boolean windows7 = false;
        String osName = getOsName();
        if ( isWindows() ) {
            // Finds any "7" after the first character, such as "windows 7 professional". This can
            // also match other digits in the name.
            windows7 = ( osName.indexOf( "7" ) > 0 );
            // If the name says Vista, os.version 6.1 still means Windows 7.
            if ( ( windows7 == false ) &&
                ( isWindowsVista() ) ) {
                String version = getVersion();
                windows7 = ( "6.1".equals( version ) );
            }
        }
        return ( windows7 );
    }

    /**
     * On Windows, returns whether this is Windows 8.
     */
    public static boolean isWindows8()
    {
        boolean isWindows8 = false;
        String osName = getOsName();
        if ( isWindows() ) {
            isWindows8 = ( osName.indexOf( "8" ) > 0 );
            if ( ( isWindows8 == false ) &&
                ( isWindowsVista() )) {
                String version = getVersion();
                // os.version 6.2 and 6.3 are both treated as Windows 8.
                isWindows8 = ( "6.2".equals( version ) ||
                    "6.3".equals( version ) );
            }
        }
        return ( isWindows8 );
    }

    /**
     * On Windows, returns whether this is Windows 10.
     */
    public static boolean isWindows10()
    {
        boolean isWindows10 = false;
        String osName = getOsName();
        if ( isWindows() ) {
            // Any "10" after the first character matches.
            isWindows10 = ( osName.indexOf( "10" ) > 0 );
            if ( ( isWindows10 == false ) &&
                ( isWindowsVista() ) ) {
                String version = getVersion();
                isWindows10 = ( "6.4".equals( version ) );
            }
        }
        return ( isWindows10 );
    }

    /**
     * This identifies Windows 2000.  The first clue comes from the
     * OS name, whereas the Windows directory is used afterward to distinguish
     * it from other versions of 2000.
     * @return <code>true</code> if the OS is Windows 2000<br>
     * <code>false</code> if the OS is not Windows 2000.
     */
    public static boolean isWindows2000()
    {
        boolean windows2000 = false;
        if ( isWindows() ) {
            String osName = getOsName();
            String windowsDirectory = null;
            if ( osName.indexOf( "2000" ) > 0 ) {
                // The directory is only looked up when the name contains "2000".
                windowsDirectory = WindowsDirs.getWindowsDirectory().toLowerCase();
            }
            // winnt directory indicates it's not XP or Server 2003
            if ( ( windowsDirectory != null ) && 
                ( windowsDirectory.indexOf( "winnt" ) > 0 ) ) {
                windows2000 = true;
            }
        }
        return ( windows2000 );
    }

    /**
     * Returns whether the windows version is Windows NT.
     */
    public static boolean isWindowsNT()
    {
        String osName = getOsName();
        return ( isWindows() && ( osName.indexOf( "nt" ) > 0 ) );
    }

    /**
     * This identifies Windows XP, but not 2000 or Server 2003.
     */
    public static boolean isWindowsXP()
    {
        boolean windowsXP = false;

        String osName = getOsName();
        if ( isWindows() ) {
            // getOsName already lowercases, so this has no effect.
            osName = osName.toLowerCase();
            // Check for xp in the OS name
            if ( osName.indexOf( "xp" ) > 0 ) {
                // XP is recognized either from "xp" in the name or from a "2000" name with a
                // "windows" directory.
                windowsXP = true;
            }
            // Not xp, so might it be windows 2000?
            else if ( osName.indexOf( "2000" ) > 0 )
            {
                // Windows directory must be "windows" not "winnt"
                // to identify this as XP instead of 2000
                String windowsDirectory = WindowsDirs.getWindowsDirectory().toLowerCase();
                // Don't allow null, and windows directory indicates it's doubtfully windows 2000
                if ( ( windowsDirectory != null ) && 
                    ( windowsDirectory.indexOf( "windows" ) > 0 ) ) {
                    windowsXP = true;
                }
            }
        }
        return ( windowsXP );
    }

    /**
     * This identifies Windows Server 2003.
     */
    public static boolean isWindowsServer2003()
    {
        boolean server2003 = false;

        String osName = getOsName();
        if ( isWindows() ) {
            osName = osName.toLowerCase();
            // Check for server and 2003 in the OS name
            if ( ( osName.indexOf( "server" ) > 0 ) &&
                ( osName.indexOf( "2003" ) > 0 ) ) {
                server2003 = true;
            }
        }
        return ( server2003 );
    }

    /**
     * This identifies Windows Server 2008.
     */
    public static boolean isWindowsServer2008()
    {
        boolean server2008 = false;

        String osName = getOsName();
        if ( isWindows() ) {
            osName = osName.toLowerCase();
            // Check for server and 2008 in the OS name
            if ( ( osName.indexOf( "server" ) > 0 ) &&
                ( osName.indexOf( "2008" ) > 0 ) ) {
                server2008 = true;
            }
        }
        return ( server2008 );
    }

    /**
     * Returns whether the windows version is Windows 98.
     */
    public static boolean isWindows98()
    {
        String osName = getOsName();
        return ( isWindows() && ( osName.indexOf( "98" ) > 0 ) );
    }

    /**
     * Returns whether the windows version is Windows 95.
     */
    public static boolean isWindows95()
    {
        String osName = getOsName();
        return ( isWindows() && ( osName.indexOf( "95" ) > 0 ) );
    }

    /**
     * Returns whether the operating system is Linux, Unix, or 
     * Macintosh OS X.
     */
    public static boolean isUnix() 
    {
        String osName = getOsName();
        // Mac OS X counts as Unix, so the Unix-first branches in this class take it.
        return (    osName.indexOf( "unix" ) >= 0 
                 || isLinux()
                 || isAix()
                 || isHpUnix()
                 || isSolaris()
                 || isMpeUnix()
                 || isMacOsX() );
    }

    public static boolean isLinux() 
    {
        String osName = getOsName();
        return ( osName.indexOf( "linux" ) >= 0 ); 
    }

    public static boolean isAix() 
    {
        String osName = getOsName();
        return ( osName.indexOf( "aix" ) >= 0 ); 
    }

    public static boolean isHpUnix() 
    {
        String osName = getOsName();
        return (      osName.indexOf( "hp-ux" ) >= 0
                   || osName.indexOf( "hpux" ) >= 0 
                   || osName.indexOf( "irix" ) >= 0 ); 
    }

    public static boolean isSolaris() 
    {
        String osName = getOsName();
        return (      osName.indexOf( "solaris" ) >= 0
                   || osName.indexOf( "sunos" ) >= 0 ); 
    }

    public static boolean isMacOsX()
    {
        String osName = getOsName();
        // The presence of mrj.version also marks Mac OS X.
        return ( System.getProperty( "mrj.version" ) != null ||
            ( osName.indexOf( "mac os x" ) >= 0 ) );
    }

    public static boolean isMac() 
    {
        String osName = getOsName();
        return ( osName.indexOf( "mac os" ) >= 0 || osName.indexOf( "macos" ) >= 0 );
    }

    public static boolean isOs2() 
    {
        String osName = getOsName();
        return ( osName.indexOf( "os/2" ) >= 0 ); 
    }

    public static boolean isNetware() 
    {
        String osName = getOsName();
        return ( osName.indexOf( "netware" ) >= 0 ); 
    }

    public static boolean isMpeUnix() 
    {
        String osName = getOsName();
        return ( osName.indexOf( "mpe/ix" ) >= 0 ); 
    }

    /**
     * Returns the operating system name in lowercase.
     */
    public static String getOsName()
    {
        // The cache is filled once. Every later call logs the cached name again.
        if ( osName == null ) {
            osName = System.getProperty( "os.name", "" ).toLowerCase();
            logMessage( "os name: " + osName );
            // Get the actual os name from the registry
            if ( osName.startsWith( "win" ) ) {
                String productName = WindowsRegistry.getStringData( "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion", "ProductName" );
                if ( ( productName != null ) &&
                    ( productName.length() > 0 ) ) {
                    osName = productName.toLowerCase();
                    logMessage( "windows os name: " + osName );
                }
                else {
                    logMessage( "no product name defined in registry" );
                }
            }
        }
        else {
            logMessage( "os name: " + osName );
        }
        return ( osName );
    }

    /**
     * Returns the operating system version.
     */
    public static String getVersion()
    {
        return ( System.getProperty( "os.version", "" ) );
    }

    public static void sleep( long ms )
    {
        try {
            Thread.sleep( ms );
        }
        catch ( Exception ex ) {
            // IGNORE
        }
    }

    public static void yield()
    {
        Thread.yield();
    }

    /**
     * Permissions are applied only on Unix, using chmod syntax such as "755". On Windows only the
     * directories are created.
     */
    public static void mkdirs( File directory, String permissions )
    {
        directory.mkdirs();
        if ( isUnix() ) {
            UnixCommands.chmod( permissions, directory.getPath() );
        }
    }

    public static String getSystemPath()
    {
        String path = null;

        try {
            if ( isUnix() )  {
                path = UnixCommands.getSystemPath();
            }
            else if ( isWindows() )  {
                path = WindowsCommands.getSystemPath();
            }
        }
        catch ( Exception e ) {
            // A failure gives "". A platform that is neither Unix nor Windows gives null.
            path = "";
        }

        return ( path );
    }

    /**
     * Creates a symbolic or shortcut link from the link filename to the
     * first filename.  The filenames must contain the absolute path.
     */
    public static boolean ln( String filename, String linkFilename )
    {
        boolean alreadyOrCreated = false;

        try {
            if ( isUnix() ) {
                UnixCommands.ln( filename, linkFilename );
                // Success is judged by the link path existing afterwards, not by the command's
                // result.
                alreadyOrCreated = ( new File( linkFilename ).exists() );
            }
            else if ( isWindows() ) {
                alreadyOrCreated = WindowsCommands.createLink( filename, linkFilename );
            }
        }
        catch ( Exception ex ) {
            alreadyOrCreated = false;
        }

        return ( alreadyOrCreated );
    }

    /**
     * Returns the system's environment variables.
     */
    public static String[] getEnvironment() 
    {
        String[] environment = null;

        try {
            if ( isUnix() ) {
                environment = UnixCommands.getEnvironment();
            }
            else if ( isWindows() ) {
                environment = WindowsCommands.getEnvironment();
            }
        }
        catch ( Exception ex ) {
            // IGNORE
        }

        return ( environment );
    }

    /**
     * Returns a new array one longer than the input, with newArg last. Each call copies the array,
     * so building an array of n items this way costs O(n²).
     */
    public static String[] addArg( String[] args, String newArg )
    {
        String[] newArgs = new String[ args.length + 1 ];
        System.arraycopy( args, 0, newArgs, 0, args.length );
        newArgs[ args.length ] = newArg;
        return ( newArgs );
    }

    /**
     * Platforms other than Windows or Linux return false. That includes Mac OS X, even though it
     * counts as Unix.
     */
    public static boolean installService( String name, String appExecutable )
    {
        boolean success = false;
        if ( isWindows() ) {
            WindowsServices wInstall = new WindowsServices();
            success = wInstall.installService( name, appExecutable );
        }
        else if ( isLinux() ) {
            LinuxServices lInstall = new LinuxServices();
            success = lInstall.installService( name, appExecutable );
        }
        return ( success );
    }
    
    /**
     * name is not used. Removal is keyed only on the executable.
     */
    public static boolean removeService( String name, 
        String appExecutable )
    {
        boolean success = false;
        if ( isWindows() ) {
            WindowsServices wRemove = new WindowsServices();
            success = wRemove.removeService( appExecutable );
        }
        else if ( isLinux() ) {
            LinuxServices lRemove = new LinuxServices();
            success = lRemove.removeService( appExecutable );
        }
        return ( success );
    }
    
    public static boolean supportServices()
    {
        boolean support = false;
        if ( isWindows() ) {
            WindowsServices wSupport = new WindowsServices();
            support = wSupport.supportServices();
        }
        else if ( isLinux() ) {
            LinuxServices lSupport = new LinuxServices();
            support = lSupport.supportServices();
        }
        return ( support );
    }
    
    private static void logMessage( String message )
    {
        log.write( message );
    }
}
