/*
 * Installs and removes Windows services, and every public install or remove method returns false
 * without acting unless the OS is Windows. Installation first tries the .NET framework's
 * InstallUtil.exe or AddInUtil.exe, found under the Windows directory. The four-argument install
 * falls back to the invoker.exe helper when that fails. Removal with two names tries .NET and then
 * the invoker, while single-name removal uses only the invoker. Invoker results are confirmed
 * against the service's Parameters key in the registry. The invoker path is resolved once and kept
 * in a static field shared by all instances, and failures are recorded through
 * WindowsUtils.rememberError and logged rather than thrown.
 */
package com.valbeza.runtime;

import com.valbeza.io.TempFiles;
import com.valbeza.lang.LangUtilities;

import java.io.File;

public class WindowsServices implements WindowsConstants {

   /**
    * Path to invoker.exe, null until getInvokerProgram finds it; being static, one lookup serves
    * every instance, and a failed lookup is retried on the next call.
    */
   private static File invokerProgram;

   static {
      invokerProgram = null;
   }

   /**
    * Registers through .NET only, passing the argument as the file handed to the install utility;
    * with no invoker fallback here, false means no .NET utility was found or running it threw.
    */
   public boolean installService(String serviceName) {
      boolean installed;

      installed = false;
      if (supportServices()) {
         installed = installWithNet(serviceName);
      }
      return installed;
   }

   /**
    * Uses one name as both the service name and the display name, with automatic start.
    */
   public boolean installService(String netServiceName, String filename) {
      return installService(netServiceName, netServiceName, filename, true);
   }

   /**
    * Returns true if .NET registration succeeds; otherwise the invoker installs under
    * netServiceName, which is also the registry key checked afterwards, with invokerServiceName as
    * display name and autoStart choosing "automatic" or "manual".
    */
   public boolean installService(String netServiceName, String invokerServiceName, String filename, boolean autoStart) {
      boolean installed;
      String startType;

      installed = false;
      if (supportServices()) {
         installed = installWithNet(filename);
         if (!installed) {
            // Fall back on the invoker program.
            if (autoStart) {
               startType = "automatic";
            }
            else {
               startType = "manual";
            }
            installed = installWithInvoker(netServiceName, invokerServiceName, filename, startType);
         }
      }
      return installed;
   }

   /**
    * Removes only through the invoker, so a service registered solely via .NET is not touched by
    * this overload.
    */
   public boolean removeService(String invokerServiceName) {
      boolean removed;

      removed = false;
      if (supportServices()) {
         removed = removeWithInvoker(invokerServiceName);
      }
      return removed;
   }

   /**
    * The .NET uninstall comes first, and the invoker is used only when that reports failure.
    */
   public boolean removeService(String invokerServiceName, String netServiceName) {
      boolean removed;

      removed = false;
      if (supportServices()) {
         removed = removeWithNet(netServiceName);
         if (!removed) {
            removed = removeWithInvoker(invokerServiceName);
         }
      }
      return removed;
   }

   public boolean supportServices() {
      return OS.isWindows();
   }

   private boolean installWithNet(String filename) {
      String command[];
      String utilFilename;
      boolean installed;

      installed = false;
      utilFilename = getNetUtilFilename();
      if (utilFilename != null) {
         command = new String[2];
         command[0] = utilFilename;
         command[1] = filename;
         try {
            // Any earlier registration of the same file is uninstalled first; a failure there is
            // caught inside removeWithNet, so a first-time install still proceeds.
            removeWithNet(filename);
            WindowsUtils.runCommand(command);
            WindowsUtils.log("installed with microsoft net framework");
            // Set as soon as runCommand returns normally; this path makes no registry check.
            installed = true;
         }
         catch(Exception ex) {
            WindowsUtils.rememberError("Unable to register service with '" + command + "'", ex);
         }
      }
      return installed;
   }

   private boolean removeWithNet(String filename) {
      String command[];
      String utilFilename;
      boolean removed;

      removed = false;
      utilFilename = getNetUtilFilename();
      if (utilFilename != null) {
         command = new String[3];
         command[0] = utilFilename;
         // "/u" asks the install utility to uninstall the given file instead of installing it.
         command[1] = "/u";
         command[2] = filename;
         try {
            WindowsUtils.runCommand(command);
            WindowsUtils.log("removed service with microsoft.net framework");
            removed = true;
         }
         catch(Exception ex) {
            WindowsUtils.rememberError("Unable to remove service with '" + command + "'", ex);
         }
      }
      return removed;
   }

   private boolean installWithInvoker(String serviceName, String displayName, String filename, String startType) {
      String command[];
      boolean installed;

      installed = false;
      command = new String[6];
      command[0] = getInvokerFilename();
      command[1] = "install";
      command[2] = serviceName;
      command[3] = displayName;
      command[4] = filename;
      command[5] = startType;
      try {
         // runCommand returns without error when the executable is missing, for example an empty
         // invoker path, so the registry check below is what decides the result.
         WindowsUtils.runCommand(command);
         // Confirm in the registry that the service was really installed.
         installed = serviceInstalled(serviceName);
         WindowsUtils.log("service installed: " + installed);
      }
      catch(Exception ex) {
         WindowsUtils.rememberError("Unable to register service with '" + command + "'", ex);
      }
      return installed;
   }

