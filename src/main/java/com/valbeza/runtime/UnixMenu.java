/*
 * Writes a shell launch script for an application, then adds desktop entry files that run it to
 * the KDE and GNOME menus and to the user's Desktop, depending on the install flags and on which
 * directories exist. Callers fill the instance fields through the setters, then call
 * addLaunchScript. That method builds the command line, writes the script, records it in
 * CommandMap and calls the create methods for each menu. The menu directory lookups probe fixed
 * system and home paths. The static allUsers flag decides whether system-wide locations are tried,
 * and the static log is shared by every instance. Failures while writing files are caught, logged
 * and stored through LangUtilities instead of being thrown.
 */
package com.valbeza.runtime;

import com.valbeza.io.Log;
import com.valbeza.io.MakeDirs;
import com.valbeza.lang.LangUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.Vector;

/**
 * Creates a launch script file and a kde menu item for a java application.
 */
public class UnixMenu
{
    /**
     * Name given to the default Log; the Log constructor overload replaces that log entirely.
     */
    public static final String UnixMenuLogFilename = "unixmenus";

    /**
     * Appended to every menu, link and Desktop entry file name, both when creating and when
     * deleting, so the two sides find the same file.
     */
    public static final String MenuExtension = ".desktop";
    public static final String DesktopSubdir = "Desktop";

    private static final String Quote = "\"";
    private static final String BlankString = "";
    private static final String Space = " ";
    private static final String CloseParan = ")";

    /**
     * Compile-time switch read only by debug().
     */
    private static final boolean debugging = false;

    /**
     * Resolved against user.home for both the private KDE menu root and the private Autostart
     * lookup.
     */
    private static final String LocalKdeSubmenuDir = ".kde";
    private static final String UsrLocalKdeDir = "/usr/local/kde";
	private static final String OptKdeDir = "/opt";
    private static final String UsrShareKdeDir = "/usr";
    private static final String GnomeShareSubdir = "share";
    private static final String GnomeAppSubdir = "applications";
    private static final String GnomeSubmenuDir = "share/applications";
    private static final String PublicGnomeSubmenuDir = "/usr/share/applications";
    private static final String LocalGnomeShareSubdir = ".local/share";
    private static final String LocalGnomeSubmenuDir = ".local/share/applications";
    private static final String AlacarteDesktopFile = "alacarte-made";
    private static final String XfceMenuXml = "menu.xml";
    private static final String XfceMenuName = "menu name";
    private static final String XfceAppName = "app name";
    private static final String XfceCmd = "cmd";
    private static final String XfceIcon = "icon";
    private static final String XdgMenus = "/etc/xdg/menus";

    /**
     * Static, so every instance and every static lookup writes here; the constructor that takes a
     * Log swaps it for all of them.
     */
    private static Log log = new Log(UnixMenuLogFilename);
    /**
     * Set to true when getGnomeMenuDir settles on a system-wide directory instead of one under the
     * user's home.
     */
    private static boolean publicDir = false;
    /**
     * Stays null until createSubfolders records at least one newly made directory.
     */
    private List createdDirs = null;

    /**
     * The install and working directories default to each other through their setters, so setting
     * only one of them fills both.
     */
    private String installDir = BlankString;
    private String workingDir = BlankString;
    private String launchDirName = BlankString;
    private String submenu = BlankString;
    private String longName = BlankString;
    private String shortName = BlankString;
    private String executableFile = BlankString;
    private String commandLineArguments = BlankString;
    private String iconFilename = BlankString;

    private boolean runAsAdmin = false;
    private boolean addDesktopShortcut = false;
    private boolean installOnGnome = false;
    private boolean installOnKDE = false;
    private boolean installOnXfce = false;

    /**
     * Static although it is set through an instance setter, so it changes the lookups of every
     * instance and of the static methods.
     */
    private static boolean allUsers = false;

    public UnixMenu()
    {
    }

    /**
     * Assigns the static log, so the given Log is used by all instances from now on, not just this
     * one.
     */
    public UnixMenu(Log theLog)
    {
        this();
        log = theLog;
    }

/*
 * Status
 */

    public static boolean isError()
    {
        // The error state lives in LangUtilities, not in this object, so it is shared with any
        // other code that records errors there.
        return LangUtilities.isError();
    }

    public static Exception getLastException()
    {
        return LangUtilities.getLastException();
    }

    public static String getLastError()
    {
        return LangUtilities.getLastError();
    }

    public static void clearError()
    {
        LangUtilities.clearError();
    }

/*
 * Setup
 */

