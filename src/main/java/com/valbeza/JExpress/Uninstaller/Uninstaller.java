/*
 * Runs the uninstaller as a frame: it finds the installed application's instruction files, builds
 * a property list from them, shows the uninstall wizard, and ends the JVM. After construction,
 * run() calls setup(), which opens logs under the user's home directory, reads "title" and
 * "customclasses" from JExpress/uninstaller/uninstall, and then lays out the frame and starts the
 * wizard on the Swing thread. The static instance and log are shared so that the wizard and panels
 * can reach them through getUninstaller and the static log methods. Exits go through exit(), which
 * on Windows marks a successful uninstall with a file in the application directory, then deletes
 * temp files and calls System.exit.
 */
package com.valbeza.JExpress.Uninstaller;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.ErrorLog;
import com.valbeza.io.FileSystem;
import com.valbeza.io.Log;
import com.valbeza.io.TempFiles;
import com.valbeza.runtime.OS;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.LookAndFeel;
import com.valbeza.ui.SwingRunner;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.UserNotices;
import com.valbeza.util.LocaleTranslator;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class Uninstaller
   extends JFrame
   implements Runnable, JExpressConstants, UninstallConstants {
   /**
    * When true, every log message is also echoed to standard output.
    */
   private static boolean debugging = false;
   /**
    * Holds the most recently constructed instance, set in the no-argument constructor that every
    * constructor runs.
    */
   private static Uninstaller uninstaller;
   private UninstallWizard uninstallWizard;
   private PropertyList properties;
   /**
    * This stays null until setup() runs. Messages logged before then, such as those written by
    * saveCommandLineArgs in the constructor, are dropped unless debugging is on.
    */
   private static Log uninstallLog;
   private LocaleTranslator locale;
   private boolean silentUninstall = false;
   private boolean promptUser = true;
   private String appDir = null;
   //flags/variables
   private String programName = null;
   /**
    * This stays null until a "customclasses" line is parsed. It is stored as-is, so it can still
    * be null in the property list.
    */
   private String customClasses = null;

   //-------------------------------------------------------------------- constructor
   public Uninstaller() {
      // start with the frame invisible
      setVisible(false);
      uninstaller = this;
   }

   //-------------------------------------------------------------------- constructor
   /**
    * Starts from the property list JExpressUninstaller built, which setup() keeps.
    */
   public Uninstaller(PropertyList properties) {
      this();
      this.properties = properties;
      // Defaults are: not silent, prompt the user, and no application directory (setupProperties
      // then falls back to the working directory).
      saveCommandLineArgs(properties.getBooleanProperty(SilentUninstall, false),
         properties.getBooleanProperty("promptUserBeforeUninstalling", true),
         properties.getProperty(ApplicationDirectory));
   }

   //-------------------------------------------------------------------- startUninstaller
   /**
    * Shows the uninstaller's frame and starts its wizard on the Swing event thread.
    */
   public void startUninstaller() {
      final UninstallerGUI gui = new UninstallerGUI(this);
      SwingRunner.invokeAndWait(new Runnable() {
            public void run() {
               // invokeAndWait blocks the caller until the frame has been initialised on the Swing
               // thread. The frame is shown unless "showFrame" is false.
               gui.initFrame(getBooleanProperty("showFrame", true));
            }
         });
   }

   //-------------------------------------------------------------------- run
   public void run() {
      // setup runs on the calling thread. Layout and wizard start then run together on the Swing
      // thread, because startWizard needs the wizard that layoutFrame creates.
      if (setup()) {
         SwingRunner.invokeAndWait(new Runnable() {
               public void run() {
                  layoutFrame();
                  log("Frame prepared");

                  startWizard();
                  log("Wizard started");
               }
            });
      }
      else {
         exit(-1);
      }
   }

   //-------------------------------------------------------------------- saveCommandLineArgs
   protected void saveCommandLineArgs(boolean silentUninstall, boolean promptUser, String applicationDirectory) {
      this.silentUninstall = silentUninstall;
      this.promptUser = promptUser;
      this.appDir = applicationDirectory;
      log("silent uninstall: " + this.silentUninstall);
      log("prompt user: " + this.promptUser);
   }

   //-------------------------------------------------------------------- getUninstaller
   protected static Uninstaller getUninstaller() {
      return uninstaller;
   }

   //-------------------------------------------------------------------- getPropertyList
   public PropertyList getPropertyList() {
      return properties;
   }

   public boolean getBooleanProperty(String name, boolean defaultValue) {
      // properties is null until it is passed to the constructor or created in setupProperties, so
      // these getters must not run before then.
      return properties.getBooleanProperty(name, defaultValue);
   }

   public String getProperty(String name) {
      return properties.getProperty(name);
   }

   public Color getTextColor() {
      return getColorProperty("textColor");
   }

   public Color getBackgroundColor() {
      return getColorProperty("backgroundColor");
   }

   //-------------------------------------------------------------------- getColorProperty
   /**
    * Colors are stored as packed RGB ints; null when the property is not set.
    */
   Color getColorProperty(String name) {
      Color color = null;
      if (properties.getProperty(name) != null) {
         // The int is read as 0xRRGGBB. For example, 16711680 (0xFF0000) gives pure red; any
         // higher bits are ignored by Color(int).
         color = new Color(properties.getIntProperty(name, 0));
      }
      return color;
   }

   //-------------------------------------------------------------------- exit
   public void exit() {
      exit(0);
   }

   //-------------------------------------------------------------------- exit
   public void exit(int errorCode) {
      setVisible(false);

      // The marker file is written only for a successful Windows run. A cancel or error exit
      // leaves no marker.
      if (OS.isWindows() && errorCode == 0) {
         // on Windows, leave a marker file in the app dir showing the uninstall is done
         File doneFile = new File(appDir, "__uninstall_done__");
         try {
            FileSystem.createEmptyFile(doneFile);
         }
         catch (Exception e) {
            log("unable to create " + doneFile.getPath());
         }
      }

      shutDown(errorCode);
   }

   //-------------------------------------------------------------------- shutDown
   /**
    * Exit the uninstaller.
    */
   public static void shutDown(int errorCode) {
      Uninstaller.log("exiting uninstaller: " + errorCode);

      // Temp files are removed before System.exit, because nothing runs after that call.
      TempFiles.delete();

      if (OS.isMacOsX()) {
         // On Mac OS X the process always exits with 0, whatever code was passed.
         errorCode = 0;
      }

      System.exit(errorCode);
   }

   //-------------------------------------------------------------------- log
   /**
    * Write a message to the log.
    */
   public static void log(String text) {
      if (uninstallLog != null) {
         uninstallLog.write(text);
      }
      if (debugging) {
         System.out.println(text);
      }
   }

   //-------------------------------------------------------------------- logError
   public static void logError(String text) {
      if (uninstallLog != null) {
         uninstallLog.write(text);
      }
      // Errors always go to the shared ErrorLog, even before the uninstaller's own log exists.
      ErrorLog.getLog().write(text);
      if (debugging) {
         System.out.println(text);
      }
   }

   //-------------------------------------------------------------------- logError
   public static void logError(Exception e) {
      if (uninstallLog != null) {
         uninstallLog.write(e);
      }
      ErrorLog.getLog().write(e);
      if (debugging) {
         System.out.println(e);
      }
   }

   //-------------------------------------------------------------------- logError
   public static void logError(Throwable e) {
      // This is the Throwable counterpart of logError(Exception) and writes to the same three
      // places.
      if (uninstallLog != null) {
         uninstallLog.write(e);
      }
      ErrorLog.getLog().write(e);
      if (debugging) {
         System.out.println(e);
      }
   }

   //-------------------------------------------------------------------- logError
   public static void logError(String text, Exception e) {
      if (uninstallLog != null) {
         uninstallLog.write(text);
         uninstallLog.write(e);
      }
      // Both the message and the exception are written, with the message first, so the two stay
      // adjacent in each log.
      ErrorLog.getLog().write(text);
      ErrorLog.getLog().write(e);
      if (debugging) {
         System.out.println(text);
         System.out.println(e);
      }
   }

   //-------------------------------------------------------------------- extractNameAndClasses
   private void extractNameAndClasses(String instrFile) {
      try {
         FileReader fr = new FileReader(instrFile);
         BufferedReader br = new BufferedReader(fr);
         try {
            // Reading stops as soon as both values have been seen. A file that lacks either one is
            // read to the end.
            String line = br.readLine();
            boolean done = false;

            // loop through the file line by line
            while ((line != null) && !done) {
               parseLine(line);

               line = br.readLine();

               done = programName != null && customClasses != null;
            }
         }
         catch (IOException e) {
            // After a read error the file is still closed below, and whatever values were parsed
            // before the error are kept.
            showError(Localize.strings().getString("ErrorReadingFile") + " " + instrFile);
         }

         br.close();
         fr.close();
      }
      catch (Exception e) {
         // This is typically reached when the file cannot be opened. programName then stays null,
         // so setupProperties reports an error and exits.
         showError(Localize.strings().getString("NoInstructionsFile") + " " + instrFile);
      }
   }

   //-------------------------------------------------------------------- parseLine
   private void parseLine(String fileLine) {
      // Consecutive tabs are merged. For example, "title<TAB>My App" sets programName to "My App",
      // and a bare "title" sets it to "", which still counts as seen. Only the first argument is
      // kept, commands match case-insensitively, and any other command is ignored.
      StringTokenizer tokens = new StringTokenizer(fileLine, "\t");
      // The delimiter of tab was chosen because it is unlikely to be
      // in any of the text so it can be used as a delimiter between
      // pieces of lines.  Spaces would not work because they might
      // be in the user defined text.
      if (tokens.hasMoreTokens()) {
         String command = tokens.nextToken();
         Vector args = new Vector();

         while (tokens.hasMoreTokens()) {
            args.add(tokens.nextToken());
         }

         try {
            if (command.equalsIgnoreCase("title")) {
               if (args.size() > 0) {
                  programName = (String)args.get(0);
               }
               else {
                  programName = "";
               }
            }
            else if (command.equalsIgnoreCase("customclasses")) {
               if (args.size() > 0) {
                  customClasses = (String)args.get(0);
               }
               else {
                  customClasses = "";
               }
            }
         }
         catch (Exception e) {
            log("BadCommand:  \"" + fileLine + "\"");
         }
      }
      else {
         // A line that is empty or contains only tabs has no command and is logged as bad.
         log("BadCommand:  \"" + fileLine + "\"");
      }
   }

   //-------------------------------------------------------------------- showError
   private void showError(String errorText) {
      logError(errorText);

      // In silent mode the error is only logged; no dialog is shown.
      if (!silentUninstall) {
         new UserNotices().note(errorText, Localize.strings().getString("Ok"));
      }
   }

   //-------------------------------------------------------------------- closeUninstaller
   void closeUninstaller() {
      // if we got here as a result of a user-click on the x
      // and if the user has successfully uninstalled to this point, then we accept that
      // as user satisfaction.

      int finalState;

      try {
         // Closing the window counts as success only when the "uninstallOk" property is true; a
         // missing property or any failure gives -1.
         if (properties.getBooleanProperty("uninstallOk", false)) {
            finalState = 0;
         }
         else {
            finalState = -1;
         }
      }
      catch (Exception e) {
         finalState = -1;
      }

      exit(finalState);
   }

   //-------------------------------------------------------------------- adjustBounds
   private void adjustBounds() {
      try {
         UiLayoutUtilities.adjustBounds(this);
      }
      catch (Exception e) {
         logError(e);
      }
   }

   //-------------------------------------------------------------------- startWizard
   /**
    * Show the user the wizard.
    */
   private void startWizard() {
      log("Starting wizard");
      // In silent mode the frame stays hidden while the wizard still runs.
      uninstallWizard.startWizard();
      if (!silentUninstall) {
         setVisible(true);
      }
   }

   //-------------------------------------------------------------------- layoutFrame
   private void layoutFrame() {
      setTitle("Uninstaller");

      Container content = getContentPane();
      content.setLayout(new BorderLayout());
      content.add(getWizard(), BorderLayout.CENTER);

      // pack fixes the frame's size before it is adjusted and centred, since both steps depend on
      // that size.
      pack();
      adjustBounds();
      setResizable(false);
      UiLayoutUtilities.centerOnScreen(this);
      addWindowListener(new UninstallerWindow());

   }

   //-------------------------------------------------------------------- getWizard
   private JPanel getWizard() {
      log("Creating wizard");
      JPanel p = new JPanel();
      p.setLayout(new BorderLayout());

      GridBagControl layout = new GridBagControl(p);
      GridBagConstraints c = layout.getConstraints();
      c.fill = GridBagConstraints.BOTH;
      c.weightx = 1.0;
      c.weighty = 1.0;

      JPanel innerPanel;
      Box vertPane = Box.createVerticalBox();

      innerPanel = new JPanel();
      innerPanel.setLayout(new BorderLayout());
      innerPanel.setBorder(BorderFactory.createLoweredBevelBorder());
      log("Instantiating wizard panel");
      // The wizard is created here, so uninstallWizard is null until layoutFrame has run, and
      // startWizard must come after it.
      uninstallWizard = new UninstallWizard(this, promptUser);

      uninstallWizard.buildWizard();
      log("Done instantiating wizard panel");
      innerPanel.add(uninstallWizard, BorderLayout.CENTER);
      vertPane.add(innerPanel);
      layout.add(c, vertPane);

      return p;
   }

   //-------------------------------------------------------------------- setup
   boolean setup() {
      boolean ok = true;
      try {
         // create log, make sure it is valid

         String userHome = System.getProperty("user.home");

         // Temp files and logs go under the user's home directory rather than the application
         // directory being removed.
         TempFiles.setDefaultDirectory(userHome);
         Log.setUseTempDirectory(true);
         Log.setLogDir(userHome);
         ErrorLog.getLog().setLogging(true);

         // From this point, log() writes to the uninstaller log instead of dropping messages.
         uninstallLog = new Log("uninstaller");

         // setupProperties can call exit(-1), which ends the JVM without returning here.
         setupProperties();

         // if all goes well, continue our preparations
         LookAndFeel.set();
      }
      catch (Exception e) {
         // Any exception makes setup return false, and run() then exits with -1.
         ok = false;

         if (!silentUninstall) {
            new UserNotices().awtNoteError("Unexpected error");
         }
         logError("Missing class", e);
      }

      return ok;
   }

   //-------------------------------------------------------------------- setupProperties
   private void setupProperties() {
      // When no application directory was passed in, the current working directory is used if it
      // is an existing directory.
      if (appDir == null || appDir.length() <= 0) {
         appDir = getAppDir();
      }
      // Expects <appDir>/JExpress/uninstaller; this is null when that directory does not exist.
      String instrDir = getInstructionsPathname(appDir);

      if (instrDir != null) {
         log("Application dir: " + appDir);
         log("Instructions path: " + instrDir);
         String instrFile = new File(instrDir, "uninstall").getPath();
         extractNameAndClasses(instrFile);
         // programName is non-null only if a "title" line was read, so its absence is treated as
         // an unreadable instruction file.
         if (programName != null) {
            log("Program name: " + programName);
            if (properties == null) {
               properties = new PropertyList();
            }
            // UninstallWindows later reads these values, including "instructionsPathname", which
            // tells it where to find specreg and specmenu.
            properties.setBooleanProperty("silentUninstall", silentUninstall);
            properties.setBooleanProperty("promptUser", promptUser);
            properties.setProperty("programName", programName);
            properties.setProperty("applicationDirectory", appDir);
            properties.setProperty("instructionsPathname", instrDir);
            properties.setProperty("instructionsFullName", instrFile);
            properties.setProperty("customclasses", customClasses);
         }
         else {
            showError(Localize.strings().getString("ErrorReadingFile") + " " + instrFile);
            exit(-1);
         }
      }
      else { // instrDir == null
         showError(Localize.strings().getString("StartError"));
         log("error while starting uninstaller");
         exit(-1);
      }
   }

   //-------------------------------------------------------------------- getAppDir
   private String getAppDir() {
      String dirname = null;
      File applicationDirectory = new File(System.getProperty("user.dir"));
      if (applicationDirectory.exists() && applicationDirectory.isDirectory()) {
         dirname = applicationDirectory.getPath();
      }
      // This is null when the working directory is not an existing directory.
      // getInstructionsPathname then resolves "JExpress" relative to the working directory,
      // because File treats a null parent as absent.
      return dirname;
   }

   //-------------------------------------------------------------------- getInstructionsPathname
   private String getInstructionsPathname(String appDirectory) {
      String instructionsDir = null;
      File jexpressDir = new File(appDirectory, "JExpress");
      File infoDir = new File(jexpressDir, "uninstaller");

      if (infoDir.exists() && infoDir.isDirectory()) {
         instructionsDir = infoDir.getPath();
      }
      return instructionsDir;
   }

   //-------------------------------------------------------------------- UninstallerWindow
   private class UninstallerWindow
      extends WindowAdapter {
      public void windowClosing(WindowEvent e) {
         // Only a close request on this frame itself is handled; closeUninstaller then picks the
         // exit code.
         if (e.getSource() == Uninstaller.this) {
            // user clicked on the top-left X or equivalent
            closeUninstaller();
         }
      }
   }

}