   private boolean removeWithInvoker(String serviceName) {
      String command[];
      boolean removed;

      removed = false;
      command = new String[3];
      command[0] = getInvokerFilename();
      command[1] = "remove";
      command[2] =  serviceName;
      try {
         WindowsUtils.runCommand(command);
         WindowsUtils.log("removed service with invoker");
         // Confirm in the registry that the service was really removed.
         removed = !serviceInstalled(serviceName);
      }
      catch(Exception ex) {
         WindowsUtils.rememberError("Unable to remove service" + command, ex);
      }
      return removed;
   }

   private boolean serviceInstalled(String serviceName) {
      String key;
      String param;
      String data;
      boolean installed;

      installed = false;
      // For serviceName "Foo" this reads the Application value under ...\Services\Foo\Parameters;
      // null or empty data counts as not installed.
      key = "HKEY_LOCAL_MACHINE\\System\\CurrentControlSet\\Services\\" + serviceName + "\\Parameters";
      param = "Application";
      data = WindowsRegistry.getStringData(key, param);
      if (data != null && data.length() > 0) {
         installed = true;
      }
      return installed;
   }

   private String getNetUtilFilename() {
      String filename;
      String baseDir;
      String netDir;

      netDir = "Microsoft.NET\\Framework";
      // A 64-bit JRE looks in Framework64, any other in Framework.
      if (JRE.is64Bit()) {
         netDir = "Microsoft.NET\\Framework64";
      }
      filename = getNetUtilFilename(WindowsDirs.getWindowsDirectory(), netDir);
      // The reported Windows directory is tried first and the fixed C:\Windows path only as a
      // fallback; null means neither held a utility.
      if (filename == null) {
         baseDir = "C:\\Windows";
         filename = getNetUtilFilename(baseDir, netDir);
      }
      if (filename == null) {
         WindowsUtils.log("unable to find microsoft.net framework");
      }
      return filename;
   }

   private String getNetUtilFilename(String windowsDir, String netDir) {
      String filename;
      File file;
      File winDir;
      File frameFile;
      String listing[];

      filename = null;
      frameFile = new File(windowsDir, netDir);
      listing = frameFile.list();
      // Stops at the first subdirectory that yields a utility; File.list gives no guaranteed
      // order, so with several framework versions the choice depends on the listing. A missing
      // framework directory gives a null listing and a null result.
      for (int ii = 0; listing != null && ii < listing.length && filename == null; ii++) {
         winDir = new File(frameFile, listing[ii]);
         if (winDir.isDirectory()) {
            // InstallUtil.exe is preferred within a directory, and AddInUtil.exe is used only when
            // it is absent.
            file = new File(winDir, "InstallUtil.exe");
            if (file.exists()) {
               filename = file.getPath();
            }
            else {
               file = new File(winDir, "AddInUtil.exe");
               if (file.exists()) {
                  filename = file.getPath();
               }
            }
         }
      }
      return filename;
   }

   private String getInvokerFilename() {
      String filename;

      String canonicalName;
      filename = "";
      if (invokerProgram == null) {
         getInvokerProgram();
      }
      try {
         // If the invoker could not be obtained, invokerProgram is still null here and this line
         // throws NullPointerException; the name is then left empty.
         canonicalName = invokerProgram.getCanonicalPath();
      }
      catch(Exception ex) {
         // Falls back to the absolute path when canonicalisation fails, and to the empty string
         // when no invoker was found.
         canonicalName = invokerProgram == null ? filename : invokerProgram.getAbsolutePath();
      }
      filename = canonicalName;
      return filename;
   }

   /**
    * Package-private and searches only on Windows; elsewhere it returns the cached field, which
    * stays null.
    */
   File getInvokerProgram() {
      if (OS.isWindows() && invokerProgram == null) {
         invokerProgram = getCommandFile();
      }
      return invokerProgram;
   }

   /**
    * Create and return a File that has been copied from inside the
    * the current JAR file.
    * 
    * @return file
    */
   private File getCommandFile() {
      String name = "invoker.exe";
      File jarFile = null;
      File cmdFile = null;

      // First, assume the invoker has been copied into the temp directory
      // already.
      // Figure out what the temp directory is named.
      cmdFile = TempFiles.getFile(name);
      // If the file doesn't already exist, copy it to the temp directory.
      if (cmdFile != null && (cmdFile.exists() || LangUtilities.getResourceAsFile(cmdFile.getPath()))) {
         // An invoker already in the temp directory is accepted as is; only when it is missing is
         // getResourceAsFile called with its path, and a false result leaves the return value
         // null.
         jarFile = cmdFile;
      }
      return jarFile;
   }

}
