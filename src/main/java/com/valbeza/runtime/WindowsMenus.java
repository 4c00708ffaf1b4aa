package com.valbeza.runtime;

import com.valbeza.io.Log;
import com.valbeza.io.MakeDirs;

import java.io.File;
import java.util.List;
import java.util.Vector;

/**
 * Adds and removes Windows Programs menu items, Startup menu items and
 * desktop shortcuts.
 */
public class WindowsMenus implements WindowsConstants {

    /**
     * Command names handed to WindowsLinks; the add ones also select the base folder in
     * getMenuDirname.
     */
    protected static final String WindowsStartupMenuCommand = "startupMenu";
    protected static final String WindowsDesktopCommand = "desktop";
    protected static final String WindowsAddProgramsMenu = "addProgramsMenu";
    protected static final String WindowsAddStartupMenu = "addStartupMenu";
    protected static final String WindowsAddDesktop = "addDesktop";
    private static final String EmptyString = "";
    private static final String Space = " ";
    private static final String Quote = "\"";
    /**
     * Static, so every instance and every static helper writes to the log from the most recently
     * constructed WindowsMenus. A later no-argument construction sets it back to null for all of
     * them.
     */
    private static Log menuLog;
    /**
     * Folders this instance created while adding items, kept in creation order with no duplicates.
     * Stays null until the first add that creates a folder.
     */
    private List createdDirs = null;

    /**
     * Default constructor
     */
    public WindowsMenus() {
        // Clears the shared log, so log() falls back to WindowsUtils.log for every instance.
        menuLog = null;
    }

    /**
     * Construct a WindowsMenus that writes to the log
     */
    public WindowsMenus(Log log) {
        // Replaces the shared log for every instance, not just this one.
        menuLog = log;
    }

    /**
     * Gets the correct executable file to add to a Programs menu, Windows Startup
     * menu, or desktop shortcut.
     *
     * @param appRoot Root directory of the application that we're making a menu for.
     * @param useJavaCommandPrefix true if running with a soft link.
     * @param javaCommandPrefix The java command to put in front of menu item execs.
     * @param executableFile the name of the application to run from the menu item.
     * @return The name of the executable file, or the java command if useJavaCommandPrefix is true.
     */
    public static String getExecutable(String appRoot, boolean useJavaCommandPrefix, String javaCommandPrefix, String executableFile) {
        // Same as the full form with useJavaConsole set to false.
        return getExecutable(appRoot, useJavaCommandPrefix, false, javaCommandPrefix, executableFile);
    }

    /**
     * Gets the correct executable file to add to a Programs menu, Windows Startup
     * menu, or desktop shortcut.
     *
     * @param appRoot Root directory of the application that we're making a menu for.
     * @param useJavaCommandPrefix true if running with a soft link.
     * @param useJavaConsole  True to get the Windows console version of java.exe.
     * @param javaCommandPrefix The java command to put in front of menu item execs.
     * @param executableFile the name of the application to run from the menu item.
     * @return The name of the executable file, or the java command if useJavaCommandPrefix is true.
     */
    public static String getExecutable(String appRoot, boolean useJavaCommandPrefix, boolean useJavaConsole, String javaCommandPrefix, String executableFile) {
        String executable;

        log("starting to get executable");
        log("install dir: "+appRoot);
        log("useJavaCommandPrefix: "+useJavaCommandPrefix);
        log("useJavaConsole: "+useJavaConsole);
        log("javaCommandPrefix: "+javaCommandPrefix);
        log("executableFile: "+executableFile);

        // get the executable part of the line (i.e. javaCommandPrefix)
        executable = JRE.getExecutable(appRoot, useJavaCommandPrefix, useJavaConsole, javaCommandPrefix, executableFile);

        return executable;
    }

    /**
     * Gets the correct arguments to add to a Programs menu, Windows Startup
     * menu, or desktop shortcut.
     *
     * @param appRoot Root directory of the application that we're making a menu for.
     * @param useJavaCommandPrefix true if running with a soft link.
     * @param javaCommandPrefix The java command to put in front of menu item execs.
     * @param executableFile the name of the application to run from the menu item.
     * @param commandLineArguments The command line arguments passed to the executable
     * @return The command line arguments for the menu item.
     */
    public static String getArguments(String appRoot, boolean useJavaCommandPrefix, String javaCommandPrefix, String executableFile, String commandLineArguments) {
        // Same as the full form with useJavaConsole set to false.
        return getArguments(appRoot, useJavaCommandPrefix, false, javaCommandPrefix, executableFile, commandLineArguments);
    }

