/*
 * Runs an ordered list of uninstall commands and then removes the application directory if every
 * command succeeded. Each command is either handled in-process (deleting, renaming or copying
 * files, pruning empty directories, deleting the files listed in a jar manifest) or launched as an
 * external process. uninstallApp stores the status label, progress bar and program name in fields
 * that the helper methods then read. Nearly every step advances one shared progress counter. Empty
 * directories are pruned bottom-up, and on Windows a directory that cannot be removed now is
 * handed to a RunOnce registry entry.
 */
package com.valbeza.JExpress.Uninstaller;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.io.JarManifest;
import com.valbeza.io.Log;
import com.valbeza.runtime.Exec;
import com.valbeza.runtime.JRE;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.WindowsRegistry;
import com.valbeza.ui.AutoProgressBar;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.UserNotices;
import com.valbeza.util.LocaleTranslator;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JLabel;

final class Uninstall implements JExpressConstants
{
   private final static boolean debugging = false;

   /**
    * Root of the installed application; an empty string makes cleanupDir skip all directory
    * removal.
    */
   private final String appDir;

   private String programName;

   private final LocaleTranslator locale;
   private final Log uninstallLog;

   private JLabel status;
   private AutoProgressBar summaryProgressBar;
   private boolean summaryProgressCountUpdates;
   /**
    * Shared running value for the progress bar, advanced by incrementProgressBar from many
    * different steps.
    */
   private int summaryProgressCount;
   private boolean summaryProgressInited;

   /**
    * Counts calls to yield() so that the thread yields only occasionally.
    */
   private int yieldIndex;

   /**
    * Returns false as soon as an external command throws; internal commands never change the
    * result.
    */
   public final boolean uninstallApp(List commands,
                                     JLabel status,
                                     AutoProgressBar summaryProgressBar,
                                     String programName)
   {
      this.status = status;
      this.summaryProgressBar = summaryProgressBar;
      this.programName = programName;

      boolean ok = true;

      String commandName;
      Vector argList;
      Iterator iter = commands.iterator();
      // Stops at the first failed external command, so the commands after it are skipped.
      while (ok && iter.hasNext()) {
         UninstallCommand uninstallCommand = (UninstallCommand)iter.next();
         commandName = uninstallCommand.name;
         argList = uninstallCommand.args;
         if (isInternalCommand(commandName)) {
            runInternalCommand(commandName, argList);
         }
         else {
            ok = runExternalCommand(commandName, argList);
         }
         yield();
      }

      // Called on both outcomes; when ok is false, cleanupDir only logs and deletes nothing.
      cleanupDir(ok);

      return ok;
   }

   private final void cleanupDir(boolean ok) {
      // An empty appDir means there is no directory to clean up.
      if (appDir.length() > 0) {

         if (ok) {

            // remove the JExpress directory
            FileSystem.removeDirectory(new File(appDir, "JExpress"));

            // Runs after the JExpress subdirectory is gone, so that directory no longer keeps
            // appDir from counting as empty.
            deleteAppDir();
         }
         else {
            log("not cleaning up dir because uninstall wasn't ok");
         }
      }
   }

   /**
    * Doesn't delete if the dir isn't empty.
    */
   private final void deleteAppDir()
   {
      File appDirFile = new File(appDir);
      if (appDirFile.exists()) {
         // Prunes empty subdirectories first, so that a tree holding only empty folders can then
         // be removed itself.
         deleteEmptyDirs(appDir);
      }
      if (appDirFile.exists()) {
         String[] files = appDirFile.list();
         // A null listing counts as empty, so deletion is still attempted.
         if (files == null || files.length <= 0) {
            appDirFile.delete();
            if (appDirFile.exists()) {
               // couldn't delete it now, so delete the dir on reboot
               deleteAppDirLater();
            }
         }
      }
      log("deleted "+appDir+": "+appDirFile.exists());
   }