    /**
     * Sets the 1 or more subdirectories under the root of the kde
     * menu directory you would like for your menu item.
     */
    public void setSubmenu(String submenu)
    {
        // use the correct file separator so file operations
        // work, even on windows.
        this.submenu = submenu.replace('/', File.separatorChar);
    }
    /**
     * The working directory copies this value only while it is still empty or null. For example,
     * setInstallDir("/opt/app") then setWorkingDir("/tmp") leaves install=/opt/app and
     * working=/tmp.
     */
    public void setInstallDir(String dir)
    {
        installDir = dir;
        if (workingDir == null || workingDir.length() <= 0) {
            workingDir = installDir;
        }
    }
    /**
     * Mirror of setInstallDir: the install directory takes this value only if none was set before,
     * so calling this first also fixes where the launch script is written.
     */
    public void setWorkingDir(String dir)
    {
        workingDir = dir;
        if (installDir == null || installDir.length() <= 0) {
            installDir = workingDir;
        }
    }
    /**
     * Only honoured by getLaunchScriptDir when the name points to an existing directory; otherwise
     * the script goes to the install directory.
     */
    public void setLaunchDirName(String dir)
    {
        launchDirName = dir;
    }
	/** Sets the menu's name that would you like to be shown in the menu.  */
    public void setLongName(String longName)
    {
        this.longName = longName;
    }
    /**
     * Sets the short filename you would like to use for the
     * kde menu item's launch script filename.
     */
    public void setShortName(String shortName)
    {
        this.shortName = shortName;
    }
    public void setExecutableFile(String executable)
    {
        this.executableFile = executable;
    }
    public void setCommandLineArguments(String args)
    {
        commandLineArguments = args;
    }
    public void setIconFilename(String iconFile)
    {
        iconFilename = iconFile;
    }
    public void setRunAsAdmin(boolean flag)
    {
        runAsAdmin = flag;
    }
    public void setAddDesktopShortcut(boolean flag)
    {
        addDesktopShortcut = flag;
    }
    public void setInstallOnGnome(boolean flag)
    {
        installOnGnome = flag;
    }
    public void setInstallOnKDE(boolean flag)
    {
        installOnKDE = flag;
    }
    public void setInstallOnXfce(boolean flag)
    {
        installOnXfce = flag;
    }
    /**
     * Writes the static field, which affects getKdeMenuDir and getGnomeMenuDir for every caller.
     */
    public void setAllUsers(boolean allUsers)
    {
        UnixMenu.allUsers = allUsers;
    }

/*
 * Menus
 */

    public static boolean kdeMenusInstalled()
    {
        // Checks the path returned by getKdeMenuDir again, so the result is true only for a
        // non-empty path that is an existing directory. Each call also writes a log line.
        boolean installed = false;
        String menuDir = getKdeMenuDir();

        if (menuDir != null && menuDir.length() > 0) {
            File dir = new File(menuDir);
            installed = (dir.exists() && dir.isDirectory());
        }
        return installed;
    }

    /**
     * getGnomeMenuDir can create ~/.local/share/applications, and it probes each candidate by
     * writing a test file. Calling this check therefore has side effects, and it reports true only
     * for a writable directory.
     */
    public static boolean gnomeMenusInstalled()
    {
		boolean installed = false;
        String menuDir = getGnomeMenuDir();

        if (menuDir != null && menuDir.length() > 0) {
            File dir = new File(menuDir);
            installed = (dir.exists() && dir.isDirectory());
        }
        return installed;
    }

    public static boolean xfceMenusInstalled()
    {
        boolean installed = false;
        String menuDir = getXfceMenuDir();

        if (menuDir != null && menuDir.length() > 0) {
            File dir = new File(menuDir);
            installed = (dir.exists() && dir.isDirectory());
        }
        return installed;
    }

    /**
     * With allUsers set, tries /opt/share/applnk, then /usr/share/applnk, then /usr/local/kde. It
     * falls back to ~/.kde when allUsers is off or none of those exist, and returns an empty
     * string if even that is missing.
     */
    public static String getKdeMenuDir()
    {
        String menuDir = BlankString;
        File kdeMenu = null;

        if (allUsers) {
            kdeMenu = new File(OptKdeDir, "share/applnk");
            if (!(kdeMenu.exists() && kdeMenu.isDirectory())) {
                kdeMenu = new File(UsrShareKdeDir, "share/applnk");
            }
            if (!(kdeMenu.exists() && kdeMenu.isDirectory())) {
                kdeMenu = new File(UsrLocalKdeDir);
            }
        }

        // kdeMenu is still null here when allUsers is false, so the home directory is the only
        // candidate in that case.
        if (kdeMenu == null || !(kdeMenu.exists() && kdeMenu.isDirectory())) {
            kdeMenu = new File(System.getProperty("user.home", "."), LocalKdeSubmenuDir);
        }
        if (kdeMenu.exists() && kdeMenu.isDirectory()) {
            menuDir =  kdeMenu.getPath();
            log.write("kde menu dir: " + menuDir);
        } else {
            log.write("no private or public kde menu directory");
        }
        return menuDir;
    }

    /**
     * Joins menuRoot and submenu directly, except when menuRoot is the detected KDE root. Then the
     * submenu must start with a known category name or is nested under Utilities. For example,
     * "Games/Arcade" gives root/Games/Arcade, "MyTool" gives root/Utilities/MyTool, and an empty
     * submenu gives root/Utilities.
     */
    public static String getSubmenuDir(String menuRoot, String submenu)
    {
        String submenuDir;
        String kdeMenuRoot = getKdeMenuDir();

        if (kdeMenuRoot == null) {
            kdeMenuRoot = "";
        }
        // Comparison is by exact string, so a menuRoot spelled differently from getKdeMenuDir's
        // result takes the plain-join branch.
        if (!kdeMenusInstalled() || !menuRoot.equals(kdeMenuRoot)) {
            File dir = new File(menuRoot, submenu);
            submenuDir = dir.getPath();
            log.write("subdir: " + submenuDir);
        } else {

            // get submenu directory
            File dir = null;
            String subdir;
            
            subdir = submenu;
            if (subdir == null || subdir.length() <= 0) {
                subdir = "Utilities";
            }
            // startsWith is a prefix test, so any submenu beginning with one of these words, such
            // as "Gamesroom", is kept at the top level.
            if (subdir.startsWith("Development") ||
                    subdir.startsWith("Internet") ||
                    subdir.startsWith("Utilities") ||
                    subdir.startsWith("Graphics") ||
                    subdir.startsWith("Edutainment") ||
                    subdir.startsWith("Games") ||
                    subdir.startsWith("Office") ||
                    subdir.startsWith("Settings") ||
                    subdir.startsWith("System")) {
                dir = new File(menuRoot, subdir);
            } else {
                // Only reached with a non-empty submenu, because an empty one was already replaced
                // by "Utilities", which matches above.
                dir = new File(menuRoot, "Utilities");
                dir = new File(dir, submenu);
            }
            submenuDir = dir.getPath();
            log.write("kde subdir: " + submenuDir);
        }
        return submenuDir;
    }