    /**
     * Gets the correct arguments to add to a Programs menu, Windows Startup
     * menu, or desktop shortcut.
     *
     * @param appRoot Root directory of the application that we're making a menu for.
     * @param useJavaCommandPrefix true if running with a soft link.
     * @param useJavaConsole  True to get the Windows console version of java.exe.
     * @param javaCommandPrefix The java command to put in front of menu item execs.
     * @param executableFile the name of the application to run from the menu item.
     * @param commandLineArguments The command line arguments passed to the executable
     * @return The command line arguments for the menu item.
     */
    public static String getArguments(String appRoot, boolean useJavaCommandPrefix, boolean useJavaConsole, String javaCommandPrefix, String executableFile, String commandLineArguments) {
        String arguments;

        log("starting to get arguments");
        log("install dir: "+appRoot);
        log("useJavaCommandPrefix: "+useJavaCommandPrefix);
        log("useJavaConsole: "+useJavaConsole);
        log("javaCommandPrefix: "+javaCommandPrefix);
        log("executableFile: "+executableFile);
        log("commandLineArguments: "+commandLineArguments);

        // get the arguments part of the line (i.e. commandLineArguments)
        arguments = JRE.getArguments(appRoot, useJavaCommandPrefix, useJavaConsole, javaCommandPrefix, executableFile, commandLineArguments);

        return arguments;
    }

    /**
     * This method adds an application to the Programs menu.
     *
     * @param subMenu The string of submenus under the main menu.
     * @param shortcutName The name of the menu item.
     * @param appRoot The application root path.
     * @param executableFile The menu items application, including path.
     * @param commandLineArguments The arguments that are passed to the application when launched from the menu.
     * @param description The description of the menu item.
     * @param iconFile The icon to use for the menu item.
     */
    public boolean addMenuItem(String subMenu, String shortcutName, String appRoot, String executableFile, String commandLineArguments,
                               String description, String iconFile) {
        // Defaults: no Java prefix, no console, empty prefix, current user's menu, working
        // directory equal to appRoot.
        return addMenuItem(subMenu, shortcutName, appRoot, false, false, "", executableFile, commandLineArguments, description, iconFile);
    }

    /**
     * This method adds an application to the Programs menu.
     *
     * @param subMenu The string of submenus under the main menu.
     * @param shortcutName The name of the menu item.
     * @param appRoot The application root path.
     * @param useJavaCommandPrefix True to call a soft link to launch the Java application.
     * @param javaCommandPrefix The Java command string.
     * @param executableFile The menu items application, including path.
     * @param commandLineArguments The arguments that are passed to the application when launched from the menu.
     * @param description The description of the menu item.
     * @param iconFile The icon to use for the menu item.
     */
    public boolean addMenuItem(String subMenu, String shortcutName, String appRoot, boolean useJavaCommandPrefix,
                               String javaCommandPrefix, String executableFile, String commandLineArguments,
                               String description, String iconFile) {
        // Defaults to the current user's Programs menu.
        return addMenuItem(subMenu, shortcutName, appRoot, useJavaCommandPrefix, false, javaCommandPrefix, executableFile, commandLineArguments,
                           description, iconFile, "currentUser");
    }

    /**
     * This method adds an application to the Programs menu.
     *
     * @param subMenu The string of submenus under the main menu.
     * @param shortcutName The name of the menu item.
     * @param appRoot The application root path.
     * @param useJavaCommandPrefix True to call a soft link to launch the Java application.
     * @param useJavaConsole True to get the Windows console version of java.exe.
     * @param javaCommandPrefix The Java command string.
     * @param executableFile The menu items application, including path.
     * @param commandLineArguments The arguments that are passed to the application when launched from the menu.
     * @param description The description of the menu item.
     * @param iconFile The icon to use for the menu item.
     */
    public boolean addMenuItem(String subMenu, String shortcutName, String appRoot, boolean useJavaCommandPrefix,
                               boolean useJavaConsole, String javaCommandPrefix, String executableFile,
                               String commandLineArguments, String description, String iconFile) {
        // Defaults to the current user's Programs menu.
        return addMenuItem(subMenu, shortcutName, appRoot, useJavaCommandPrefix, useJavaConsole, javaCommandPrefix, executableFile, commandLineArguments,
                           description, iconFile, "currentUser");
    }

    /**
     * This method adds an application to the Programs menu.
     *
     * @param subMenu The string of submenus under the main menu.
     * @param shortcutName The name of the menu item.
     * @param appRoot The application root path.
     * @param useJavaCommandPrefix True to call a soft link to launch the Java application.
     * @param useJavaConsole True to get the Windows console version of java.exe.
     * @param javaCommandPrefix The Java command string.
     * @param executableFile The menu items application, including path.
     * @param commandLineArguments The arguments that are passed to the application when launched from the menu.
     * @param description The description of the menu item.
     * @param iconFile The icon to use for the menu item.
     * @param menuPrefix Add menu for "allUsers", or "currentUser".
     */
    public boolean addMenuItem(String subMenu, String shortcutName, String appRoot, boolean useJavaCommandPrefix,
                               boolean useJavaConsole, String javaCommandPrefix, String executableFile,
                               String commandLineArguments, String description, String iconFile, String menuPrefix) {
        // The working directory defaults to appRoot.
        return addMenuItem(subMenu, shortcutName, appRoot, useJavaCommandPrefix, useJavaConsole, javaCommandPrefix, executableFile, commandLineArguments,
                           description, iconFile, menuPrefix, appRoot);
    }