   private final void deleteAppDirLater()
   {
      if (OS.isWindows()) {
         // Quoted so that paths containing spaces stay one argument to RD.
         String appDirQuoted = Exec.quoteArg(appDir);

         String cmd = "cmd.exe";
         // Windows 95 and 98 ship command.com rather than cmd.exe.
         if (OS.isWindows95() || OS.isWindows98()) {
            cmd = "command.com";
         }
         // /q, for quiet
         String cmdline = cmd+" /c RD "+appDirQuoted+" /Q";

         // The per-user RunOnce key is tried first; the machine-wide key is used only when the
         // user key is absent.
         String hive = "HKEY_CURRENT_USER";
         String key = hive+"\\Software\\Microsoft\\Windows\\CurrentVersion"+File.separator+"RunOnce";
         boolean runOnce = WindowsRegistry.exists(key);
         if (!runOnce) {
            hive = "HKEY_LOCAL_MACHINE";
            key = hive+"\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion"+File.separator+"RunOnce";
            runOnce = WindowsRegistry.exists(key);
         }

         if (runOnce) {
            log("adding to registry key: "+key);
            log("               command: "+cmdline);
            // The value name includes programName, so entries for different programs use distinct
            // names.
            String name = "Delete empty dir for "+programName;
            WindowsRegistry.replaceData(key, name, cmdline);
            log("prepared to delete "+appDir+" on reboot");
         }
         else {
            log("unable to add delete dir; no runonce key: "+key);
         }
      }
   }

   private final boolean runExternalCommand(String commandName, Vector argList)
   {
      boolean ok = true;
      try {
         String statusStr = getCommandMessage(commandName, argList);
         // One extra slot holds the command itself at index 0, followed by the arguments in order.
         String[] cmdargs = new String[argList.size()+1];
         // For WinCmds.exe the first argument picks a friendlier status, e.g. an argument
         // containing "registry" shows the UpdatingRegistry text instead of the generic message.
         if (commandName.indexOf("WinCmds.exe") != -1 && argList.size() > 0) {
            String arg = (String)argList.get(0);
            if (arg.indexOf("registry") != -1) {
               statusStr = getLocalizedString("UpdatingRegistry");
            }
            else if (arg.indexOf("programsMenu") != -1) {
               statusStr = getLocalizedString("RemovingMenus");
            }
         }
         setStatus(statusStr);
         int i = 0;
         cmdargs[i] = commandName;
         for (Iterator iter = argList.iterator(); iter.hasNext();) {
            String arg = (String)iter.next();
            i++;
            cmdargs[i] = arg;
         }
         Exec.runCommand(cmdargs);
         log(Arrays.toString(cmdargs));
      }
      catch (Exception e) {
         ok = false;
         new UserNotices().note(
            getLocalizedString("BadCommand")+" "+commandName+" "+e,
            getLocalizedString("Ok"));
         e.printStackTrace();
      }
      return ok;
   }

   final boolean isInternalCommand(String commandName)
   {
      boolean result = false;
      // Names are matched without regard to case; everything else is treated as an external
      // program.
      if (commandName.equalsIgnoreCase("title") ||
          commandName.equalsIgnoreCase("delmanifest") ||
          commandName.equalsIgnoreCase("deltree") ||
          commandName.equalsIgnoreCase("deldirifempty") ||
          commandName.equalsIgnoreCase("delfile") ||
          commandName.equalsIgnoreCase("customclasses") ||
          commandName.equalsIgnoreCase("renfile") ||
          commandName.equalsIgnoreCase("copyfile") ||
          commandName.equalsIgnoreCase("overwritefile")) {
         result = true;
      }
      return result;
   }

