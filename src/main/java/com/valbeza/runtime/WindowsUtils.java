/*
 * Supplies static helpers for running Windows command-line programs, reading their one-line
 * results from temp files, recording errors and logging. Error state lives in LangUtilities, and
 * these methods forward to it while adding a log entry. The JExpressWinAPI helper executable is
 * located on demand through getCommandProgramFilename and cached once found. The search checks the
 * default, working and JExpress directories, then the temp directory with extraction from
 * resources, and also tries bitness-suffixed names. Logging opens a Log lazily, so every log call
 * goes through startLog.
 */
package com.valbeza.runtime;

import com.valbeza.io.FileSystem;
import com.valbeza.io.Log;
import com.valbeza.io.TempFiles;
import com.valbeza.lang.LangUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;

public class WindowsUtils implements WindowsConstants {

   /**
    * Base helper name; the -x64 and -x32 variants are built from it by inserting a suffix before
    * ExecExtension.
    */
   private final static String WindowsCommandsFilename = "JExpressWinAPI.exe";
   private static String logFilename;

   static {
      // Comes from WindowsConstants and is read only when startLog first creates the Log.
      logFilename = WindowsCmdLogFilename;
   }

   private static Log winLog;
   private static boolean loggingCmds;
   private static String tempDirName;
   /**
    * Cached result of getCommandProgram; it stays null while the helper cannot be found, so each
    * later call searches again.
    */
   private static File commandProgram;
   private static File defaultDirectory;
   /**
    * Cache for getCommandFile(), set only when the found file exists.
    */
   private static File commandFile;
   private static int attemptsToGetCommandProgram;

   static {
      winLog = null;
      loggingCmds = false;
      tempDirName = null;
      commandProgram = null;
      defaultDirectory = null;
      commandFile = null;
      attemptsToGetCommandProgram = 0;
   }

   /**
    * Sets the first directory searched for the helper; a null or nonexistent directory is replaced
    * by the temp default directory at search time, and a change has no effect once the helper is
    * cached.
    */
   public static void setDefaultDirectory(File directory) {
      defaultDirectory = directory;
   }

   public static void setDefaultDirectory(String filename) {
      setDefaultDirectory(new File(filename));
   }

   public static String getWindowsCommandsFilename() {
      return WindowsCommandsFilename;
   }

   public static String getCommandProgramFilename() {
      String name;
      boolean commandFileFound;

      commandFileFound = true;
      // The bare helper name is returned when no file is found, so callers still get a non-null
      // name.
      name = getWindowsCommandsFilename();
      if (commandProgram == null) {
         getCommandProgram();
      }
      if (commandProgram == null) {
         commandFileFound = false;
         log("unable to get full path to command file");
      }
      if (commandFileFound) {
         try {
            name = commandProgram.getCanonicalPath();
         }
         catch(Exception ex) {
            // Canonicalisation can fail on I/O, in which case the absolute path is used.
            name = commandProgram.getAbsolutePath();
         }
      }
      return name;
   }

   public static void runCommand(String command[]) throws Exception {
      String name;
      boolean run;

      // An empty command array skips the existence check and is passed to Exec.runCommand as is.
      run = true;
      if (command.length > 0) {
         name = command[0];
         // A missing executable is logged and the call returns normally without running anything,
         // so callers cannot tell it from success by exceptions.
         run = new File(name).exists();
         if (!run) {
            log("executable not found: " + name);
         }
      }
      if (run) {
         Exec.runCommand(command);
      }
   }

   /**
    * Result is the trimmed first line of the results file, looked up by name in the temp directory
    * via tempFilename; "  42 " becomes "42". It is null when the command throws, the file is
    * missing or unreadable, or the file is empty.
    */
   public static String runCommand(String command[], String resultsFilename) {
      String result;
      String results;
      String filename;
      FileReader fileReader;
      BufferedReader bufferedReader;
      File file;

      result = null;
      try {
         runCommand(command);
         filename = tempFilename(resultsFilename);
         try {
            file = new File(filename);
            fileReader = new FileReader(file);
            bufferedReader = new BufferedReader(fileReader);
            results = bufferedReader.readLine();
            if (results != null) {
               result = results.trim();
            }
            else {
               log("results were empty");
            }
            fileReader.close();
            bufferedReader.close();
            // The results file is deleted after a successful read, so a later call with the same
            // name cannot pick up this output.
            file.delete();
         }
         catch(FileNotFoundException ex) {
            rememberError("Results file not found: " + filename);
         }
         catch(Exception ex) {
            rememberError("Unable to read " + filename, ex);
         }
      }
      catch(Exception ex) {
         rememberError("Unable to execute command " + command.toString(),
                       ex);
      }
      log("result: " + result);
      return result;
   }

   public static boolean isError() {
      return LangUtilities.isError();
   }

   public static Exception getLastException() {
      return LangUtilities.getLastException();
   }

   public static String getLastError() {
      return LangUtilities.getLastError();
   }

   public static void clearError() {
      LangUtilities.clearError();
   }

   /**
    * Each rememberError overload records into the shared LangUtilities error state, which isError,
    * getLastError and getLastException then report, and also writes to the log.
    */
   public static void rememberError(Exception ex) {
      LangUtilities.rememberError(ex);
      log(ex);
   }