    /**
     * This method adds an application to the Programs menu.
     *
     * @param subMenu The string of submenus under the main menu.
     * @param shortcutName The name of the menu item.
     * @param appRoot The application root path.
     * @param useJavaCommandPrefix True to call a soft link to launch the Java application.
     * @param useJavaConsole True to get the Windows console version of java.exe.
     * @param javaCommandPrefix The Java command string.
     * @param executableFile The menu items application, including path.
     * @param commandLineArguments The arguments that are passed to the application when launched from the menu.
     * @param description The description of the menu item.
     * @param iconFile The icon to use for the menu item.
     * @param menuPrefix Add menu for "allUsers", or "currentUser".
     * @param workingDir The default working directory where the application is executed.
     */
    public boolean addMenuItem(String subMenu, String shortcutName, String appRoot, boolean useJavaCommandPrefix,
                               boolean useJavaConsole, String javaCommandPrefix, String executableFile,
                               String commandLineArguments, String description, String iconFile, String menuPrefix,
                               String workingDir) {
        boolean success;

        log("adding menu for "+shortcutName);
        // "specmenu" is the special group passed through to WindowsLinks for both Programs and
        // Startup items.
        success = addShortcutItem("programsMenu", WindowsAddProgramsMenu, "specmenu", subMenu, shortcutName,
                                  appRoot, useJavaCommandPrefix, useJavaConsole, javaCommandPrefix, executableFile,
                                  commandLineArguments, description, iconFile, menuPrefix, workingDir);

        log("added menu ok: "+success);
        return success;
    }

    /**
     * This method removes an application from the Programs menu
     *
     * @param subMenu The string of submenus under the main menu.
     * @param shortcutName The name of the menu item.
     */
    public boolean deleteMenuItem(String subMenu, String shortcutName) {
        return deleteMenuItem(subMenu, shortcutName, "currentUser");
    }

    /**
     * This method removes an application from the Programs menu
     *
     * @param subMenu The string of submenus under the main menu.
     * @param shortcutName The name of the menu item.
     * @param menuPrefix The user menu prefix for this menu
     */
    public boolean deleteMenuItem(String subMenu, String shortcutName, String menuPrefix) {
        boolean success;
        // The return value reflects only this first removal. The extra current-user removal below
        // is logged, not returned.
        success = deleteShortcutItem("programsMenu", "deleteProgramsMenu", "specmenu",
                                     subMenu, shortcutName, menuPrefix);
        log("delete "+menuPrefix+" + menu ok: "+success);
        // An all-users removal also clears a current-user copy of the same item, since either kind
        // could have been created under the same name. menuPrefix must not be null.
        if (menuPrefix.equals("allUsers")) {
            boolean allUsersSuccess;

            // also remove current user menu
            allUsersSuccess = deleteShortcutItem("programsMenu", "deleteProgramsMenu", "specmenu",
                                                 subMenu, shortcutName, "currentUser");
            log("delete current menu ok: "+allUsersSuccess);
        }
        return success;
    }

    /**
     * This method adds an application to the Startup menu so that it will automatically
     * launch when windows is started.
     *
     * @param shortcutName The name of the menu item.
     * @param appRoot The application root path.
     * @param executableFile The menu items application, including path.
     * @param commandLineArguments The arguments that are passed to the application when launched from the menu.
     * @param description The description of the menu item.
     * @param iconFile The icon to use for the menu item.
     */
    public boolean addStartupMenuItem(String shortcutName, String appRoot, String executableFile, String commandLineArguments,
                                      String description, String iconFile) {
        // Defaults: no Java prefix, no console, current user's Startup folder, working directory
        // equal to appRoot.
        return addStartupMenuItem(shortcutName, appRoot, false, "", executableFile, commandLineArguments, description, iconFile);
    }

    /**
     * This method adds an application to the Startup menu.
     *
     * @param shortcutName The name of the menu item.
     * @param appRoot The application root path.
     * @param useJavaCommandPrefix True to call a soft link to launch the Java application.
     * @param javaCommandPrefix The Java command string.
     * @param executableFile The menu items application, including path.
     * @param commandLineArguments The arguments that are passed to the application when launched from the menu.
     * @param description The description of the menu item.
     * @param iconFile The icon to use for the menu item.
     */
    public boolean addStartupMenuItem(String shortcutName, String appRoot, boolean useJavaCommandPrefix,
                                      String javaCommandPrefix, String executableFile, String commandLineArguments,
                                      String description, String iconFile) {
        // Defaults to no console.
        return addStartupMenuItem(shortcutName, appRoot, useJavaCommandPrefix, false, javaCommandPrefix, executableFile,
                                  commandLineArguments, description, iconFile);
    }