   private final void runInternalCommand(String commandName, Vector argList)
   {
      Iterator iter = argList.iterator();
      // Every internal command needs at least one argument; null arguments become "" and a missing
      // second argument is "".
      if (iter.hasNext()) {
         String firstArg = (String)iter.next();
         if (firstArg == null) {
            firstArg = "";
         }
         String secondArg = "";
         if (iter.hasNext()) {
            secondArg = (String)iter.next();
            if (secondArg == null) {
               secondArg = "";
            }
         }
         if (commandName.equalsIgnoreCase("delmanifest")) {
            deleteManifest(firstArg);
         }
         else if (commandName.equalsIgnoreCase("deltree")) {
            deleteTree(firstArg);
         }
         else if (commandName.equalsIgnoreCase("deldirifempty")) {
            delDirIfEmpty(firstArg);
         }
         else if (commandName.equalsIgnoreCase("delfile")) {
            deleteFile(firstArg);
         }
         else if (commandName.equalsIgnoreCase("renfile")) {
            renameFile(firstArg, secondArg);
         }
         else if (commandName.equalsIgnoreCase("copyfile")) {
            copyFile(firstArg, secondArg);
         }
         else if (commandName.equalsIgnoreCase("overwritefile")) {
            overwriteFile(firstArg, secondArg);
         }
         else if (commandName.equalsIgnoreCase("customclasses")) {
            log("ignoring command: "+commandName);
         }
      }
      else {
         log("internal command doesn't have any arguments: "+commandName);
      }
   }

   private final void deleteManifest(String inputAppDirName)
   {
      setStatus(getLocalizedString("DeletingManifest"));
      // The manifest path uses '/' separators and is converted to the platform separator before
      // use.
      String manifestPathname = JarManifest.getManifestPathname().replace('/',File.separatorChar);
      // The manifest that drives deletion is read from the JExpress subdirectory of
      // inputAppDirName.
      File manifestFile = new File(new File(inputAppDirName, "JExpress"), manifestPathname);
      FileInputStream fis = null;
      try {
          fis = new FileInputStream(manifestFile);
          JarManifest manifest = new JarManifest(fis);
          fis.close();
          // Failures while deleting the listed files are only logged; a missing or unreadable
          // manifest instead shows a notice to the user.
          try {
             deleteManifestFiles(inputAppDirName, manifest);
          }
          catch (Exception e) {
             log(e);
          }
       }

       catch (Exception e) {
          try { if (fis != null) fis.close(); } catch (Exception ignore) {}
          new UserNotices().note(
             getLocalizedString("ManifestMissing")+" "+manifestFile.getPath(),
             getLocalizedString("Ok"));
       }

       // delete JarManifest and directory
       manifestPathname =
          JarManifest.getManifestPathname().replace('/',File.separatorChar);
       // Deletes the manifest at inputAppDirName itself, then its directory and inputAppDirName if
       // they are now empty.
       manifestFile = new File(inputAppDirName, manifestPathname);
       manifestFile.delete();
       deleteDirIfEmpty(new File(inputAppDirName, JarManifest.getManifestDirname()).getPath());
       deleteDirIfEmpty(inputAppDirName);
    }

   private final void renameFile(String fromStr, String toStr)
   {
      // The progress advances even when nothing is renamed.
      incrementProgressBar();
      File fromFile = new File(fromStr);
      if (fromFile != null && fromFile.exists()) {
         File toFile = new File(toStr);
         // Never replaces an existing target; the rename happens only when the source exists and
         // the target does not.
         if (toFile != null && !toFile.exists()) {
            fromFile.renameTo(toFile);
         }
      }
   }

   private final void copyFile(String fromStr, String toStr)
   {
      incrementProgressBar();
      File fromFile = new File(fromStr);
      if (fromFile != null && fromFile.exists()) {
         File toFile = new File(toStr);
         // Like renameFile, this copies only into a target that does not yet exist; overwriteFile
         // is the variant that replaces it.
         if (toFile != null && !toFile.exists()) {
            try {
               FileSystem.copyFile(fromStr, toStr);
            }
            catch (Exception e) {
              log(e);
            }
         }
      }
   }

   private final void overwriteFile(String fromStr, String toStr)
   {
      incrementProgressBar();
      File fromFile = new File(fromStr);
      if (fromFile != null && fromFile.exists()) {
         File toFile = new File(toStr);
         // Unlike copyFile there is no existence check on the target, so an existing file is
         // overwritten; copy errors are logged, not raised.
         if (toFile != null) {
            try {
               FileSystem.copyFile(fromStr, toStr);
            }
            catch (Exception e) {
              log(e);
           }
         }
      }
   }

