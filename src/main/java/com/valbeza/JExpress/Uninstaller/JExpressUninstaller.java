/*
 * Launches the uninstaller from the command line. main turns on antialiased Swing text and system
 * proxies, sends logs and temp files to the user's home directory, parses the flags, then calls
 * startUninstaller, which runs config. Configuration finds the JExpress/uninstaller folder under
 * the application directory and reads the program title and custom classes from its "uninstall"
 * file. It loads "uninstall.control" into the shared static PropertyList, merges in the
 * jex.control resource, and applies command-line overrides, colors and language settings. That
 * property list goes to a new Uninstaller, whose setup result decides whether it starts or exits;
 * startUninstaller reports any failure on the console when silent, in an AWT dialog otherwise, and
 * exits with -1.
 */
package com.valbeza.JExpress.Uninstaller;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.ErrorLog;
import com.valbeza.io.Log;
import com.valbeza.io.TempFiles;
import com.valbeza.lang.LangUtilities;
import com.valbeza.ui.UserNotices;
import com.valbeza.util.PropertyList;
import com.valbeza.util.StringConversions;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.Vector;

public class JExpressUninstaller
        implements UninstallPropertyNames, JExpressConstants {

    /**
     * When true, debug() prints its trace messages to standard output.
     */
    private static boolean debugging = false;

    /**
     * Set by -q; it sends error reports to the console instead of dialogs and is copied into the
     * silentUninstall property.
     */
    private static boolean silent = false;

    /**
     * Cleared by -q or -n; when false, promptUserBeforeUninstalling is forced to false in the
     * properties.
     */
    private static boolean verify = true;

    /**
     * Set by -d; when null or empty, setupProperties falls back to the current working directory.
     */
    private static String appDir = null;

    /**
     * Shared by the static helpers and the instance methods; it stays null until setupProperties
     * builds it, so showError before then only logs.
     */
    private static PropertyList properties = null;

    /**
     * Filled by parseLine from a "title" line; null means no title was found, and setup then
     * aborts.
     */
    private String programName = null;

    /**
     * Filled by parseLine from a "customclasses" line; it may still be null when stored in the
     * properties if the file has no such line.
     */
    private String customClasses = null;

    /**
     *   Main application.
     */
    public static void main(String[] args) {
        try {
            System.getProperties().setProperty("swing.aatext", "true");
            System.setProperty("java.net.useSystemProxies", "true");
            prepLogs();
            if (args == null)
                debug("no args passed on command line");
            else {
                String argsText = StringConversions.fromStrings(args);
                debug("parsing args: " + argsText);
                parseArgs(args);
            }
            // The instance is created after parseArgs because the static flags set there are read
            // during configuration.
            new JExpressUninstaller().startUninstaller();
        } catch (RuntimeException e) {
            if (silent)
                System.out.println("Unable to invoke uninstaller" + " (" + e.getMessage() + ")");
            else
                new UserNotices().awtNoteError("Unable to invoke uninstaller" + " (" + e.getMessage() + ")");
            Uninstaller.shutDown(-1);
        }
    }

    public void startUninstaller() {
        String errorMessage = "Unable to start uninstaller.";
        boolean ok;
        try {
            debug("configuring uninstaller");
            // A false result means the properties could not be set up, so no Uninstaller is
            // created.
            ok = config();
            debug("config ok: " + ok);
            if (ok) {
                debug("instantiating Uninstaller");
                Uninstaller uninstaller = new Uninstaller(properties);
                debug("setting up Uninstaller");
                ok = uninstaller.setup();
                if (ok) {
                    debug("starting uninstaller");
                    uninstaller.startUninstaller();
                } else {
                    debug("exiting with an error");
                    // Setup failed, so the uninstaller is told to exit and ok stays false, which
                    // also triggers the error report below.
                    uninstaller.exit();
                }
            } else
                Uninstaller.log("unable to set up uninstaller");
        } catch (RuntimeException e) {
            ok = false;
            Uninstaller.logError("Unable to start uninstaller", e);
            // The exception text is appended so the user sees the cause under the generic message.
            errorMessage = "Unable to start uninstaller." + "\n\n" + "(" + e.getMessage() + ")";
        }
        // Reached both when configuration or setup returned false and when a RuntimeException was
        // caught; in every such case the JVM ends with status -1.
        if (!ok) {
            if (silent)
                System.out.println(errorMessage);
            else
                new UserNotices().awtNoteError(errorMessage);
            System.exit(-1);
        }
    }

    /**
     * Any exception here is only echoed through debug, so startup continues without file logging.
     */
    private static void prepLogs() {
        try {
            String userHome = System.getProperty("user.home");
            TempFiles.setDefaultDirectory(userHome);
            Log.setUseTempDirectory(true);
            Log.setLogDir(userHome);
            ErrorLog.getLog().setLogging(true);
        } catch (Exception e) {
            debug(e.getMessage());
        }
    }

    /**
    *   Configure application.
    */
    private boolean config() {
        boolean ok;
        try {
            ok = setupProperties();
        } catch (Exception e) {
            ok = false;
            // Failures inside property setup show a generic dialog unless silent and make config
            // return false.
            if (!silent)
                new UserNotices().awtNoteError("Unexpected error");
            Uninstaller.logError("Missing class", e);
        }
        return ok;
    }

    /**
    *   Sets up any required property values that haven't already been loaded.
    */
    private boolean setupProperties() {

        boolean ok = true;

        Uninstaller.log("Setting up uninstaller properties");

        // Without -d, the working directory becomes the application directory.
        if (appDir == null || appDir.length() <= 0)
            appDir = getAppDir();
        Uninstaller.log("Application dir: " + appDir);

        String instructionsPathname = getInstructionsPathname(appDir);
        // A missing JExpress/uninstaller folder shows StartError and exits at once, so the caller
        // never sees the false result.
        if (instructionsPathname == null) {
            ok = false;
            Uninstaller.log("error while starting uninstaller");
            showError(Localize.strings().getString("StartError"));
            System.exit(-1);
        } else {
            Uninstaller.log("Instructions path: " + instructionsPathname);

            // For example, an application directory /opt/app gives
            // /opt/app/JExpress/uninstaller/uninstall.
            String uninstallFullName = new File(instructionsPathname, "uninstall").getPath();

            extractNameAndClasses(uninstallFullName);
            // programName stays null if the instructions file could not be opened or has no
            // "title" line.
            if (programName == null) {
                ok = false;
                showError(Localize.strings().getString("ErrorReadingFile") + " " + uninstallFullName);
                System.exit(-1);
            } else {
                Uninstaller.log("Program name: " + programName);
                File uninstallControlFile = new File(instructionsPathname, "uninstall.control");
                properties = new PropertyList();
                properties.load(uninstallControlFile.getPath());
                properties.setProperty("programName", programName);
                properties.setProperty("applicationDirectory", appDir);
                properties.setProperty("instructionsPathname", instructionsPathname);
                properties.setProperty("instructionsFullName", uninstallFullName);
                properties.setProperty("customclasses", customClasses);
                // jex.control is merged after uninstall.control is loaded; its returned success
                // flag is ignored here.
                loadJexControlPropertyList();
                // Command-line overrides are written after both property sources are loaded, so
                // they replace any file values; without -q or -n the file values stand.
                if (silent) {
                    properties.setBooleanProperty("silentUninstall", silent);
                    Uninstaller.log("set silent uninstall from command line");
                }
                if (!verify) {
                    properties.setBooleanProperty("promptUserBeforeUninstalling", verify);
                    Uninstaller.log("don't prompt user from command line");
                }
                // Colors and language depend on the loaded properties, so they must come after the
                // loads above.
                setNoticesColors();
                localizeUninstaller();
            }
        }

        Uninstaller.log("Finished setting up uninstaller properties: " + ok);
        return ok;
    }

    /**
    *  Adds the properties from the jex.control resource.
    */
    private boolean loadJexControlPropertyList() {
        boolean success = true;
        try {
            // jex.control is read as a classpath resource; any failure is logged and reported as
            // false.
            InputStream resourceIn = LangUtilities.getResourceAsStream("jex.control");
            PropertyList jexControlPropertyList = new PropertyList();
            jexControlPropertyList.load(resourceIn);
            Uninstaller.log("loaded jex control properties from jex.control");
            properties.addProperties(jexControlPropertyList);
        } catch (Exception e) {
            Uninstaller.logError(e);
            success = false;
        }
        return success;
    }

    private void localizeUninstaller() {
        try {
            // Does the user want it automated?
            boolean autoDetect = properties.getBooleanProperty("autoDetectLanguage", true);
            Localize.strings().setAutoDetect(autoDetect);
            // What is the default language?
            String defaultLanguage = properties.getProperty("defaultLanguage", "english");
            Localize.strings().setDefaultLanguage(defaultLanguage);
        } catch (Exception e) {
        }

    }

    /**
    *   Get the name of the program to uninstall, and the list of custom classes
    *   required by the uninstaller.
    */
    private void extractNameAndClasses(String instructionsFile) {
        try {
            FileReader fr = new FileReader(instructionsFile);
            BufferedReader reader = new BufferedReader(fr);
            try {
                boolean haveEverything = false;
                String line = reader.readLine();
                // Reading stops as soon as both values have been seen, so later lines are never
                // parsed.
                while (line != null && !haveEverything) {
                    parseLine(line);
                    haveEverything = (programName != null && customClasses != null);
                    line = reader.readLine();
                }
            } catch (IOException ioe) {
                // A read error is reported, but whatever values were already parsed are kept.
                showError(Localize.strings().getString("ErrorReadingFile") + " " + instructionsFile);
            }
            reader.close();
            fr.close();
        } catch (Exception e) {
            // If the file cannot be opened, NoInstructionsFile is shown; programName then stays
            // null and the caller reports ErrorReadingFile and exits.
            showError(Localize.strings().getString("NoInstructionsFile") + " " + instructionsFile);
        }
    }

    private void parseLine(String line) {
        // Lines are tab-separated: the first token is the command and the rest are its arguments,
        // so "title\tMy App" sets programName to "My App".
        StringTokenizer tokenizer = new StringTokenizer(line, "\t");
        if (tokenizer.hasMoreTokens()) {
            String command = tokenizer.nextToken();
            // Get the arguments.
            Vector args = new Vector();
            while (tokenizer.hasMoreTokens())
                args.add(tokenizer.nextToken());

            try {
                if (command.equalsIgnoreCase("title")) {
                    // A command with no arguments stores "", which still counts as found and ends
                    // the scan in extractNameAndClasses.
                    if (args.size() > 0)
                        programName = (String) args.get(0);
                    else
                        programName = "";
                } else if (command.equalsIgnoreCase("customclasses")) {
                    if (args.size() > 0)
                        customClasses = (String) args.get(0);
                    else
                        customClasses = "";
                }
            } catch (Exception e) {
                Uninstaller.log("BadCommand:" + "  " + "\"" + line + "\"");
            }

        } else
            Uninstaller.log("BadCommand:" + "  " + "\"" + line + "\"");
    }

    private String getAppDir() {
        String appDir = null;
        // Uses the working directory; returns null if it is not an existing directory.
        File appDirFile = new File(System.getProperty("user.dir"), "");
        if (appDirFile.exists() && appDirFile.isDirectory())
            appDir = appDirFile.getPath();
        return appDir;
    }

    /**
     * Returns the JExpress/uninstaller directory under the application directory, or null if missing.
     */
    private String getInstructionsPathname(String appDirectory) {
        String path = null;
        File jexpressDir = new File(appDirectory, "JExpress");
        File uninstallDir = new File(jexpressDir, "uninstaller");
        if (uninstallDir.exists() && uninstallDir.isDirectory())
            path = uninstallDir.getPath();
        return path;
    }

    private void setNoticesColors() {
        Color textColor = getTextColor();
        // Each color is applied only when the properties define it, leaving the UserNotices
        // defaults in place otherwise.
        if (textColor != null)
            UserNotices.setTextColor(textColor);
        Color backgroundColor = getBackgroundColor();
        if (backgroundColor != null)
            UserNotices.setBackgroundColor(backgroundColor);
    }

    private static void parseArgs(String[] args) {
        int i = 0;
        // A leading argument equal to this class's name is skipped, so it is not read as a flag.
        if (args.length > i && args[i].equals("com.valbeza.JExpress.Uninstaller.JExpressUninstaller"))
            i++;
        for (; i < args.length; ++i) {
            String arg = args[i];
            // Flags are case-insensitive: -q means silent with no prompt, -n only skips the
            // prompt, and unknown arguments are ignored.
            if (arg.equalsIgnoreCase("-q")) {
                silent = true;
                verify = false;
            } else if (arg.equalsIgnoreCase("-n"))
                verify = false;
            else if (arg.equalsIgnoreCase("-d")) {
                ++i;
                // A trailing -d with no following value is ignored.
                if (i < args.length)
                    appDir = args[i];
            }
        }
    }

    private static Color getTextColor() {
        Color color = null;
        // The value is read as a packed RGB int, as new Color(int) expects; for example 0xFF0000
        // gives red.
        if (properties.getProperty("textColor") != null)
            color = new Color(properties.getIntProperty("textColor", DefaultTextColor.getRGB()));
        return color;
    }

    private static Color getBackgroundColor() {
        Color color = null;
        if (properties.getProperty("backgroundColor") != null)
            color = new Color(properties.getIntProperty("backgroundColor", DefaultBackgroundColor.getRGB()));
        return color;
    }

    private static void showError(String text) {
        Uninstaller.logError(text);
        // A dialog is shown only once properties exist and silentUninstall is false; before that,
        // the message is only logged.
        if (properties != null && !properties.getBooleanProperty("silentUninstall", silent))
            (new UserNotices()).note(text, Localize.strings().getString("Ok"));
    }

    private void neverCall() {
        new FeedbackStub(new PropertyList());
        new UploadPanel(new PropertyList());
    }

    private static void debug(String s) {
        if (debugging)
            System.out.println(s);
    }

}