    /**
     * This method adds an application to the Startup menu.
     *
     * @param shortcutName The name of the menu item.
     * @param appRoot The application root path.
     * @param useJavaCommandPrefix True to call a soft link to launch the Java application.
     * @param useJavaConsole True to get the Windows console version of java.exe.
     * @param javaCommandPrefix The Java command string.
     * @param executableFile The menu items application, including path.
     * @param commandLineArguments The arguments that are passed to the application when launched from the menu.
     * @param description The description of the menu item.
     * @param iconFile The icon to use for the menu item.
     */
    public boolean addStartupMenuItem(String shortcutName, String appRoot, boolean useJavaCommandPrefix,
                                      boolean useJavaConsole, String javaCommandPrefix, String executableFile,
                                      String commandLineArguments, String description, String iconFile) {
        // Defaults to the current user's Startup folder.
        return addStartupMenuItem(shortcutName, appRoot, useJavaCommandPrefix, useJavaConsole, javaCommandPrefix,
                                  executableFile, commandLineArguments, description, iconFile, "currentUser");
    }

    /**
     * This method adds an application to the Startup menu.
     *
     * @param shortcutName The name of the menu item.
     * @param appRoot The application root path.
     * @param useJavaCommandPrefix True to call a soft link to launch the Java application.
     * @param useJavaConsole True to get the Windows console version of java.exe.
     * @param javaCommandPrefix The Java command string.
     * @param executableFile The menu items application, including path.
     * @param commandLineArguments The arguments that are passed to the application when launched from the menu.
     * @param description The description of the menu item.
     * @param iconFile The icon to use for the menu item.
     * @param menuPrefix Add menu for "allUsers", or "currentUser".
     */
    public boolean addStartupMenuItem(String shortcutName, String appRoot, boolean useJavaCommandPrefix,
                                      boolean useJavaConsole, String javaCommandPrefix, String executableFile,
                                      String commandLineArguments, String description, String iconFile, String menuPrefix) {
        // The working directory defaults to appRoot.
        return addStartupMenuItem(shortcutName, appRoot, useJavaCommandPrefix, useJavaConsole, javaCommandPrefix,
                                  executableFile, commandLineArguments, description, iconFile, menuPrefix, appRoot);
    }

    /**
     * This method adds an application to the Startup menu.
     *
     * @param shortcutName The name of the menu item.
     * @param appRoot The application root path.
     * @param useJavaCommandPrefix True to call a soft link to launch the Java application.
     * @param useJavaConsole True to get the Windows console version of java.exe.
     * @param javaCommandPrefix The Java command string.
     * @param executableFile The menu items application, including path.
     * @param commandLineArguments The arguments that are passed to the application when launched from the menu.
     * @param description The description of the menu item.
     * @param iconFile The icon to use for the menu item.
     * @param menuPrefix Add menu for "allUsers", or "currentUser".
     * @param workingDir The default working directory where the application is executed.
     */
    public boolean addStartupMenuItem(String shortcutName, String appRoot, boolean useJavaCommandPrefix,
                                      boolean useJavaConsole, String javaCommandPrefix, String executableFile,
                                      String commandLineArguments, String description, String iconFile, String menuPrefix,
                                      String workingDir) {
        boolean success;
        // Startup items never go in a submenu, so no subfolders are created or removed for them.
        String subMenu = "";
        log("adding auto startup menu for "+shortcutName);

        success = addShortcutItem(WindowsStartupMenuCommand, WindowsAddStartupMenu, "specmenu", subMenu, shortcutName,
                                  appRoot, useJavaCommandPrefix, useJavaConsole, javaCommandPrefix, executableFile, commandLineArguments,
                                  description, iconFile, menuPrefix, workingDir);
        return success;
    }

    /**
     * This method removes an application from the system startup menu.
     *
     * @param shortcutName The name of the menu item.
     */
    public boolean deleteStartupMenuItem(String shortcutName) {
        return deleteStartupMenuItem(shortcutName, "currentUser");
    }

    /**
     * This method removes an application from the system startup menu.
     *
     * @param shortcutName The name of the menu item.
     * @param menuPrefix The user menu prefix for this menu item
     */
    public boolean deleteStartupMenuItem(String shortcutName, String menuPrefix) {
        boolean success;

        // remove the menu item along with empty menu folders
        success = deleteShortcutItem(WindowsStartupMenuCommand, "deleteStartupMenu",
                                     "specmenu", "", shortcutName, menuPrefix);

        log("delete "+menuPrefix+" start up menu ok: "+success);
        // As for Programs items, an all-users delete also removes any current-user copy, and only
        // the first result is returned.
        if (menuPrefix.equals("allUsers")) {
            boolean allUsersSuccess;

            // also remove current user menu
            allUsersSuccess = deleteShortcutItem(WindowsStartupMenuCommand, "deleteStartupMenu",
                                                 "specmenu", "", shortcutName, "currentUser");

            log("delete current start up menu ok: "+allUsersSuccess);
        }
        return success;
    }