   private final void deleteFile(String filename)
   {
      incrementProgressBar();
      File file = new File(filename);
      // Logs whether deletion succeeded by checking existence afterwards, since the result of
      // delete() is not used.
      if (file != null && file.exists()) {
         file.delete();
         if (file.exists()) {
            log("unsuccessful deleting "+file.getPath());
         }
         else {
            log("delete: "+filename);
         }
      }
      else {
         log("tried to delete file: "+filename);
      }
   }

   private final void deleteTree(String dirName)
   {
      if (dirName != null) {
         incrementProgressBar();
         // Removes the whole tree whatever it contains.
         FileSystem.removeDirectory(dirName);
         log("delete dir: "+dirName);
      }
   }

   private final void delDirIfEmpty(String dirName)
   {
      incrementProgressBar();
      deleteDirIfEmpty(dirName);
   }

   private final void deleteEmptyDirs(String appDirName)
   {
      incrementProgressBar();
      deleteEmptyDir(appDirName);
   }

   private final void deleteEmptyDir(String dirName)
   {
      File dir = new File(dirName);
      // let's not delete from the root directory
      if (dir.isDirectory() && !FileSystem.isRootDirectory(dir)) {
         String[] files = dir.list();
         for (int i=0; files != null && i<files.length; i++) {
            // Guards against "." and ".." entries so the walk never climbs out of dir.
            if (!files[i].equals(".") && !files[i].equals("..")) {
               File child = new File(dir, files[i]);
               if (child.isDirectory()) {
                  // recurse into non-empty subdirectories first
                  String[] subdirFiles = child.list();
                  // Recurses only into non-empty subdirectories; empty ones are deleted directly
                  // below. Example: for app/a/b/c with c empty, the walk descends to b, deletes c,
                  // then b deletes itself, then a deletes itself.
                  if (subdirFiles != null && subdirFiles.length > 0) {
                     deleteEmptyDir(child.getPath());
                  }
                  // the recursive call may already have removed it
                  if (child.exists()) {
                     String[] subdirActualFiles = child.list();

                     if (subdirActualFiles == null || subdirActualFiles.length <= 0) {
                        child.delete();
                        if (child.exists()) {
                           log("unsuccessful deleting "+child.getPath());
                        }
                     }
                  }
               }
            }
         }
         String[] remainingFiles = dir.list();
         if (remainingFiles != null && remainingFiles.length > 0) {
            log("deleted empty dir: "+dirName);
         }
         else {
            boolean isOk = dir.delete();
            if (dir.exists()) {
               log("result from deleting dir: "+isOk);
               log("unsuccessful deleting "+dir.getPath());
            }
            else {
               log("deleted empty dir: "+dirName);
            }
         }
      }
   }

   private final void deleteManifestFiles(String inputAppDirName,
                                          JarManifest manifest)
   {
      // The bar's maximum grows by the manifest's item count so that the per-file increments below
      // fit within it.
      int fileCount = manifest.getItems().size();
      summaryProgressBar.setMaximum(summaryProgressBar.getMaximum() + fileCount);
      for (Iterator iter = manifest.getItems().iterator(); iter.hasNext(); ) {
         Properties props = (Properties)iter.next();
         String objectName = props.getProperty("Name");
         objectName = objectName.replace('/',File.separatorChar);
         // if compression was used, remove the new extension
         if (objectName.endsWith(".jex.gz")) {
            objectName = objectName.substring(0, objectName.indexOf(".jex.gz"));
         }
         File destFile = new File(inputAppDirName, objectName);
         if (destFile.exists()) {
            destFile.delete();
            // Advances only for files that existed, so the bar may not reach the maximum added
            // above.
            incrementProgressBar();
            if (destFile.exists()) {
               log("unsuccessful deleting "+destFile.getPath());
            }
         }

         // now try to delete directory if it's empty
         File appDir = new File(inputAppDirName);
         try {
            // Walks up from the file's directory deleting empty parents, e.g. app/lib/x/f.jar
            // tries app/lib/x then app/lib. It stops at inputAppDirName (compared canonically and
            // without regard to case), at the top of the path, or at the first directory that is
            // not deleted.
            String parentDirStr = new File(destFile.getCanonicalPath()).getParent();
            boolean keepGoing = true;
            while (keepGoing && parentDirStr != null && !parentDirStr.equalsIgnoreCase(appDir.getCanonicalPath())) {
               keepGoing = deleteDirIfEmpty(parentDirStr);
               File parentDir = new File(parentDirStr);
               parentDirStr = parentDir.getParent();
            }
         }
         catch (Exception e) {
            log(e);
         }
         yield();
      }
      log("deleted manifest files");
   }