    /**
     * Each candidate passes only if gnomeMenuDirOk can write and delete a test file in it.
     * /usr/share/applications is tried first whatever allUsers says. With allUsers set, five more
     * system paths are tried in order. The last resort is ~/.local/share/applications, and the
     * method returns an empty string if nothing is usable.
     */
    public static String getGnomeMenuDir()
    {
        String menuDir = BlankString;
        boolean success = false;
        String homeDir = System.getProperty("user.home", ".");

		if (!success) {
			String fullPath = new File("/usr/share/applications").getPath();
			success = gnomeMenuDirOk(fullPath);
			if (success) {
				menuDir = fullPath;
				publicDir = true;
			}
		}
        
        if (allUsers) {

            if (!success) {
                String pubDir = "/usr/share/gnome/applications/";
                String fullPath = new File(pubDir).getPath();
                success = gnomeMenuDirOk(fullPath);
                if (success) {
                    menuDir = fullPath;
                    publicDir = true;
                }
            }

            if (!success) {
                String privateDir = "/usr/share/gnome/apps/";
                String fullPath = new File(privateDir).getPath();
                success = gnomeMenuDirOk(fullPath);
                if (success) {
                    menuDir = fullPath;
                    publicDir = true;
                }
            }

            if (!success) {
                String pubDir = "/etc/X11/applnk/";
                String fullPath = new File(pubDir).getPath();
                success = gnomeMenuDirOk(fullPath);
                if (success) {
                    menuDir = fullPath;
                    publicDir = true;
                }
            }

            if (!success) {
                String pubDir = "/usr/share/applnk/";
                String fullPath = new File(pubDir).getPath();
                success = gnomeMenuDirOk(fullPath);
                if (success) {
                    menuDir = fullPath;
                    publicDir = true;
                }
        	}

            if (!success) {
                String pubDir = XdgMenus + "/";
                String fullPath = new File(pubDir).getPath();
                success = gnomeMenuDirOk(fullPath);

                if (success) {
                    menuDir = fullPath;
                    publicDir = true;
                }
            }
        }

        // Private fallback: the applications folder is created only when ~/.local/share already
        // exists, so a home without it gets no GNOME directory.
        if (!success) {
            // see if $HOME/.local/share exists
            File dir = null;
            dir = new File(homeDir, LocalGnomeSubmenuDir);
            if (!gnomeMenuDirOk(dir)) {
                dir = new File(homeDir, LocalGnomeShareSubdir);
                if (dir.exists()) {
                    dir = new File(homeDir, LocalGnomeSubmenuDir);
                    dir.mkdirs();
                } else {
                    // Nothing is created on this path, so the check below fails unless the
                    // directory appeared meanwhile.
                    dir = new File(homeDir, LocalGnomeSubmenuDir);
                }
            }

            if (gnomeMenuDirOk(dir)) {
                menuDir = dir.getPath();
            } else {
                log.write("no gnome menu directory");
                menuDir = BlankString;
            }
        }
        return menuDir;
    }

    /**
     * Only ~/.config/xfce4/desktop is considered; an empty string means it is missing or not a
     * directory.
     */
    public static String getXfceMenuDir()
    {
        String menuDir;
        File dir = null;

        dir = new File(System.getProperty("user.home"), ".config/xfce4/desktop");
        menuDir = dir.getPath();
        if (!dir.exists() || !dir.isDirectory()) {
            log.write("no xfce menu directory (" + menuDir + ")");
            menuDir = BlankString;
        }
        return menuDir;
    }

    /**
     * Returns an empty string when ~/Desktop is absent, which createDesktopShortcut treats as no
     * place to write.
     */
    public static String getDesktopDir()
    {
        String desktopDir = BlankString;

        File desktop;
        desktop = new File(System.getProperty("user.home", "~"), DesktopSubdir);
        if (desktop.exists() && desktop.isDirectory()) {
            desktopDir = desktop.getPath();
        }
        return desktopDir;
    }

    /**
     * The long name wins; the short name is used only when the long name is null or empty.
     */
    public static String getMenuName(String theLongName, String theShortName)
    {
        String title;

        title = theLongName;
        if (title == null || title.length() <= 0) {
            title = theShortName;
        }
        log.write("menu name: " + title);
        return title;
    }

    /**
     * Plain native program, no console, no prefix. Each menu is added only when its install flag
     * is set and its directory is found.
     */
    public void addLaunchScript()
    {
        addLaunchScript(false, false, BlankString);
    }

    public void addLaunchScript(boolean java, boolean useConsole, String cmdPrefixName)
    {
        // The install flags and directory checks are evaluated here, once, before the script is
        // written.
        addLaunchScript(java, useConsole, cmdPrefixName,
                installOnKDE && kdeMenusInstalled(),
                installOnGnome && gnomeMenusInstalled(),
                installOnXfce && xfceMenusInstalled(),
                BlankString);
    }