    /**
     * This method adds a icon to the current user's desktop that will start your program when
     * the icon is double-clicked.
     *
     * @param subMenu Ignored; desktop shortcuts have no submenu.
     * @param shortcutName The name of the menu item.
     * @param appRoot The application root path.
     * @param executableFile  The program that will be launched.
     * @param commandLineArguments The command line arguments passed to the executableFile.
     * @param description A description for the shortcut.
     * @param iconFile  The icon file specification which can be anything from an exe to an ico file.
     */
    public boolean addDesktopShortcut(String subMenu, String shortcutName, String appRoot, String executableFile,
                                      String commandLineArguments, String description, String iconFile) {
        // The plain form has no Java prefix, so an empty prefix is passed along.
        String javaCommandPrefix = "";

        // Any caller value is discarded; a desktop shortcut goes straight onto the desktop folder.
        subMenu = EmptyString; // subMenu must be empty!
        return addDesktopShortcut(subMenu, shortcutName, appRoot, false, javaCommandPrefix, executableFile,
                                  commandLineArguments, description, iconFile);
    }

    /**
     * This method adds a icon to the current user's desktop that will start your program when
     * the icon is double-clicked.
     *
     * @param subMenu Ignored; desktop shortcuts have no submenu.
     * @param shortcutName The name of the menu item.
     * @param appRoot The application root path
     * @param useJavaCommandPrefix True to call a soft link to launch the Java application.
     * @param javaCommandPrefix The Java command string.
     * @param executableFile The menu items application, including path.
     * @param commandLineArguments The command line arguments passed to the executableFile.
     * @param description A description for the shortcut.
     * @param iconFile The icon file specification which can be anything from an exe to an ico file.
     */
    public boolean addDesktopShortcut(String subMenu, String shortcutName, String appRoot, boolean useJavaCommandPrefix,
                                      String javaCommandPrefix, String executableFile, String commandLineArguments,
                                      String description, String iconFile) {
        // The subMenu argument is not forwarded; "" is passed in its place.
        return addDesktopShortcut("", shortcutName, appRoot, useJavaCommandPrefix, false, javaCommandPrefix, executableFile,
                                  commandLineArguments, description, iconFile);
    }

    /**
     * This method adds a icon to the current user's desktop that will start your program when
     * the icon is double-clicked.
     *
     * @param subMenu Ignored; desktop shortcuts have no submenu.
     * @param shortcutName The name of the menu item.
     * @param appRoot The application root path
     * @param useJavaCommandPrefix True to call a soft link to launch the Java application.
     * @param useJavaConsole True to get the Windows console version of java.exe.
     * @param javaCommandPrefix The Java command string.
     * @param executableFile The menu items application, including path.
     * @param commandLineArguments The command line arguments passed to the executableFile.
     * @param description A description for the shortcut.
     * @param iconFile The icon file specification which can be anything from an exe to an ico file.
     */
    public boolean addDesktopShortcut(String subMenu, String shortcutName, String appRoot, boolean useJavaCommandPrefix,
                                      boolean useJavaConsole, String javaCommandPrefix, String executableFile,
                                      String commandLineArguments, String description, String iconFile) {
        boolean success;

        log("adding desktop icon for current user");

        // Always targets the current user's desktop, whatever the caller's menuPrefix would have
        // been.
        success = addDesktopShortcut("", shortcutName, appRoot, useJavaCommandPrefix, useJavaConsole, javaCommandPrefix,
                                     executableFile, commandLineArguments, description, iconFile, "currentUser");

        return success;
    }

    /**
     * This method adds a icon to the desktop that will start your program when
     * the icon is double-clicked.
     *
     * @param subMenu Ignored; desktop shortcuts have no submenu.
     * @param shortcutName The name of the menu item.
     * @param appRoot The application root path
     * @param useJavaCommandPrefix True to call a soft link to launch the Java application.
     * @param useJavaConsole True to get the Windows console version of java.exe.
     * @param javaCommandPrefix The Java command string.
     * @param executableFile The menu items application, including path.
     * @param commandLineArguments The command line arguments passed to the executableFile.
     * @param description A description for the shortcut.
     * @param iconFile The icon file specification which can be anything from an exe to an ico file.
     * @param menuPrefix Add menu for "allUsers", or "currentUser".
     */
    public boolean addDesktopShortcut(String subMenu, String shortcutName, String appRoot, boolean useJavaCommandPrefix,
                                      boolean useJavaConsole, String javaCommandPrefix, String executableFile,
                                      String commandLineArguments, String description, String iconFile, String menuPrefix) {
        // The working directory defaults to appRoot.
        return addDesktopShortcut("", shortcutName, appRoot, useJavaCommandPrefix, useJavaConsole, javaCommandPrefix,
                                  executableFile, commandLineArguments, description, iconFile, menuPrefix, appRoot);
    }

