package com.valbeza.runtime;

import com.valbeza.io.FileSystem;
import com.valbeza.io.Log;
import com.valbeza.io.MakeDirs;
import com.valbeza.io.TempFiles;
import com.valbeza.lang.LangUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Builds a MacOS app launcher with information about an application or
 * title and an icon to display in the dock. The app launcher can be either
 * a command script file or an app directory structure.
 */
public class MacOS
implements JavaLauncherConstants {

    // Logging...
    public static final String MacOSLogFilename = "maccmds";
    public static final String PackageInfoFilename = "PkgInfo";
    public static final String PackageIconFilename = "mac-installer.icns";

    // Aplication directories and files...
    public static final String MacAppDir = "/Applications";
    public static final String LaunchScriptExtension = ".command";
    public static final String MacAppDirExtension = ".app";
    public static final String ContentsDirName = "Contents";
    public static final String MacOsDirName = "MacOS";
    public static final String ResourcesDirName = "Resources";
    public static final String DefaultJavaIconFilename = "JavaApp.icns";
    public static final String InfoPropertyFilename = "Info.plist";

    // Info.plist string variables
    public static final String StringTemplate = "<string>";
    public static final String EndStringTemplate = "</string>";
    public static final String StringIndent = "            ";

    public static final String PlatformName = "MacOsX";

    // Java system locations...
    public static final String JavaSystemFrameworkDir = "/System/Library/Frameworks/JavaVM.framework/Versions";
    public static final String JavaVMFrameworkDir = "/Library/Java/JavaVirtualMachines";
    public static final String JavaPlugInsDir = "/Library/Internet Plug-Ins/JavaAppletPlugin.plugin";
    private static final boolean debugging = false;
    private static final String DesktopSubdirectory = "Desktop";
    private static final String BlankString = "";

    private static UnixMenu unixMenu;
    private static Log log;
    private static File tempDir = TempFiles.getDefaultDirectory();

    // Java Launcher Resources
    private static final String JavaAppMacLauncher = "JavaMacLauncher.bin";
    private static final String StartApp = "startapp.bin";
    private static final String StartAppAsAdmin = "startapp-admin.bin";
    private static final String LanguageProjectExtension = ".lproj";
    private static final String InfoAppTemplateFilename = "InfoAppTemplate.plist";

    // Resource/Info.plist placeholders...
    private static final String LaunchScriptTemplate = "JEX_LaunchScript";
    private static final String MenuIconNameTemplate = "JEX_MenuIconName";
    private static final String MenuLongNameTemplate = "JEX_MenuLongName";
    private static final String PackageVersionTemplate = "JEX_PackageVersion";
    private static final String PackageCopyrightTemplate = "JEX_PackageCopyright";
    private static final String BundleIdentifierTemplate = "JEX_BundleIdentifier";

    // Login item creation
    private static final String LibrarySubdirectory = "Library";
    private static final String PreferencesSubdirectory = "Preferences";
    private static final String LoginWindowFilename = "loginwindow.plist";

    // Members...
    private List createdDirs = null;
    
    private String installDir = BlankString;
    private String workingDir = BlankString;
    private String launchDirName = BlankString;
    private String submenu = BlankString;
    private String longName = BlankString;
    private String shortName = BlankString;
    private String executableFile = BlankString;
    private String bundleIdentifier = BlankString;
    private String commandLineArguments = BlankString;
    private String iconFilename = BlankString;
    private String splashFile = BlankString;
    private boolean runAsAdmin = false;
    private boolean allUsers = false;

    /*
     * Constructor...
     */
    public MacOS() {
        // Open the log file
        log = new Log(MacOSLogFilename);
        unixMenu = new UnixMenu(log);
    }

    public MacOS(Log log) {
        MacOS.log = log;
        unixMenu = new UnixMenu(MacOS.log);
    }

    /*
     * Determine the desktop directory
     */
    public static String getDesktopDirectory() {
        String desktop = DesktopSubdirectory;
        // We haven't found the desktop so build
        // it the desktop from the user's home directory
        File file = new File(System.getProperty("user.home"));
        // If there is no home directory, the relative name "Desktop" is returned. That name
        // resolves against the current directory.
        if ((file != null) && file.exists()) {
            file = new File(file, DesktopSubdirectory);
            desktop = file.getPath();
        } else {
            log.write("Unable to get the user's home directory");
            log.write("and therefore unable to get the desktop dir");
        }
        return desktop;
    }

    public static void setTempDir(File dir) {
        tempDir = dir;
    }

    public static boolean isError() {
        return(LangUtilities.isError());
    }

    public static Exception getLastException() {
        return(LangUtilities.getLastException());
    }

    public static String getLastError() {
        return(LangUtilities.getLastError());
    }

    public static void clearError() {
        LangUtilities.clearError();
    }

    /*
     * Setters...
     */
    public void setSubmenu(String value) {
        // Callers may use '/' in submenu paths; it is converted to the platform separator.
        value = value.replace('/', File.separatorChar);
        submenu = value;
    }

    public void setInstallDir(String value) {
        installDir = value;
        // installDir and workingDir each default to the other when still empty. Whichever is set
        // first also fills the other one.
        if ((workingDir == null) || (workingDir.length() <= 0)) {
            workingDir = installDir;
        }
    }

    public void setWorkingDir(String value) {
        workingDir = value;
        if ((installDir == null) || (installDir.length() <= 0)) {
            installDir = workingDir;
        }
    }

    public void setLaunchDirName(String value) {
        launchDirName = value;
        unixMenu.setLaunchDirName(value);
    }

    public void setLongName(String value) {
        longName = value;
    }

    public void setShortName(String value) {
        shortName = value;
    }

    public void setExecutableFile(String value) {
        executableFile = value;
    }

    public void setBundleIdentifier(String value) {
        bundleIdentifier = value;
    }

    public void setCommandLineArguments(String value) {
        commandLineArguments = value;
    }

    public void setRunAsAdmin(boolean value) {
        runAsAdmin = value;
    }

    public void setAllUsers(boolean value) {
        allUsers = value;
    }

    public void setIconFilename(String value) {
        iconFilename = value;
    }

    public void setSplashFile(String value) {
        splashFile = value;
    }

    /*
     * Public interface...
     */
    public String addLaunchScript() {
        return addLaunchScript(false, false, BlankString, false);
    }

    /*
     * Create a ".command" launch script for the app through UnixMenu and,
     * if requested, link it on the desktop. Returns the script's name.
     */
    public String addLaunchScript(boolean isJavaApp, boolean runAsAdmin, String javaOptions, boolean addDesktopLink) {

        String scriptName = shortName;
        // The ".command" suffix is added only when missing, so "Tool" and "Tool.command" both give
        // "Tool.command".
        if (!scriptName.endsWith(LaunchScriptExtension)) {
            scriptName = shortName + LaunchScriptExtension;
        }
        log.write("unix launch script name: " + scriptName);

        unixMenu.setSubmenu(submenu);
        unixMenu.setInstallDir(installDir);
        unixMenu.setWorkingDir(workingDir);
        // This replaces any value given to setLaunchDirName: the script's launch directory is
        // always installDir.
        unixMenu.setLaunchDirName(installDir);
        unixMenu.setLongName(longName);
        unixMenu.setShortName(scriptName);
        unixMenu.setExecutableFile(executableFile);
        unixMenu.setCommandLineArguments(commandLineArguments);
        unixMenu.setIconFilename(iconFilename);
        // The menu gets the runAsAdmin field, while the script call below gets the runAsAdmin
        // parameter. The two can differ.
        unixMenu.setRunAsAdmin(this.runAsAdmin);
        unixMenu.setAllUsers(allUsers);
        unixMenu.addLaunchScript(isJavaApp, runAsAdmin, javaOptions, false, false, false);
        if (addDesktopLink) {
            addDesktopLink(installDir, scriptName, longName);
        } else {
            log.write("No desktop icon created for " + scriptName);
        }
        File scriptFile = new File(installDir, scriptName);
        // Registered under longName. A later launcher with the same long name replaces this path.
        CommandMap.put(longName, scriptFile.getPath());
        return scriptName;
    }

    /*
     * Create a launcher for the app; see createLauncher.
     */
    public String addMacLauncher(boolean isJavaApp, boolean runAsAdmin, String javaOptions,
    					String version,
    					String minimumJvm, String maximumJvm, String jvmVersion,
    					String copyright, String splashFile) {

        return createLauncher(isJavaApp, runAsAdmin, javaOptions,
        					version,
        					jvmVersion, BlankString, BlankString,
        					copyright, false);
    }

    public String addMacLauncher(boolean isJavaApp, boolean runAsAdmin, String javaOptions,
    					String version,
    					String minimumJvm, String maximumJvm, String jvmVersion,
    					String copyright, String splashFile,
                        boolean addDesktopLink) {

        return createLauncher(isJavaApp, runAsAdmin, javaOptions,
        					version,
        					jvmVersion, BlankString, BlankString,
        					copyright, addDesktopLink);
    }

    public String addMacLauncher(boolean isJavaApp, boolean runAsAdmin, String javaOptions,
    					String version,
    					String minimumJvm, String maximumJvm, String jvmVersion,
    					String copyright, String splashFile,
                        boolean addDesktopLink, boolean runBundleAsAdmin) {

        // runBundleAsAdmin sets the field that picks startapp-admin.bin for the bundle. The
        // runAsAdmin argument is only handed on to the launch script path.
        this.runAsAdmin = runBundleAsAdmin;

        return createLauncher(isJavaApp, runAsAdmin, javaOptions,
        					version,
        					jvmVersion, BlankString, BlankString,
        					copyright, addDesktopLink);
    }

    /**
     * This will create a usable launcher for the specified files.
     * @param isJavaApp boolean: true if Java will be used to run the launcher.
     * @param runAsAdmin boolean: passed on to the launch script.
     * @param javaOptions String: the Java options for the launcher.
     * @param version String: the app version.
     * @param jvmVersion String: passed on to the launcher properties file.
     * @param jvmWarning String: passed on to the launcher properties file.
     * @param jvmOk String: passed on to the launcher properties file.
     * @param copyright String: the copyright info for the app.
     * @param addDesktopLink boolean: true to link the launcher on the desktop.
     * @return String: the app name if successful.
     */
    public String createLauncher(boolean isJavaApp, boolean runAsAdmin, String javaOptions,
                        String version,
                        String jvmVersion, String jvmWarning, String jvmOk,
                        String copyright, boolean addDesktopLink) {

        String appName = addLauncher(isJavaApp, runAsAdmin, javaOptions, version, copyright, addDesktopLink);
        // The launcher properties file is written only for Java apps, and only when a bundle name
        // came back. Failed builds return null and leave no properties file.
        if (isJavaApp) {
            if ((appName != null) && (appName.length() > 0)) {
                JavaLauncher.createPropertiesFile(longName, installDir, workingDir, javaOptions, executableFile, commandLineArguments, jvmVersion, jvmWarning, jvmOk);
            }
        }

        return appName;
    }

    /*
     * Create an app launcher on the desktop using the specified executable file.
     */
    public String createAppLauncher(String appPath, String version, String copyright, boolean addDesktopLink) {

        boolean ok = false;
        String appName;
        String nameToUse;
        if (longName.length() > 0) {
            nameToUse = longName;
        } else {
            nameToUse = shortName;
        }
        appName = nameToUse + MacAppDirExtension;
        log.write("creating app launcher: " + appName);

        File contentsDir = buildAppDirTree(appName);
        if (contentsDir == null) {
            log.write("unable to build app dir tree");
        } else {
            // build the resources directory
            String iconFileToUse = copyIconToResources(contentsDir);

            // copy the app to MacOS
            File file = new File(appPath);
            // appPath is tried as given first, then relative to installDir. The file is copied
            // into MacOS under its own name.
            if (!file.exists()) {
                file = new File(installDir, appPath);
            }
            ok = copyFileToMacOS(contentsDir, file, file.getName());

            // if all's still ok, build the PkgInfo file
            if (ok) {
                ok = copyPackageInfo(contentsDir);
            }
    
            // if all's still ok, build the Info.plist file
            if (ok) {
                ok = buildInfoProperty(contentsDir, nameToUse, iconFileToUse, version, copyright);
            }
    
            // build success so make a link to it in /Applications
            // and a second one on the Desktop
            if (ok) {
                if (addDesktopLink) {
                    addDesktopLink(installDir, appName);
                } else {
                    log.write("No desktop icon created for " + appName);
                }
            } else {
                log.write("not ok after buildInfoProperty");
            }
        }

        // if not ok, then remove the partially built structure.
        if (!ok) {
            // get rid of the partially-built structure
            File deadWood = new File(installDir, appName);
            if (deadWood.exists()) {
                // remove the directory
                FileSystem.removeDirectory(deadWood);
            }
            // and indicate that there is no app name
            appName = null;
        }

        return appName;
    }

    /*
     * Build a directory tree for a Mac launcher
     * installDir/Title.app/
     * installDir/Title.app/Contents/
     * installDir/Title.app/Contents/MacOS/
     * installDir/Title.app/Contents/Resources/
     */
    public File buildAppDirTree(String title) {

        File result = null;
        boolean ok = false;

        // if the title doesn't end in .app
        if (!title.endsWith(MacAppDirExtension)) {
            // add the .app suffix so that Mac OS will recognize it
            title = title + MacAppDirExtension;
        }
        // set up the app directory tree
        File appDir = new File(installDir, title);

        // if it already exists,
        if (appDir.exists()) {
            // start over...get rid of it all
            FileSystem.removeDirectory(appDir);
        }

        // create the app directory
        ok = makeDir(installDir, title);
        if (ok) {
            // create the contents directory
            ok = makeDir(appDir, ContentsDirName);
            if (!ok) {
                log.write("unable to create Mac contents directory");
            } else {
                // build the file structure
                File contentsDir = new File(appDir, ContentsDirName);

                // first the MacOS directory
                ok = makeDir(contentsDir, MacOsDirName);
                if (!ok) {
                    log.write("unable to create Mac OS directory");
                }

                // then the resources directory
                ok = makeDir(contentsDir, ResourcesDirName);
                if (!ok) {
                    log.write("unable to create Mac resources directory");
                } else {
                    // add directories for the languages with which we are familiar
                    File resources = new File(contentsDir, ResourcesDirName);

                    // and country.lproj subdirectories as needed
                    makeDir(resources, Locale.ENGLISH.getLanguage() + LanguageProjectExtension);
                    makeDir(resources, "es" + LanguageProjectExtension);
                    makeDir(resources, Locale.GERMAN.getLanguage() + LanguageProjectExtension);
                    makeDir(resources, Locale.FRENCH.getLanguage() + LanguageProjectExtension);
                    makeDir(resources, "pl" + LanguageProjectExtension);
                    makeDir(resources, Locale.JAPANESE.getLanguage() + LanguageProjectExtension);
                    makeDir(resources, Locale.SIMPLIFIED_CHINESE.getLanguage() + LanguageProjectExtension);
                    makeDir(resources, Locale.TRADITIONAL_CHINESE.getLanguage() + LanguageProjectExtension);
                    makeDir(resources, Locale.ITALIAN.getLanguage() + LanguageProjectExtension);
                    makeDir(resources, "pt" + LanguageProjectExtension);
                    makeDir(resources, "nl" + LanguageProjectExtension);
                }

                // if things are still working
                if (ok) {
                    // then save the main app
                    result = contentsDir;
                }
            }
        } else {
            log.write("unable to create Mac app directory");
        }

        return result;
    }

    /*
     * Remove the specified launch script
     */
    public void deleteLaunchScript(String scriptName) {

        // get the script file
        File file = new File(scriptName);
        // A relative scriptName resolves against the current directory, not installDir. A missing
        // file is silently ignored.
        if (file.exists()) {
            // remove the file
            file.delete();
        }
    }

    /*
     * Provide access to the subdirectories that were created.
     */
    public List getCreatedDirs() {
        return createdDirs;
    }

    /**
     * Determine the JVM version range
     */
    public static String getJvmVersion(String foundVersion, String minimumVersion, String maximumVersion) {

        String result;
        // Examples: ("", "1.6", "1.8") gives "1.6 - 1.8", and ("", "1.6", "") gives "1.6 or
        // later". With all three empty, the running JVM's java.version is used, or "1.5" if that
        // property is absent.
        if (foundVersion.length() > 0) {
            // we have an existing value, so pass it along
            result = foundVersion;
        } else if (minimumVersion.length() > 0) {
            // we have either a minimum version
            String message = minimumVersion;
            if (maximumVersion.length() > 0) {
                // or a range
                message += " - ";
                message += maximumVersion;
            } else {
                // or a minimum version
                message += " or later";
            }
            result = message;
        } else {
            // we don't have anything, so show the current version
            result = System.getProperty("java.version", "1.5");
        }

        return result;
    }

    /*
     * Private interface...
     * Local Utilities...
     */
    private String addLauncher(boolean isJavaApp, boolean runAsAdmin, String javaOptions, String version, String copyright, boolean addDesktopLink) {

        String appFile;

        // chop off the extension if it's a .command file
        if (shortName.endsWith(LaunchScriptExtension)) {
            // shortName is changed permanently here, so later calls see the name without
            // ".command". A name that is only ".command" (dot at index 0) is left unchanged.
            int i = shortName.lastIndexOf('.');
            if (i > 0) {
                shortName = shortName.substring(0, i);
            }
        }

        // if its a Java app
        if (isJavaApp) {
            // create an app launcher
            appFile = createJavaAppLauncher(version, copyright, addDesktopLink);

            // add a command template for the launcher
            File appDir = new File(installDir, (longName + ".app"));
            File contentsDir = new File(appDir, ContentsDirName);
            File mainDir = new File(contentsDir, MacOsDirName);
            File appExec = new File(mainDir, StartApp);
            CommandMap.put(longName, appExec.getPath());
        } else {

            // if the file exists as it was passed in from the caller
            File file = new File(installDir, executableFile);
            // A non-Java executable is looked up only under installDir. If it isn't there, it is
            // treated as a script name and a ".command" launcher is generated instead.
            if (file.exists()) {
                // save the full path
                appFile = file.getPath();

                // turn on the executable bit
                if (file.isDirectory()) {
                    UnixCommands.chmod("-R 0755", appFile);
                    log.write("set executable bit on: " + appFile);
                } else {
                    UnixCommands.chmod("0755", file.getPath());
                    log.write("set executable bit on: " + appFile);
                }

                // add a link on the desktop
                if (addDesktopLink) {
                    addDesktopLink(installDir, executableFile);
                }

                // add a command template for the launcher
                CommandMap.put(longName, appFile);
            } else {
                // must be a script to run
                appFile = addLaunchScript(isJavaApp, runAsAdmin, javaOptions, addDesktopLink);
            }
        }
        return appFile;
    }

    /*
     * Create an app directory for the Java launcher...
     * installDir/Title.app/
     * installDir/Title.app/Contents/
     * installDir/Title.app/Contents/MacOS/
     * installDir/Title.app/Contents/Resources/
     * installDir/Title.app/Contents/Info.plist
     * installDir/Title.app/Contents/PkgInfo
     * installDir/Title.app/Contents/MacOS/JavaMacLauncher.bin
     * installDir/Title.app/Contents/MacOS/startapp.bin
     */
    private String createJavaAppLauncher(String version, String copyright, boolean addDesktopLink) {

        boolean ok = false;
        String appFile = null;
        String nameToUse;
        if (longName.length() > 0) {
            nameToUse = longName;
        } else {
            nameToUse = shortName;
        }
        appFile = nameToUse + MacAppDirExtension;
        log.write("creating Java app launcher: " + appFile);

        // copyJavaBinaries overwrites executableFile with startapp.bin so that Info.plist names
        // the launcher. The caller's value is put back on every path, including failure, so later
        // calls still see it.
        String originalExecutableFile = executableFile;

        // build the directory tree for the app
        File contentsDir = buildAppDirTree(appFile);
        if (contentsDir == null) {
            log.write("unable to build java app dir tree");
        } else {
            // build the resources directory
            String iconFileToUse = copyIconToResources(contentsDir);

            // copy the JavaMacLauncher and startapp.bin
            ok = copyJavaBinaries(contentsDir);

            // if all's still ok, save the PkgInfo file
            if (ok) {
                ok = copyPackageInfo(contentsDir);
            }

            // if all's still ok, build the Info.plist file
            if (ok) {
                ok = buildInfoProperty(contentsDir, nameToUse, iconFileToUse, version, copyright);
            }

            // build status...
            if (ok) {
                if (addDesktopLink) {
                    addDesktopLink(installDir, appFile);
                } else {
                    log.write("No desktop icon created for " + appFile);
                }
            } else {
                log.write("not ok after buildInfoProperty");
            }
        }

        // on failure, get rid of the partially-built structure
        if (!ok) {
            File deadWood = new File(installDir, appFile);
            if (deadWood.exists()) {
                // remove the directory
                FileSystem.removeDirectory(deadWood);
            }
            appFile = null;
        }

        // copying the binaries changed the executable file, so restore the original name
        executableFile = originalExecutableFile;

        return appFile;
    }

    /*
     * Adjust the launch script in the app's MacOS directory so that its
     * dir= line becomes:
     * dir="${0%/*}/../../.."
     */
    private void adjustLaunchScript(String scriptFilename, String appDir) {

        boolean ok = true;

        // set up the app directory tree
        File appDirectory = new File(installDir, appDir);
        File contentsDir = new File(appDirectory, ContentsDirName);
        File mainDir = new File(contentsDir, MacOsDirName);

        File scriptFile = new File(mainDir, scriptFilename);
        // Output goes to a ".new" sibling first. The original is replaced only after the whole
        // file was written, so a failure leaves the old script untouched.
        File file = new File(mainDir, (scriptFilename + ".new"));

        log.write("adjusting launch script: " + scriptFile.getPath());

        try {
            FileReader fr = new FileReader(scriptFile);
            BufferedReader br = new BufferedReader(fr);
            FileOutputStream fos = new FileOutputStream(file);

            try {
                PrintWriter pw = new PrintWriter(fos);

                // read the line
                String line = br.readLine();
                while (line != null) {
                    // if the line is the dir= line
                    if (line.startsWith("dir=")) {
                        // then replace it with ours
                        line = "dir=" + '"' + "${0%/*}/../../.." + '"';
                    }

                    // if the line does exist
                    if (line != null) {
                        // write the line
                        pw.println(line);

                        // and read the next line
                        line = br.readLine();
                    }
                }
                pw.close();
                fos.close();
            } catch (Exception e) {
                ok = false;
                logException("Unable to save the command " + file.getPath(), e);
            }
            br.close();
            fr.close();
        } catch (IOException e) {
            ok = false;
            log.write("Unexpected error: " + e.getMessage());
        }

        // on success, make the file executable
        if (ok) {
            // The original is deleted before the rename, because renameTo onto an existing file
            // may fail on some platforms. The result is chmod 0755 so it stays runnable.
            scriptFile.delete();
            file.renameTo(scriptFile);
            UnixCommands.chmod("0755", scriptFile.getPath());
            log.write("finished adjusting script");
        }
    }

    /*
     * Check whether a login item can be added for this user
     */
    private boolean addLoginItem(String appName, boolean application) {

        boolean result = false;

        // get the user's home directory
        File home = new File(System.getProperty("user.home"));
        if ((home != null) && home.exists()) {
            // build the file structure for the prefs file
            File libDir = new File(home, LibrarySubdirectory);
            if ((libDir != null) && libDir.exists()) {

                // get the user's preferences directory
                File preferences = new File(libDir, PreferencesSubdirectory);
                if ((preferences != null) && preferences.exists()) {

                    // get the name of the loginwindow prefs file
                    File prefsFile = new File(preferences, LoginWindowFilename);

                    // if the file exists
                    if ((prefsFile != null) && prefsFile.exists()) {
                        // True only when home, Library, Preferences and loginwindow.plist all
                        // exist. Nothing is written here.
                        result = true;
                    } else {
                        log.write("Unable to add login item; no loginwindow.plist");
                    }
                } else {
                    log.write("Unable to get the user's Preferences directory");
                }
            } else {
                log.write("Unable to get the user's Library directory");
            }
        } else {
            log.write("Unable to get the user's home directory");
        }

        return result;
    }

    /**
     * Remember the exception to report to the user about the
     * exception that occurred in the method above that called this method.
     */
    void rememberError(Exception ex) {
        // Error state is kept in LangUtilities, not per instance, so isError and getLastError
        // report the most recent error from any caller.
        LangUtilities.rememberError(ex);
    }

    void rememberError(String message) {
        LangUtilities.rememberError(message);
    }

    void rememberError(String message, Exception ex) {
        LangUtilities.rememberError(message, ex);
    }

    /**
     * Log the exception and remember it.
     */
    void logException(String message, Exception ex) {
        log.write(message);
        log.write("Exception: " + ex.getMessage());
        rememberError(message, ex);
    }

    void debug(String msg) {
        if (debugging) {
            System.out.println(msg);
        }
    }

    /*
     * Copy the icon file to the application's Resources folder. If the caller didn't speicfy an iconFilename or if the icon doesn't work, then use the default Java icon.
     */
    private String copyIconToResources(File contentsDir) {

        // Returns only the file name (not a path), because Info.plist refers to the icon relative
        // to Resources. Returns null if neither the given icon nor JavaApp.icns could be copied.
        String filename = null;
        File file = null;
        boolean ok = false;

        // if the caller specified an icon file
        filename = iconFilename;
        if ((iconFilename != null) && (iconFilename.length() > 0)) {
            // copy the file to the application dir contents Resources
            file = new File(iconFilename);
            ok = copyIconFile(file, contentsDir);
        } else {
            // no icon file to copy
            iconFilename = BlankString;
        }

        // if things worked or the caller didn't specify the icon file
        if (ok) {
            // log success and remember the name of the file to the caller
            filename = file.getName();
            log.write("installed " + filename + " to " + contentsDir.getPath());
        } else {
            // not ok so log the failure
            log.write("unable to copy " + iconFilename + " to " + contentsDir.getPath());
            // and try to find the default java icon file
            file = getFile(DefaultJavaIconFilename);
            if ((file != null) && copyIconFile(file, contentsDir)) {
                // remember the name of the default file
                filename = file.getName();
                log.write("installed default icon file to resources " + filename);
            } else {
                // failure to copy and/or find files...there is no icon filename
                filename = null;
                log.write("unable to install any icon to resources");
            }
        }

        return filename;
    }

    /*
     * Actually copy the icon file. Returns true if the copy occurred without
     * error. If the file doesn't exist, that's considered to be an error.
     */
    private boolean copyIconFile(File icon, File contentsDir) {

        boolean ok = false;

        // if the file is not null
        if ((icon != null) && icon.exists()) {
            // define the new location of the file (Resources dir)
            File dst = new File(contentsDir, ResourcesDirName);
            try {
                // copy the file to the new location
                FileSystem.copyFile(icon, dst);
                ok = true;
            } catch (Exception e) {
                ok = false;
                logException("Unable to copy icon file (" + icon.getPath() + ") to " + dst.getPath(), e);
            }
        }

        return ok;
    }

    /*
     * Copy the PkgInfo file to the contents directory.
     */
    private boolean copyPackageInfo(File contentsDir) {

        boolean ok = false;

        File pkgInfo = getFile(PackageInfoFilename);

        if (pkgInfo == null) {
            ok = false;
            log.write("Unable to extract PkgInfo");
        } else {
            try {
                FileSystem.copyFile(pkgInfo, contentsDir);
                ok = true;
            } catch (Exception e) {
                ok = false;
                logException("Unable to copy " + pkgInfo.getPath() + " to " + contentsDir.getPath(), e);
            }
        }

        return ok;
    }

    /*
     * HandleS the copying of the JavaMacLauncher. Returns true if successful.
     */
    private boolean copyJavaBinaries(File contentsDir) {

        boolean ok = false;

        // locate the java launcher
        File launcher = getFile(JavaAppMacLauncher);
        if (launcher != null) {
            // copy the launcher to the app file structure
            ok = copyFileToMacOS(contentsDir, launcher, launcher.getName());
            if (ok) {
                // handle copying the startapp executable
                File start;
                String startName;
                // This reads the runAsAdmin field, not the runAsAdmin parameter passed through
                // addLauncher. Only the setter or the eleven-argument addMacLauncher changes which
                // startapp variant is installed.
                if (runAsAdmin) {
                    startName = StartAppAsAdmin;
                    start = getFile(StartAppAsAdmin);
                    log.write("Setting up to start app as admin");
                } else {
                    startName = StartApp;
                    start = getFile(StartApp);
                    log.write("Setting up to start app as regular user");
                }
                if (start != null) {
                    // copy the startapp executable to the ap file structure
                    ok = copyFileToMacOS(contentsDir, start, StartApp);
                } else {
                    // failed to copy the startapp executable
                    ok = false;
                    log.write("Unable to copy " + startName);
                }
                // tell the world about the executable
                setExecutableFile(StartApp);
            } else {
                // failed to copy the launcher
                log.write("Unable to copy " + launcher.getName());
            }
        } else {
            // failed to locate the launcher
            log.write("Unable to copy " + JavaAppMacLauncher);
        }

        return ok;
    }

    /*
     * Locate the specified file in the temp dir, the jar or the macapp
     * subdirectory of the current directory
     */
    private File getFile(String fullName) {

        // Lookup order: an existing copy in tempDir, then a resource extracted into tempDir, then
        // the macapp folder under the current directory. Null means none of them had the file.
        File file = new File(tempDir, fullName);

        // if it doesn't exist
        if ((file != null) && !file.exists()) {
            // extract the file from the jar into the temporary dir
            if (LangUtilities.getResourceAsFile(file.getPath())) {
                // The extracted copy is marked deleteOnExit and is removed when the JVM exits.
                // Later calls in the same run reuse it from tempDir.
                file.deleteOnExit();
            } else {
                // try to find it in the current directory
                file = new File(System.getProperty("user.dir", BlankString), "macapp");
                file = new File(file, fullName);
                if (!file.exists()) {
                    file = null;
                }
            }
        }

        // if the file is null
        if (file == null) {
            // log the problem
            log.write("unable to get file: " + fullName);
        } else {
            // report success
            log.write("got " + fullName + " file: " + file.getPath());
        }

        return file;
    }

    /*
     * Copy the specified file to the MacOS directory in the file structure
     */
    private boolean copyFileToMacOS(File contentsDir, File source, String newName) {

        boolean ok = false;

        // if the source file exists
        if ((source != null) && source.exists()) {
            // define the directory in which the file will live
            File macDir = new File(contentsDir, MacOsDirName);
            // define the target name and location of the source file
            File target = new File(macDir, newName);

            try {
                // if the MacOS directory doesn't exist
                if (!macDir.exists()) {
                    // then create that directory
                    log.write("Creating " + macDir.getPath());
                    makeDir(contentsDir, MacOsDirName);
                }

                // copy the file to the new location
                log.write("Copying " + source.getPath());
                log.write("     to " + target.getPath());
                FileSystem.copyFile(source, target);

                // set the status
                if ((target != null) && target.exists()) {
                    ok = true;
                    // set the file as executable
                    UnixCommands.chmod("0755", target.getPath());
                    log.write("configured: " + target.getPath());
                } else {
                    ok = false;
                    log.write("File doesn't exist: " + target.getPath());
                }
            } catch (Exception e) {
                ok = false;
                logException("Unable to copy file", e);
            }
        } else {
            log.write(source.getPath() + " does not exist");
        }

        return ok;
    }

    /*
     * Copy the Info.plist to the app's directory and then resave it to fill in the
     * correct filenames.
     */
    private boolean buildInfoProperty(File rootDir, String appName, String iconFilename, String version, String copyright) {

        boolean ok = false;

        // extract the property placeholder template
        File file = getFile(InfoAppTemplateFilename);
        if (file != null) {
            try {
                // copy the template to the root of the app dir
                FileSystem.copyFile(file, rootDir);
                // and then specialize it
                ok = modifyInfoProperties(rootDir, appName, iconFilename, version, copyright);
                log.write("modified info properties ok: " + ok);

                // remove the info template file
                new File(rootDir, InfoAppTemplateFilename).delete();
            } catch (Exception e) {
                ok = false;
                logException("Unable to copy " + file.getPath() + " to " + rootDir.getPath(), e);
            }
        } else {
            ok = false;
            log.write("Unable to extract " + InfoAppTemplateFilename);
        }

        return ok;
    }

    /*
     * Edit the property template to assign the correct values
     */
    private boolean modifyInfoProperties(File rootDir, String appName, String iconFilename, String version, String copyright) {

        // The result turns false only when writing the new Info.plist fails. The template is read
        // from rootDir under its own name, which is where buildInfoProperty copies it.
        boolean ok = true;

        // open the existing template file
        try {
            log.write("modifying info properties");
            File file = new File(rootDir, InfoAppTemplateFilename);
            FileReader fr = new FileReader(file);
            BufferedReader br = new BufferedReader(fr);

            // create/open the new properties file
            File infoFile = new File(rootDir, InfoPropertyFilename);
            FileOutputStream fos = new FileOutputStream(infoFile);
            try {
                PrintWriter pw = new PrintWriter(fos);

                // read the line
                String line = br.readLine();
                while (line != null) {
                    // look for the specified line
                    int replaceIndex;
                    // Each line is checked against the placeholders in this order, and only the
                    // first match found on the line is replaced, once. Two placeholders on one
                    // line would leave the second one unfilled. The placeholder names must appear
                    // in InfoAppTemplate.plist exactly as spelled in the constants.
                    if ((replaceIndex = line.indexOf(LaunchScriptTemplate)) != -1) {
                        // replace LaunchScriptTemplate with the actual scrpt name
                        line = line.substring(0, replaceIndex) + executableFile + line.substring(replaceIndex + LaunchScriptTemplate.length());
                        // remember the new file's name
                        log.write("Executable file: " + executableFile);

                    } else if ((replaceIndex = line.indexOf(BundleIdentifierTemplate)) != -1) {
                        // replace BundleIdentifierTemplate with the bundle's name
                        String ident;
                        if ((bundleIdentifier != null) && (bundleIdentifier.length() > 0)) {
                            ident = escapeString(bundleIdentifier);
                        } else {
                            ident = escapeString(executableFile);
                        }
                        line = line.substring(0, replaceIndex) + ident + line.substring(replaceIndex + BundleIdentifierTemplate.length());
                        // remember the new file's name
                        log.write("Bundle identifier: " + ident);

                    } else if ((replaceIndex = line.indexOf(MenuIconNameTemplate)) != -1) {
                        // replace MenuIconNameTemplate with the actual icon filename
                        line = line.substring(0, replaceIndex) + iconFilename + line.substring(replaceIndex + MenuIconNameTemplate.length());
                        // remember the icon's filename
                        log.write("icon filename: " + iconFilename);

                    } else if ((replaceIndex = line.indexOf(MenuLongNameTemplate)) != -1) {
                        // replace MenuLongNameTemplate with the actual name
                        String name = escapeString(appName).replace("<", "&lt;").replace(">", "&gt;");
                        line = line.substring(0, replaceIndex) + name + line.substring(replaceIndex + MenuLongNameTemplate.length());
                        // remember the name
                        log.write("bundle name: " + appName);

                    } else if ((replaceIndex = line.indexOf(PackageVersionTemplate)) != -1) {
                        // replace PackageVersionTemplate with the actual version
                        line = line.substring(0, replaceIndex) + version + line.substring(replaceIndex + PackageVersionTemplate.length());
                        // remember the version
                        log.write("app version: " + version);

                    } else if ((replaceIndex = line.indexOf(PackageCopyrightTemplate)) != -1) {
                        // only use printable ASCII characters (' ' through '~')
                        int MinASCII = ' ';
                        int MaxASCII = '~';
                        char[] copyrightChars = new char[copyright.length()];
                        copyright.getChars(0, copyrightChars.length, copyrightChars, 0);
                        int j = 0;
                        for (int k=0; k<copyrightChars.length; k++) {
                            char ch = copyrightChars[k];
                            if ((ch >= MinASCII) && (ch <= MaxASCII)) {
                                copyrightChars[j++] = ch;
                            }
                        }
                        copyright = new String(copyrightChars, 0, j);

                        // replace PackageCopyrightTemplate with the actual copyright
                        line = line.substring(0, replaceIndex) + copyright + line.substring(replaceIndex + PackageCopyrightTemplate.length());
                        // remember the copyright info
                        log.write("info about app: " + copyright);

                    }

                    // if the line does exist
                    if (line != null) {
                        // write the line
                        pw.println(line);
                        // and read the next line
                        line = br.readLine();
                    }
                }
                pw.close();
                fos.close();
            } catch (Exception e) {
                ok = false;
                logException("Unable to save the modified properties " + infoFile.getPath(), e);
            }
            br.close();
            fr.close();
        } catch (IOException e) {
            ok = false;
            logException("Unable to modifyInfoProperties", e);
        }

        return ok;
    }

    /*
     * Create a desktop link to the launcher so that the user can click on
     * it on their desktop
     */
    private void addDesktopLink(String srcDir, String filename) {
        // With this form, the link on the desktop and in /Applications has the same name as the
        // target file.
        addDesktopLink(srcDir, filename, filename);
    }

    private void addDesktopLink(String srcDir, String filename, String linkName) {

        /*
         * link on the user's desktop
         */
        String desktopDir = getDesktopDirectory();
        if ((desktopDir != null) && (desktopDir.length() > 0)) {
            addDesktopLink(srcDir, filename, desktopDir, linkName);
        } else {
            log.write("Unable to get the user's desktop directory ");
        }

        /*
         * if the installDir is in /Applications
         */
        if (srcDir.startsWith(MacAppDir)) {
            log.write("app dir is in /Applications so no need for special icon");
        } else {
            addDesktopLink(srcDir, filename, MacAppDir, linkName);
        }
    }

    private void addDesktopLink(String srcDir, String filename, String iconDir, String linkName) {

        // if the directory does't exist
        File dstDir = new File(iconDir);
        // Missing target directories are created and recorded in createdDirs, so they can be found
        // later through getCreatedDirs.
        if (!dstDir.exists()) {
            // create all the subdirs that don't exist
            createSubfolders(dstDir);
        }

        // if the directory exists
        if (dstDir.exists()) {
            File src = new File(srcDir, filename);
            File dst = new File(dstDir, linkName);

            UnixCommands.ln(src.getPath(), dst.getPath());
            // tell the caller the link was made
            log.write("Linked " + src.getPath() + " to " + dst.getPath());
        }
    }

    /*
     * Create a direcotry in the specified dir
     */
    private boolean makeDir(String parentPath, String title) {

        File parentDir = new File(parentPath);
        return makeDir(parentDir, title);
    }

    /*
     * Create a direcotry in the specified dir
     */
    private boolean makeDir(File parentDir, String title) {

        File titleDir = new File(parentDir, title);
        boolean ok = false;
        try {

            // make the directory
            boolean made = titleDir.mkdirs();
            log.write("created " + titleDir.getPath() + " ok: " + made);
            
            // get the title dir as a file
            titleDir = new File(parentDir, title);

            // set up the return code for successful built dir structure
            if ((titleDir != null) && titleDir.exists() && titleDir.isDirectory()) {
                ok = true;
                log.write(title + " exists");
                // set the subdirectory as readable and executable
                UnixCommands.chmod("0755", titleDir.getPath());
            } else {
                ok = false;
                log.write(titleDir.getPath() + " doesn't exist or isn't a directory");
            }

        } catch (Exception e) {
            ok = false;
            logException("unable to make dir: " + titleDir.getPath(), e);
        }

        return ok;
    }

    /*
     * Create subdirectories for the specified directory
     */
    private void createSubfolders(File destDir) {

        MakeDirs makeDirs = new MakeDirs();
        makeDirs.mkdirs(destDir);
        List newDirs = makeDirs.getCreatedDirs();

        // if the newly created directories is empty
        if ((newDirs == null) || newDirs.isEmpty()) {
            log.write("no newly created subdirectories");
        } else {
            // otherwise, build the list of created subdirs
            if (createdDirs == null) {
                createdDirs = new Vector();
            }
            int i = 0;
            while (i < newDirs.size()) {
                String name = (String)(newDirs.get(i++));
                createdDirs.add(name);
                log.write("created dir: " + name);
            }
        }
    }

    /*
     * Prevent trouble with certain non-XML characters
     */
    public static String escapeString(String text) {
        String result = text;
        final String AmpersandEntity = "&amp;";
        final String Ampersand = "&";
        final String DoubleSlashEntity = "&#47;&#47;";
        final String DoubleSlash = "//";

        // look for the first ampersand string
        int idx = result.indexOf(Ampersand);
        // An ampersand is kept as it is only when a semicolon sits exactly four characters after
        // it, as in "&amp;" or "&#47;". Any other ampersand becomes "&amp;", so "A&B" turns into
        // "A&amp;B". If fewer than four characters follow, the ampersand is always replaced.
        while (idx >= 0) {
            // The substring containing idx occurs at idx or later, so
            // move ahead 4 characters to start looking for a semicolon.
            if ((result.substring(idx).length() < 4) || (!result.substring(idx + 4).startsWith(";"))) {
                // not an entity, so replace the ampersand with the HTML entity equivalent
                result = result.substring(0, idx) + AmpersandEntity + result.substring(idx + 1);
            } 
            // update the string to be searched to exclude any previously checked
            // strings because they've already been replaced with entities
            if (result.substring(idx).length() > 1) {
                // search just after the current ampersand character
                int start = idx + 1;
                // The search restarts one character past the current ampersand. That skips the
                // "amp;" just inserted, so a replaced ampersand is never found and escaped a
                // second time.
                idx = result.substring(start).indexOf(Ampersand);
                // positive index?
                if (idx >= 0) {
                    // yes, so convert it to an index into the whole string
                    idx += start;
                }
            } else {
                idx = -1;
            }
        }

        // look for the first double slash
        idx = result.indexOf(DoubleSlash);     
        // Ampersands are escaped first so the "&#47;" entities added here are not escaped again.
        // The replacement contains no "//", so the loop ends: "a//b" becomes "a&#47;&#47;b".
        while (idx >= 0) {
            // replace the slashes with the equivalent entity
            result = result.substring(0, idx) + DoubleSlashEntity + result.substring(idx + 2);
            // search again
            idx = result.indexOf(DoubleSlash);     
        }

        return result;
    }

}