    public void addLaunchScript(boolean java, boolean useConsole, String cmdPrefixName,
            boolean withKDEStartMenu, boolean withGnomeStartMenu, boolean withXfceStartMenu)
    {
        addLaunchScript(java, useConsole, cmdPrefixName,
                withKDEStartMenu, withGnomeStartMenu, withXfceStartMenu,
                BlankString);
    }

    /**
     * Order matters. The launch directory and command line are built first. Then the script is
     * written, and only when that succeeds is it registered and are the menu and Desktop entries
     * created pointing at it.
     */
    public void addLaunchScript(boolean java, boolean useConsole, String cmdPrefixName,
            boolean withKDEStartMenu, boolean withGnomeStartMenu, boolean withXfceStartMenu,
            String logmsg)
    {
        String exe = executableFile;

        // if this fails, we pick the next one up in the installdir
        String launchDir = getLaunchScriptDir(installDir);

        if (!java) {
            // Resolves executableFile against the JVM's current directory. The chmod below
            // resolves it against the install or working directory instead.
            makeFileExecutable(executableFile);
        }

        // Quote the exe filename if it has blank spaces
        if (exe.indexOf(' ') != -1 && !exe.startsWith(Quote)) {
            exe = Quote + exe + Quote;
        }

        if (java) {
            String jrename;
            // The returned prefix is concatenated with no space added, so any separator between it
            // and the executable must come from the returned string.
            jrename = JRE.adjustJreClasspath(cmdPrefixName, installDir, false);
            exe = jrename + exe;
        } else {
            // Make it executable - if the command line is a script.
            File file = new File(installDir, executableFile);
            // A script that is not under the install directory is looked for under the working
            // directory before being made executable.
            if (!file.exists()) {
                file = new File(workingDir, executableFile);
            }
            UnixCommands.chmod("0754", file.getPath());
            log.write(file.getPath() + " script made executable");
        }

        String cmd;
        String executable = exe;
        if (commandLineArguments != null && commandLineArguments.length() > 0) {

            // Special handling for ending ampersand
            String endingAmpersand = "";
            // Only a trailing " &" is moved behind "$@". For example, args "-x data &" make cmd =
            // exe -x data "$@" &, while "-a &b" is left untouched because the tail " &b" is not
            // exactly " &".
            if (commandLineArguments.lastIndexOf(" &") != -1) {
                int pos = commandLineArguments.lastIndexOf(" &");
                endingAmpersand = commandLineArguments.substring(pos);
                if (endingAmpersand.equals(" &")) {
                    // This overwrites the field itself, so a later call on the same object no
                    // longer sees the ampersand.
                    commandLineArguments = commandLineArguments.substring(0, pos);
                } else {
                    endingAmpersand = "";
                }
            }

            // final command line
            cmd = executable + Space + commandLineArguments + " \"$@\"" + endingAmpersand;
        } else {
            // final command line
            cmd = executable + " \"$@\"";
        }

        log.write("adding launch script");
        log.write("    menu name " + shortName);
        log.write("   install dir " + installDir);
        log.write("   working dir " + workingDir);
        log.write("   launch dir " + launchDir);
        log.write("     use Java " + String.valueOf(java));
        log.write("  use console " + String.valueOf(useConsole));
        log.write("   cmd prefix " + cmdPrefixName);
        log.write("   executable " + executable);
        log.write("     cmd args " + commandLineArguments);
        log.write("      command " + cmd);
        log.write("    icon file " + iconFilename);
        log.write(" add KDE menu " + String.valueOf(withKDEStartMenu));
        log.write("    add gnome " + String.valueOf(withGnomeStartMenu));
        log.write("     add xfce " + String.valueOf(withXfceStartMenu));
        log.write("         echo " + logmsg);

        // The full name of the launch script.
        File launchScript = getLaunchScript(launchDir, shortName, executable);
        String launchScriptName = launchScript.getPath();

        log.write("script name: " + launchScriptName);

        boolean scriptWasMade = writeLaunchScript(launchScript, cmd, logmsg);

        // No menu or Desktop entry is made without a script for it to run.
        if (scriptWasMade) {

            // for uninstallers
            CommandMap.put(longName, launchScript.getPath());

            // kde
            if (withKDEStartMenu) {
                // Each create method checks its own install flag and directory again, so passing
                // true here without the matching flag set still creates nothing.
                createKdeMenu(launchScriptName, useConsole);
            }

            // gnome
            if (withGnomeStartMenu) {
                createGnomeMenu(launchScriptName, useConsole);
            }

            // xfce
            if (withXfceStartMenu) {
                createXfceMenu(launchScriptName, useConsole);
            }

            // desktop
            if (addDesktopShortcut) {
                createDesktopShortcut(launchScriptName, useConsole);
            }
        }
    }

    public void deleteLaunchScript(String launchScriptName)
    {
        deleteLaunchScript(launchScriptName, null, null);
    }

    /**
     * The menu name comes from theLongName or, if that is null or empty, from the script's file
     * name. For example, /opt/app/myapp gives myapp. Spaces are stripped, matching the file name
     * createMenu used.
     */
    public void deleteLaunchScript(String launchScriptName, String theSubmenu, String theLongName)
    {
        // delete launch script
        File file = new File(launchScriptName);
        if (file.exists()) {
            file.delete();
        }

        // delete menus
        String menuName = getKdeMenuName(theLongName, file.getName());
        if (menuName != null && menuName.length() > 0) {
            deleteKdeMenu(theSubmenu, menuName);
            deleteGnomeMenu(theSubmenu, menuName);
        }
    }