    /**
     * This method adds a icon to the desktop that will start your program when
     * the icon is double-clicked.
     *
     * @param subMenu Ignored; desktop shortcuts have no submenu.
     * @param shortcutName The name of the menu item.
     * @param appRoot The application root path
     * @param useJavaCommandPrefix True to call a soft link to launch the Java application.
     * @param useJavaConsole True to get the Windows console version of java.exe.
     * @param javaCommandPrefix The Java command string.
     * @param executableFile The menu items application, including path.
     * @param commandLineArguments The command line arguments passed to the executableFile.
     * @param description A description for the shortcut.
     * @param iconFile The icon file specification which can be anything from an exe to an ico file.
     * @param menuPrefix Add menu for "allUsers", or "currentUser".
     * @param workingDir The default working directory where the application is executed.
     */
    public boolean addDesktopShortcut(String subMenu, String shortcutName, String appRoot, boolean useJavaCommandPrefix,
                                      boolean useJavaConsole, String javaCommandPrefix, String executableFile,
                                      String commandLineArguments, String description, String iconFile, String menuPrefix,
                                      String workingDir) {
        boolean success;

        log("adding desktop icon for "+shortcutName);

        // The submenu is forced empty so no folders are created on the desktop.
        success = addShortcutItem(WindowsDesktopCommand, WindowsAddDesktop, "specdesktop", "", shortcutName,
                                  appRoot, useJavaCommandPrefix, useJavaConsole, javaCommandPrefix, executableFile,
                                  commandLineArguments, description, iconFile, menuPrefix, workingDir);

        return success;
    }

    /**
     * This method removes an icon called shortcutName from the current user's desktop
     *
     * @param subMenu Ignored; desktop shortcuts have no submenu.
     * @param shortcutName The name of the previously created desktop shortcut.
     */
    public boolean deleteDesktopShortcut(String subMenu, String shortcutName) {
        return deleteDesktopShortcut(subMenu, shortcutName, "currentUser");
    }

    /**
     * This method removes an icon called shortcutName from the desktop
     *
     * @param subMenu Ignored; desktop shortcuts have no submenu.
     * @param shortcutName The name of the previously created desktop shortcut.
     * @param menuPrefix Remove the icon for "allUsers", or "currentUser".
     */
    public boolean deleteDesktopShortcut(String subMenu, String shortcutName, String menuPrefix) {
        boolean success;

        // The submenu is passed as "" no matter what the caller gave, so no desktop folder is ever
        // removed.
        success = deleteShortcutItem(WindowsDesktopCommand, "deleteDesktop", "specdesktop", "", shortcutName, menuPrefix);
        log("delete "+menuPrefix+" desktop icon ok: "+success);
        // An all-users delete also removes a current-user icon with the same name; only the first
        // result is returned.
        if (menuPrefix.equals("allUsers")) {
            boolean allUsersSuccess;

            // also remove current user menu
            allUsersSuccess = deleteShortcutItem(WindowsDesktopCommand, "deleteDesktop", "specdesktop", "", shortcutName, "currentUser");
            log("delete current desktop icon ok: "+allUsersSuccess);
        }

        return success;
    }

    /**
     * Returns the live list, or null if nothing was created. Callers see later additions as they
     * happen.
     */
    public List getCreatedDirs() {
        return this.createdDirs;
    }