   /**
    * Returns true whenever the directory existed and was found empty (or could not be listed) and
    * a delete was attempted, even if it still exists afterwards. A missing path or a non-empty
    * directory returns false.
    */
   final boolean deleteDirIfEmpty(String dirNameStr)
   {
      boolean dirDeleted = false;
      File dir = new File(dirNameStr);
      if (dir != null && dir.exists() && dir.isDirectory()) {
         String[] files = dir.list();
         if (files != null && files.length > 0) {
            log("deleted dir if empty: "+dirNameStr);
         }
         else {
            dir.delete();
            dirDeleted = true;
            if (dir.exists()) {
               log("unsuccessful deleting "+dir.getPath());
            }
            else {
               log("deleted dir if empty: "+dirNameStr);
            }
         }
      }
      return dirDeleted;
   }

   private final void deleteDirTreeIfEmpty(String dirName)
   {
      File dir = new File(dirName);
      String[] files = dir.list();
      if (files != null && files.length > 0) {
         for (int i=0; i<files.length; i++) {
            deleteDirIfEmpty(files[i]);
         }
      }
   }

   private final void setStatus(String str)
   {
      // With no label, the UI update is skipped but the progress bar still advances and the text
      // is still logged.
      if (status != null) {
         UiLayoutUtilities.update(status, str);
      }
      incrementProgressBar();
      log(str);
   }

   private final void incrementProgressBar()
   {
      // Pre-increments the shared counter; summaryProgressBar must have been set by uninstallApp
      // before any step runs.
      summaryProgressBar.setValue(++summaryProgressCount);
   }

   private final String getCommandMessage(String name, List args)
   {
      String str = getLocalizedString("ExecutingCommand")+" ";
      String message = name;
      // For Java launches the message shows the main class. It is the argument two past the first
      // classpath switch, that is, after the classpath value. Example: args "-classpath", "a.jar",
      // "com.x.Main" give i = 0, so the message becomes "Main".
      if (message.indexOf("java") != -1) {
         // this looks only for the first class name
         boolean classpathFound = false;
         int i = 0;
         while (i<args.size() && classpathFound == false) {
            String arg = (String)args.get(i);
            if (arg.equalsIgnoreCase(JRE.getClasspathSwitch()) ||
                arg.equalsIgnoreCase("-classpath")) {
               classpathFound = true;
            }
            else {
               i++;
            }
         }
         if (classpathFound && i+2 < args.size()) {
            message = (String)args.get(i+2);
         }
         // keep only the part after the last '.'
         if (message != null && message.lastIndexOf('.') != -1) {
            message = message.substring(message.lastIndexOf('.')+1);
         }
      }
      return str+message;
   }

   private final String getLocalizedString(String id)
   {
      return locale.getString(id);
   }

   private final void log(String str)
   {
      uninstallLog.write(str);
   }

   private final void log(Exception e)
   {
      uninstallLog.write(e);
   }

   /**
    * Call often in long-running methods; occasionally yields to other threads.
    */
   private final void yield()
   {
      // yieldIndex climbs from 0 to 101 over 101 calls, and the 102nd call yields and resets it,
      // so the thread yields once every 102 calls.
      if (yieldIndex > 100) {
         Thread.yield();
         yieldIndex = 0;
      }
      else {
         yieldIndex++;
      }
   }

   private final void initState()
   {
      summaryProgressCount = 0;
      summaryProgressInited = false;
      yieldIndex = 0;
   }

   public Uninstall(String appDir, LocaleTranslator locale, Log uninstallLog)
   {
      // Resets the counters before the final fields are assigned; the UI fields stay null until
      // uninstallApp sets them.
      initState();
      this.appDir = appDir;
      this.locale = locale;
      this.uninstallLog = uninstallLog;
   }
}