    /**
     * Deletes any earlier entry with the same space-stripped name, then writes the entry directly
     * in the KDE root. The submenu appears only in the Categories line. After that it rebuilds
     * KDE's service cache; a failure there returns false even though the entry file stays.
     */
    public boolean createKdeMenu(String launchScriptName, boolean useConsole)
    {
        boolean success = false;

        // we don't bother trying if there isn't a kde menu
        if (installOnKDE && kdeMenusInstalled()) {

            // delete the old menu
            String kdeMenuName = getKdeMenuName(longName, shortName);
            if (kdeMenuName != null && kdeMenuName.length() > 0) {
                deleteKdeMenu(submenu, kdeMenuName);
            }

            String menuRoot = getKdeMenuDir();
            File file = new File(menuRoot);
            success = createMenu(file.getPath(),
                submenu, launchScriptName, useConsole, false);
            if (success) {
                try {
                    Exec.execCommand("kbuildsycoca --noincremental");
                } catch (Exception e) {
                    success = false;
                    log.write(e);
                }
            }
        }
        return success;
    }

    /**
     * Looks only in the KDE root, which is where createKdeMenu writes; theSubmenu is not used for
     * the path.
     */
    public void deleteKdeMenu(String theSubmenu, String kdeMenuName)
    {
        if (kdeMenusInstalled()) {
            File file;
            String menuRoot;
            menuRoot = getKdeMenuDir();
            // remove the menu
            file = new File(menuRoot, kdeMenuName + MenuExtension);
            if (file.exists()) {
                file.delete();
                log.write("deleted " + file.getPath());
            }
        } else {
            log.write("no kde menu directory");
        }
    }

    /**
     * Removes every space, one per loop pass, after trimming the ends. For example, " My Cool App
     * " becomes "MyCoolApp".
     */
    public static String getKdeMenuName(String longName, String shortName)
    {
        String menuName = getMenuName(longName, shortName).trim();

        // remove blank spaces
        int pos = menuName.indexOf(" ");
        while (pos != -1) {
            menuName = menuName.substring(0, pos) + menuName.substring(pos + 1);
            pos = menuName.indexOf(" ");
        }

        log.write("kde menu name: " + menuName);
        return menuName;
    }

    /**
     * Unlike the static overload, this returns a full file path inside the submenu directory. It
     * also creates that directory tree and records newly made folders in createdDirs. It returns
     * an empty string when KDE is not found or the directory still does not exist.
     */
    public String getKdeMenuName(String theSubmenu, String theLongName, String theShortName)
    {
        File file;
        String kdeMenuName = "";

        if (kdeMenusInstalled()) {

            String menuRoot = getKdeMenuDir();
            String submenuDir = getSubmenuDir(menuRoot, theSubmenu);
            File appMenuDir = new File(submenuDir);

            // make new subfolders
            createSubfolders(appMenuDir);

            if (appMenuDir.exists()) {

                // get file name
                String appName = getKdeMenuName(theLongName, theShortName);

                // get menu name
                file = new File(appMenuDir, appName + MenuExtension);
                kdeMenuName = file.getPath();
                log.write("kde menu's name: " + kdeMenuName);

            } else {
                log.write("No kde app directory: " + appMenuDir.getPath());
            }

        } else {
            log.write("no kde menu directory");
        }

        return kdeMenuName;
    }

    /**
     * Tries ~/.kde/Autostart, /usr/local/kde/Autostart, /opt/Autostart and /usr/Autostart in that
     * order, and returns an empty string when none is a directory.
     */
    public String getKdeAutostartDir()
    {
        String autostartDirName = "";
        File dir = null;
        File home = new File(System.getProperty("user.home", "."), LocalKdeSubmenuDir);

        dir = new File(home, "Autostart");
        if (!dir.exists() || !dir.isDirectory()) {
            dir = new File(UsrLocalKdeDir, "Autostart");
        }

        if (!dir.exists() || !dir.isDirectory()) {
            dir = new File(OptKdeDir, "Autostart");
        }

        if (!dir.exists() || !dir.isDirectory()) {
            dir = new File(UsrShareKdeDir, "Autostart");
        }

        if (dir != null && dir.exists() && dir.isDirectory()) {
            autostartDirName =  dir.getPath();
            log.write("autostart dir: " + autostartDirName);

        } else {
            log.write("no private or public autostart directory");
        }

        return autostartDirName;
    }

    /**
     * Writes a Type=Application entry in the GNOME directory. When a submenu is set, it also
     * writes a .directory file describing it.
     */
    public boolean createGnomeMenu(String launchScriptName, boolean useConsole)
    {
        // we don't bother trying if there isn't a gnome menu
        boolean success = false;
        if (installOnGnome && gnomeMenusInstalled()) {

            // delete the old menu
            String menuName = getMenuName(longName, shortName);
            if (menuName != null && menuName.length() > 0) {
                deleteGnomeMenu(submenu, menuName);
            }

            boolean makelink = false;
            String menuDirName = getGnomeMenuDir();
            success = createMenu(menuDirName,
                submenu, launchScriptName, useConsole, makelink);

            // success is replaced here, so with a submenu the returned value reflects only the
            // .directory write.
            if (submenu != null && submenu.length() > 0)
                success = createGnomeSubdir(menuDirName, submenu);
        }
        return success;
    }