   public static void rememberError(String message) {
      LangUtilities.rememberError(message);
      log(message);
   }

   public static void rememberError(String message, Exception ex) {
      LangUtilities.rememberError(message, ex);
      log(message);
      log(ex);
   }

   /**
    * Resolves a bare name inside the TempFiles directory, falling back to the absolute path if
    * canonicalisation fails.
    */
   public static String tempFilename(String filename) {
      String name;
      File file;

      name = "";
      file = TempFiles.getFile(filename);
      try {
         name = file.getCanonicalPath();
      }
      catch(Exception ex) {
         name = file.getAbsolutePath();
      }
      return name;
   }

   public static String getTempDir() {
      String name;
      File directory;

      directory = TempFiles.getDefaultDirectory();
      try {
         name = directory.getCanonicalPath();
      }
      catch(Exception ex) {
         name = directory.getAbsolutePath();
      }
      return name;
   }

   public static void log(String text) {
      startLog();
      winLog.write(text);
   }

   public static void log(Exception ex) {
      startLog();
      winLog.write(ex);
   }

   public static boolean getLogging() {
      startLog();
      return winLog.getLogging();
   }

   /**
    * Creates the Log on first use; every log and getLogging call goes through here, so winLog is
    * set before it is written.
    */
   public static void startLog() {
      if (winLog == null) {
         winLog = new Log(logFilename);
      }
   }

   private static File getCommandProgram() {
      if (commandProgram == null) {
         commandProgram = getCommandFile();
      }
      return commandProgram;
   }

   private static File getCommandFile() {
      int exeOffset;
      boolean x64 = false;
      File file;
      String fileToGet;

      // Check whether the JVM reports a 64 bit architecture.
      if (commandFile == null) {
         // Offset of ExecExtension in the base name; the suffixed names keep everything before it.
         exeOffset = WindowsCommandsFilename.indexOf(ExecExtension);
         String arch = System.getProperty("os.arch", "unknown").toLowerCase();
         // Any os.arch containing "64", such as "amd64", counts as 64-bit, while "x86" does not.
         x64 = arch.indexOf("64") >= 0;
         log("64 bit: " + x64);
         // First try JExpressWinAPI.exe
         file = getCommandFile(WindowsCommandsFilename);
         if (file == null && x64) {
            fileToGet = WindowsCommandsFilename.substring(0,exeOffset) + "-x64" + ExecExtension;
            file = getCommandFile(fileToGet);
            if (file == null) {
               log("unable to find " + fileToGet);
            }
         }
         if (file == null) {
            fileToGet = WindowsCommandsFilename.substring(0,exeOffset) + "-x32" + ExecExtension;
            file = getCommandFile(fileToGet);
            if (file == null) {
               log("unable to find " + fileToGet);
            }
         }
         // A miss leaves commandFile null, so the next call repeats the whole search.
         if (file != null && file.exists()) {
            commandFile = file;
            log("getCommandFile() is " + commandFile.getPath());
         }
         else {
            log("unable to getCommandFile()");
         }
      }
      return commandFile;
   }

   /**
    * Find the named command file, or extract it from inside the
    * current JAR file.
    * 
    * @param name The name of the file to find.
    * @return file
    */
   private static File getCommandFile(String name) {
      File file = null;
      File cmdFile = null;

      // First, assume the windows commands have been copied into the default directory,
      // the working directory or the JExpress directory.
      try {
         // This replaces the shared defaultDirectory field, so the fallback persists for later
         // lookups.
         if (defaultDirectory == null || !defaultDirectory.exists()) {
            defaultDirectory = TempFiles.getDefaultDirectory();
         }
         file = new File(defaultDirectory, name);
         if (!file.exists()) {
            log(file.getPath() + " doesn't exist");
            // A relative name, resolved against the JVM's working directory.
            file = new File(name);
         }
         if (!file.exists()) {
            log(file.getPath() + " doesn't exist");
            file = new File("JExpress", name);
         }

         // If the file doesn't already exist, copy it to the temp directory.
         if (!file.exists()) {
            log(file.getPath() + " doesn't exist");
            // The temp file is registered with TempFiles before extraction, and extraction runs
            // only if the file is not already there.
            file = TempFiles.getFile(name);
            TempFiles.add(file);
            if (!file.exists()) {
               if (!FileSystem.getResourceAsFile(name, null)) {
                  log("unable to use file system to get " + name);
               }
            }
            if (file.exists()) {
               log("temporarily extracted " + file.getPath());
            }
         }
      }
      catch(Exception ex) {
         // Only the message is logged; file keeps whatever candidate was last assigned and is
         // tested below.
         log(ex.getMessage());
      }

      if (file != null && file.exists()) {
         cmdFile = file;
         try {
            // attrib +H marks the file hidden, with the path quoted so spaces survive; a failure
            // here is only logged and the file is still returned.
            String[] command = new String[] {
               "attrib",
               "+H",
               "\"" + file.getPath() + "\"",
            };
            Exec.execCommand(command);
            log("file hidden");
         }
         catch(Exception ex) {
            log(ex);
         }
      }
      else {
         log("unable to extract " + name);
      }
      return cmdFile;
   }

}