    /**
     * Shared body of all add methods. It resolves the command line, replaces any existing link of
     * the same name, creates the submenu folders and then asks WindowsLinks to write the shortcut.
     * Failures are recorded through WindowsUtils.rememberError and give false, never an exception.
     */
    private boolean addShortcutItem(String shortcutCommand, String addCommand, String specialGroup, String subMenu,
                                    String shortcutName, String appRoot, boolean useJavaCommandPrefix,
                                    boolean useJavaConsole, String javaCommandPrefix, String executableFile,
                                    String commandLineArguments, String description, String iconFile, String menuPrefix,
                                    String workingDir) {
        boolean success = false;
        String execFile, fullExecFile, cmdLineArgs, dirname;
        String originalExecFile;

        // Kept aside because getArguments needs the caller's name, not the value getExecutable
        // returns.
        originalExecFile = executableFile;

        log("execFile before getExecutable '"+executableFile+"'");
        execFile = getExecutable(appRoot, useJavaCommandPrefix, useJavaConsole, javaCommandPrefix, executableFile);
        log("execFile after getExecutable '"+execFile+"'");

        log("cmdLineArgs before getArguments '"+commandLineArguments+"'");
        cmdLineArgs = getArguments(appRoot, useJavaCommandPrefix, useJavaConsole, javaCommandPrefix, originalExecFile, commandLineArguments);
        log("cmdLineArgs after getArguments '"+cmdLineArgs+"'");

        // if we're not using a soft link, we need to pass the full path
        if (!useJavaCommandPrefix) {
            File absoluteExec;

            absoluteExec = new File(appRoot, execFile);
            if (!absoluteExec.exists())
                absoluteExec = new File(workingDir, execFile);
            if (!absoluteExec.exists())
                absoluteExec = new File(execFile);

            fullExecFile = absoluteExec.getPath();
            log("full exec filename: "+fullExecFile);
        } else {
            // With a prefix the executable is used exactly as JRE returned it, with no path
            // resolution.
            fullExecFile = execFile;
        }

        // A missing file stops the add only when a Java prefix is in use. Without one, the item is
        // created with whatever path the lookup above settled on.
        if (!new File(fullExecFile).exists() && useJavaCommandPrefix) {
            WindowsUtils.rememberError("No executable file for menu");
            success = false;
        } else {
            try {
                log("shortcutCommand: "+shortcutCommand);
                log("addCommand: "+addCommand);
                log("submenu: "+subMenu);
                log("shortcutName: "+shortcutName);
                log("executableFile: "+fullExecFile);
                log("commandLineArguments: "+cmdLineArgs);
                log("install dir: "+appRoot);
                log("working dir: "+workingDir);
                log("icon: "+iconFile);
                log("user: "+menuPrefix);

                // sanity check - make sure our subMenu string (if any) have proper directory separators
                if (subMenu == null) {
                    subMenu = "";
                } else {
                    subMenu = subMenu.replace('/', File.separatorChar);
                }

                // clean up and get our menu dirname
                dirname = prepMenu(addCommand, subMenu, shortcutName, menuPrefix);
                success = new WindowsLinks(menuLog).add(shortcutCommand, addCommand, specialGroup, dirname, subMenu, shortcutName, workingDir, fullExecFile, cmdLineArgs, description, iconFile, menuPrefix);
            }
            catch (Exception error) {
                WindowsUtils.rememberError("Unable to create menu", error);
            }
        }
        log("shortcut added successfully: "+success);

        return success;
    }

    /**
     * Shared body of all delete methods. The result is what WindowsLinks.remove reports. The
     * direct file delete afterwards is a second pass whose outcome is only logged.
     */
    private boolean deleteShortcutItem(String shortcutCommand, String deleteCommand,
                                       String specialGroup, String subMenu, String shortcutName, String menuPrefix) {
        boolean success = false;
        // Looked up from the delete command, which getMenuDirname maps to the same folder as the
        // matching add command.
        String dirname = getMenuDirname(deleteCommand, menuPrefix);

        success = new WindowsLinks(menuLog).remove(shortcutCommand, deleteCommand, specialGroup, dirname, subMenu, shortcutName, menuPrefix);

        try {
            String topDir;

            log("deleting "+shortcutCommand);
            // Unknown delete commands fall back to the Programs menu folder.
            if (deleteCommand.equals("deleteProgramsMenu")) {
                topDir  = WindowsDirs.getMenuDir(menuPrefix);
            } else if (deleteCommand.equals("deleteStartupMenu")) {
                topDir  = WindowsDirs.getStartupMenuDir(menuPrefix);
            } else if (deleteCommand.equals("deleteDesktop")) {
                topDir  = WindowsDirs.getDesktopDir(menuPrefix);
            } else {
                topDir  = WindowsDirs.getMenuDir(menuPrefix);
            }

            // Runs even when WindowsLinks.remove succeeded, so a link left behind by it is still
            // removed. An empty submenu folder is removed as well.
            removeLink(topDir, subMenu, shortcutName);

        } catch (Exception err) {
            log("Unable to delete menu because of an exception");
        }

        log("shortcut deleted successfully: "+success);

        return success;
    }

    /**
     * Deletes "<shortcutName>.lnk" from menuDir, or from menuDir\subMenu, then removes that
     * subfolder if it is left empty. The top menu folder itself is never removed here. Parent
     * folders of a nested submenu are left in place even when they become empty.
     */
    private static void removeLink(String menuDir, String subMenu, String shortcutName) {
        File rootDir;
        List args;

        // get the directory with the found link file
        if ((subMenu != null) && (subMenu.length() > 0)) {
            subMenu = subMenu.replace('/', File.separatorChar);
            rootDir = new File(menuDir, subMenu);
        } else {
            rootDir = new File(menuDir);
        }

        // if shortcutName wasn't null we delete the link file
        if ((shortcutName != null) && (shortcutName.length() > 0)) {
            File linkFile = new File(rootDir, shortcutName+".lnk");

            // The "-r" permission change is applied first so the link file can be deleted; it is
            // issued even when the file does not exist.
            args = new Vector();
            args.add("-r");
            WindowsCommands.changePermissions(linkFile.getPath(), args);
            if (linkFile.exists()) {
                // The delete result is not checked. The log line below reports whether the file is
                // actually gone.
                linkFile.delete();
                log("issued delete command");
            }
            log("deleted "+linkFile.getPath()+": "+!linkFile.exists());
        }

        // now remove the 'rootDir' if its now empty
        if ((subMenu != null) && (subMenu.length() > 0)) {
            // Only the innermost submenu folder is a candidate, and only when it is now empty, so
            // folders shared with other items survive.
            if (rootDir.exists() && rootDir.isDirectory() && (rootDir.list().length <= 0)) {
                rootDir.delete();
                log("deleted empty dir: "+rootDir.getPath());
            }
        }
    }