    public void deleteGnomeMenu(String theSubmenu, String gnomeMenuName)
    {
        if (gnomeMenusInstalled()) {
            File file;
            String menuName;
            menuName = getGnomeMenuDir();

            // remove the menu
            file = new File(menuName, gnomeMenuName + MenuExtension);
            if (file.exists()) {
                file.delete();
                log.write("deleted " + file.getPath());
            }
        }
    }

    /**
     * Returns true whenever the Xfce flag is set and ~/.config/xfce4/desktop exists; no entry file
     * is written in this method.
     */
    public boolean createXfceMenu(String launchScriptName, boolean useConsole)
    {
        boolean success = false;

        // we don't bother trying if there isn't an xfce menu
        if (installOnXfce && xfceMenusInstalled()) {

            // delete the old menu
            String menuName = getMenuName(longName, shortName);
            if (menuName != null && menuName.length() > 0) {
                deleteXfceMenu(submenu, menuName);
            }

            getXfceMenuDir();
            success = true;
        }
        return success;
    }

    public void deleteXfceMenu(String theSubmenu, String xfceMenuName)
    {
        if (xfceMenusInstalled()) {
        }
    }

    /**
     * Runs only when a GNOME or KDE directory is found, and needs ~/Desktop to exist.
     * createDesktopFile turns the link into an Exec entry when xdg-open is not available.
     */
    public boolean createDesktopShortcut(String launchScriptName, boolean useConsole)
    {
        boolean success = false;

        // FIX: how do I know if there is a desktop?
        if (gnomeMenusInstalled() || kdeMenusInstalled()) {

            // delete the old menu
            String menuName = getMenuName(longName, shortName);
            if (menuName != null && menuName.length() > 0) {
                deleteDesktopShortcut(submenu, menuName);
            }

            boolean makelink = true;
            String menuDirName = getDesktopDir();
            if (menuDirName != null && menuDirName.length() > 0) {
                success = createMenu(menuDirName,
                    submenu, launchScriptName, useConsole, makelink);
            }
        }
        return success;
    }

    /**
     * The file name is desktopName plus the extension, taken as given. Callers must pass the same
     * space-stripped name that createMenu used for the file.
     */
    public void deleteDesktopShortcut(String theSubmenu, String desktopName)
    {
        if (gnomeMenusInstalled() || kdeMenusInstalled()) {
            File file;
            File desktop = new File(System.getProperty("user.home", "~"), DesktopSubdir);

            // remove the menu
            if (desktop.exists()) {
                getGnomeMenuDir();
                file = new File(desktop, desktopName + MenuExtension);
                if (file.exists()) {
                    file.delete();
                    log.write("deleted " + file.getPath());
                }
            }
        }
    }

    /**
     * Null when no directory has been created yet. Otherwise it holds the paths in the order
     * MakeDirs reported them across all calls.
     */
    public List getCreatedDirs()
    {
        return createdDirs;
    }

/**************************************************

    Private

 **************************************************/

    private File getLaunchScript(String dir, String base, String exe)
    {
        // Starts with dir/base. If that resolves to the same path as the executable, base1 is used
        // instead. While the candidate is an existing directory, the counter rises up to 100. For
        // example, install /opt/app with short name and executable both "app" gives /opt/app/app1.
        // An existing regular file is reused and overwritten.
        int count = 0;
        File scriptFile = new File(dir, base);
        File absoluteScriptFile = getAbsoluteFile(scriptFile);
        File execFile;

        // exe may already be quoted or carry a JRE prefix; such a string is joined as a relative
        // name and so never equals the script path.
        if (exe.startsWith(File.separator)) {
            execFile = new File(exe);
        } else {
            execFile = new File(absoluteScriptFile.getParent(), exe);
        }
        execFile = getAbsoluteFile(execFile);

        log.write("initial full script name: " + absoluteScriptFile.getPath());
        log.write("full exec script name: " + execFile.getPath());

        if (absoluteScriptFile.getPath().equals(execFile.getPath())) {
            count++;
            scriptFile = new File(dir, base + String.valueOf(count));
            log.write("changing script name from " + base + " to " + base + String.valueOf(count));
        }
        while (scriptFile.exists() && scriptFile.isDirectory() && count < 100) {
            count++;
            scriptFile = new File(dir, base + String.valueOf(count));
        }

        return scriptFile;
    }

    /**
     * The canonical form resolves links and ".." segments. If that throws, the plain absolute path
     * is used, and if that throws too, the input is returned unchanged.
     */
    private File getAbsoluteFile(File file)
    {
        File absoluteFile = file;
        try {
            absoluteFile = absoluteFile.getCanonicalFile();
        } catch (Exception e) {
            try {
                absoluteFile = absoluteFile.getAbsoluteFile();
            } catch (Exception e1) {
            }
        }
        return absoluteFile;
    }

    /**
     * Adds a linked menu item to the Applications menu.
     */
    private boolean createAlacarteMenu(String menuDirName,
        String theSubmenu, String menuName)
    {
        int count = 0;
        File file = new File(menuDirName, AlacarteDesktopFile + MenuExtension);

        while (file.exists() && count < 100) {
            count++;
            file = new File(menuDirName, AlacarteDesktopFile + "-" + String.valueOf(count) + MenuExtension);
        }
        boolean success;
        if (file.exists()) {
            success = false;
        } else {
            String linkName = new File(menuDirName, menuName + MenuExtension).getPath();

            // make menu item
            UnixCommands.ln(linkName, file.getPath());
            success = true;

            if (theSubmenu != null && theSubmenu.length() > 0) {
                success = createGnomeSubdir(menuDirName, theSubmenu);
            }
        }
        return success;
    }