    /**
     * Maps both the add and the delete command names to the same base folder. An unrecognised
     * command gives "".
     */
    private String getMenuDirname(String command, String menuPrefix) {
        String dirname = "";

        if (command.equals(WindowsAddProgramsMenu) || command.equals("deleteProgramsMenu")) {
            dirname = WindowsDirs.getMenuDir(menuPrefix);
        } else if (command.equals(WindowsAddDesktop) || command.equals("deleteDesktop")) {
            dirname = WindowsDirs.getDesktopDir(menuPrefix);
        } else if (command.equals(WindowsAddStartupMenu) || command.equals("deleteStartupMenu")) {
            dirname = WindowsDirs.getStartupMenuDir(menuPrefix);
        }

        log(command+" menu dir: "+dirname);
        return dirname;
    }

    /**
     * Clears any old link of the same name, then makes sure the submenu folders exist. Returns the
     * base menu folder, not the submenu path.
     */
    private String prepMenu(String addCommand, String subMenu, String shortcutName, String menuPrefix) {
        String menuDir;

        // get the menu directory for this menu prefix
        menuDir = getMenuDirname(addCommand, menuPrefix);

        // Removing first means re-adding an item replaces it instead of failing on, or keeping, a
        // stale .lnk file.
        removeLink(menuDir, subMenu, shortcutName);
        createSubfolders(menuDir, subMenu);

        // On secure Windows a current-user submenu is also recorded under the all-users menu. Its
        // path is only added to createdDirs; nothing is created there.
        if (OS.isSecureWindows() && menuPrefix.equals("currentUser") && (subMenu != null) && (subMenu.length() > 0)) {
            String allUserMenuDir;

            // also record the submenu dir in the all users menu as a created dir
            allUserMenuDir = getMenuDirname(addCommand, "allUsers");
            if ((allUserMenuDir != null) && (allUserMenuDir.length() > 0)) {
                File allUsersFile;

                log("all users menu dir: "+allUserMenuDir);
                allUsersFile = new File(allUserMenuDir, subMenu);

                {
                    List createdSubdirs;

                    createdSubdirs = new Vector();
                    // Only the top submenu path is recorded, such as "<all users
                    // menu>\Tools\Utils", not each level.
                    createdSubdirs.add(allUsersFile.getPath());
                    createSubfolders(allUsersFile, createdSubdirs);
                }
            }
        }

        return menuDir;
    }

    /**
     * Creates menuDir\subMenu, or subMenu alone when no base folder is known. Does nothing for a
     * null or empty submenu.
     */
    private void createSubfolders(String menuDir, String subMenu) {
        File startDir;

        if ((subMenu != null) && (subMenu.length() > 0)) {
            log("creating subfolders for "+subMenu);
            if ((menuDir != null) && (menuDir.length() > 0)) {
                startDir = new File(menuDir, subMenu);
                log(" in "+startDir.getPath());
            } else {
                startDir = new File(subMenu);
                log("no main menu dir defined");
            }

            createSubfolders(startDir);
        } else {
            log("no subfolders for this menu item.");
        }
    }

    /**
     * Only folders that MakeDirs reports as newly made are recorded, so folders that already
     * existed are never listed as created.
     */
    private void createSubfolders(File startDir) {
        MakeDirs md;
        List createdSubdirs;

        md = new MakeDirs();
        md.mkdirs(startDir);
        createdSubdirs = md.getCreatedDirs();

        createSubfolders(startDir, createdSubdirs);
    }

    /**
     * Appends new paths to createdDirs, skipping any already present, so the same submenu seen
     * twice is listed once. A null or empty list only logs.
     */
    private void createSubfolders(File startDir, List createdSubdirs) {
        if ((createdSubdirs != null) && (!createdSubdirs.isEmpty())) {
            log("created subfolders for "+startDir.getPath());

            if (this.createdDirs == null) {
                this.createdDirs = new Vector();
            }
            for (int i = 0; i < createdSubdirs.size(); )
            {
                String dirname;

                // The index advances here rather than in the for header; each entry must be a
                // String.
                dirname = (String) createdSubdirs.get(i++);
                if (!this.createdDirs.contains(dirname)) {
                    this.createdDirs.add(dirname);
                    log("added dir: " + dirname);
                }
            }
        } else {
            log("no newly created subdirectories");
        }
    }

    /**
     * Falls back to WindowsUtils.log whenever no Log has been set through the constructor.
     */
    private static void log(String msg) {
        if (menuLog == null) {
            WindowsUtils.log(msg);
        } else {
            menuLog.write(msg);
        }
    }
}