    /**
     * The file goes beside the menu directory, not inside it. For example, menu dir
     * /usr/share/applications with submenu Tools gives
     * /usr/share/desktop-directories/Tools.directory.
     */
    private boolean createGnomeSubdir(String menuDirName, String theSubmenu)
    {
        boolean success = false;
        FileOutputStream out;
        PrintWriter writer;

        try {
            File dir = new File(menuDirName);
            File file = new File(dir.getParent(), "desktop-directories");
            file.mkdirs();
            file = new File(file, theSubmenu + ".directory");
            // A submenu containing a separator, such as A/B after setSubmenu, yields a nested
            // path, so its parent must be created as well.
            file.getParentFile().mkdirs();

            log.write("creating gnome subdir in " + file.getPath());

            out = new FileOutputStream(file);
            writer = new PrintWriter(out);

            writer.println("[Desktop Entry]");
            writer.println("Name=" + theSubmenu);
            writer.println("Icon=" + iconFilename);
            writer.println("Type=Directory");
            writer.println("NoDisplay=false");
            writer.println("X-Ubuntu-Gettext-Domain=gnome-menus");

            writer.close();
            out.close();

            success = true;

        } catch (Exception e) {
            log.write("Unable to create menu subdir");
            rememberError("Unable to create menu subdir", e);
        }
        return success;
    }

    /**
     * The entry's visible Name keeps its spaces, but the file name is space-stripped. For example,
     * long name "My App" gives MyApp.desktop with Name=My App.
     */
    private boolean createMenu(String menuDirName,
        String theSubmenu, String menuCmd, boolean option, boolean makelink)
    {
        boolean success;

        String menuName = getMenuName(longName, shortName);

        // get menu name
        File file = new File(menuDirName, getKdeMenuName(longName, shortName) + MenuExtension);
        log.write("creating desktop menu in " + file.getPath());

        success = createDesktopFile(file, menuName, theSubmenu, menuCmd, option, makelink);
        log.write("menu created " + success);

        return success;
    }

    /**
     * Writes the entry, then sets its mode to 0754. success is set before the chmod, so an
     * exception from chmod is logged and stored but the method still returns true.
     */
    private boolean createDesktopFile(File file, String menuName,
            String theSubmenu, String menuCmd, boolean option, boolean makelink)
    {
        boolean success = false;
        FileOutputStream out;
        PrintWriter writer;

        try {
            out = new FileOutputStream(file);
            writer = new PrintWriter(out);

            String cmd = menuCmd;
            File env = new File("/usr/bin/env");
            File xdgopen = new File("/usr/bin/xdg-open");
            // The xdg-open shebang and the Link type are only used when both programs exist;
            // otherwise the entry falls back to an Exec line.
            if (env.exists() && xdgopen.exists()) {
                writer.println("#!/usr/bin/env xdg-open");
            } else {
                makelink = false;
            }

            writer.println("# Desktop Config File");
            writer.println("[Desktop Entry]");
            writer.println("Name=" + menuName);
            writer.println("Icon=" + iconFilename);
            if (makelink) {
                // Link entries point at the launch script by a file URL instead of running it
                // through Exec.
                writer.println("URL=file://" + menuCmd);
                writer.println("Type=Link");
            } else {
                // Adds quotes only when the command has a space and neither end is already quoted.
                // For example, /opt/my app/run becomes "/opt/my app/run".
                if (menuCmd.indexOf(" ") != -1) {
                    if (!menuCmd.startsWith("\"") && !menuCmd.endsWith("\"")) {
                        cmd = "\"" + menuCmd + "\"";
                    }
                }
                writer.println("Exec=" + cmd);
                writer.println("Type=Application");
                String subStr = "";
                if (theSubmenu != null && theSubmenu.length() > 0) {
                    subStr = theSubmenu + ";";
                }
                // For example, submenu Games gives Categories=Applications;Games; and no submenu
                // gives Categories=Applications;.
                writer.println("Categories=Applications;" + subStr);
            }
            // option is the useConsole flag from the callers. When set, the program is run in a
            // terminal.
            if (option) {
                writer.println("Terminal=true");
                writer.println("TerminalOptions=");
            } else {
                writer.println("Terminal=false");
            }
            writer.println("Name[en_US]=" + menuName);

            writer.close();
            out.close();

            success = true;

            // Make it executable
            UnixCommands.chmod("0754", file.getPath());
            log.write("desktop made executable");

        } catch (Exception e) {
            log.write("Unable to create desktop menu");
            rememberError("Unable to create desktop menu", e);
        }

        return success;
    }

    private static boolean gnomeMenuDirOk(String gnomeStartMenu)
    {
        File file = new File(gnomeStartMenu);
        return gnomeMenuDirOk(file);
    }

    /**
     * Tests write access rather than mere existence. It writes one byte to __test__jex, requires
     * the file to exist with a non-zero length, then requires the delete to have removed it. Any
     * exception counts as not usable.
     */
    private static boolean gnomeMenuDirOk(File gnomeStartMenu)
    {
        // test that we have access to the gnome menu dir
        boolean success = false;

        if (gnomeStartMenu != null
                && gnomeStartMenu.exists()
                && gnomeStartMenu.isDirectory()) {

            File file = new File(gnomeStartMenu, "__test__jex");
            try {
                FileOutputStream out = new FileOutputStream(file);
                // OutputStream.write(int) keeps only the low 8 bits, so a single byte is written.
                out.write(999);
                out.close();
                success = file.exists() && file.length() > 0;
                file.delete();
                if (success) {
                    success = !file.exists();
                }
            } catch (Exception e) {
                success = false;
            }
        }

        return success;
    }

    /**
     * The script holds, in this order: a shebang if a shell was found, an optional echo line, a
     * ulimit line on non-Linux systems, a cd into the directory, and an exec of the command. It
     * returns false only if writing or the chmod throws.
     */
    private boolean writeLaunchScript(File file, String theCmd, String logmsg)
    {
        boolean success = true;

        FileOutputStream out;
        PrintWriter writer;

        try {
            out = new FileOutputStream(file);
            writer = new PrintWriter(out);

            String shellCmd = getShellCommand();
            if (shellCmd != null) {
                writer.println(shellCmd);
                log.write("added shell command " + shellCmd);
            }

            if (logmsg != null && logmsg.length() > 0) {
                writer.println("echo " + logmsg);
            }

            // raise the soft limit on open file descriptors
            if (OS.isMacOsX() || !OS.isLinux()) {
                writer.println("ulimit -S -n 2000");
            }

            // The script's own folder is the install dir only when it was written there.
            if (installDir.equals(workingDir) && new File(installDir).equals(file.getParentFile())) {
                writer.println("dir=\"${0%/*}\"");
                writer.println("cd \"$dir\"");
            } else {
                writer.println("dir=\"" + workingDir + "\"");
                writer.println("cd \"$dir\"");
            }
            String cmd = theCmd;
            // A relative command gets ./ so it runs from the directory just entered. For example,
            // run.sh -x becomes ./run.sh -x, and a quoted "my app" becomes ./"my app", which the
            // shell joins into one word.
            if (!theCmd.startsWith(File.separator)) {
                cmd = "." + File.separator + theCmd;
            }
            // exec replaces the shell process with the program, so it keeps the script's process
            // id.
            writer.println("exec " + cmd);

            writer.close();
            out.close();
            log.write("script created");

            // Make it executable
            UnixCommands.chmod("0754", file.getPath());
            log.write(file.getPath() + " script made executable");

        } catch (Exception e) {
            success = false;
            log.write("Unable to create script");
            rememberError("Unable to create script", e);
        }

        return success;
    }

    /**
     * On Solaris /bin/ksh is preferred. Otherwise the first existing of /bin/sh, /bin/bash,
     * /usr/bin/bash and /usr/bin/sh is used. Null means no shebang line is written.
     */
    private String getShellCommand()
    {
        String shellCommand = null;
        File file;

        if (OS.isSolaris()) {
            file = new File("/bin", "ksh");
            if (file.exists()) {
                shellCommand = "#!" + file.getPath();
            }
        }

        if (shellCommand == null) {
            file = new File("/bin", "sh");
            if (file.exists()) {
                shellCommand = "#!" + file.getPath();
            }
        }

        if (shellCommand == null) {
            file = new File("/bin", "bash");
            if (file.exists()) {
                shellCommand = "#!" + file.getPath();
            }
        }

        if (shellCommand == null) {
            file = new File("/usr/bin", "bash");
            if (file.exists()) {
                shellCommand = "#!" + file.getPath();
            }
        }

        if (shellCommand == null) {
            file = new File("/usr/bin", "sh");
            if (file.exists()) {
                shellCommand = "#!" + file.getPath();
            }
        }

        return shellCommand;
    }

    /**
     * The parameter shadows the field; launchDirName wins only when it names an existing
     * directory.
     */
    private String getLaunchScriptDir(String installDir)
    {
        // use installdir as the default
        String launchDir = installDir;

        if (launchDirName != null && launchDirName.length() > 0) {

            File file = new File(launchDirName);
            if (file.exists() && file.isDirectory()) {
                launchDir = launchDirName;
            }
        }

        return launchDir;
    }

    /**
     * A relative name is resolved against the JVM's current directory, not the install directory.
     */
    private void makeFileExecutable(String fileName)
    {
        File file = new File(fileName);
        if (file.exists()) {
            UnixCommands.chmod("0754", file.getPath());
            log.write(file.getPath() + " made executable");
        } else {
            log.write(file.getPath() + " does not exist");
        }
    }

    /**
     * Makes the whole directory chain and appends only the folders MakeDirs reports as newly
     * created to createdDirs, creating the list on first use.
     */
    private void createSubfolders(File menuDir)
    {
        MakeDirs makeDirs = new MakeDirs();
        makeDirs.mkdirs(menuDir);
        List dirs = makeDirs.getCreatedDirs();
        if (dirs == null || dirs.isEmpty()) {
            log.write("no newly created subdirectories");
        } else {
            String subdir;
            if (createdDirs == null) {
                createdDirs = new Vector();
            }
            int count = 0;
            while (count < dirs.size()) {
                subdir = (String) dirs.get(count++);
                createdDirs.add(subdir);
                log.write("created dir: " + subdir);
            }
        }
    }

    private void runCommand(String[] cmd) throws Exception
    {
        Exec.runCommand(cmd);
    }

    /**
     * These overloads hand the message and exception to LangUtilities, where isError and
     * getLastError read them back.
     */
    void rememberError(Exception e)
    {
        LangUtilities.rememberError(e);
    }

    void rememberError(String errorMsg)
    {
        LangUtilities.rememberError(errorMsg);
    }

    void rememberError(String errorMsg, Exception e)
    {
        LangUtilities.rememberError(errorMsg, e);
    }

    private void debug(String logmsg)
    {
        if (debugging) {
            log.write(logmsg);
        }
    }
}
