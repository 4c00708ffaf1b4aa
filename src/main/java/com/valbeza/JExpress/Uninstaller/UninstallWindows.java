/*
 * Undoes the Windows-specific settings of an install by replaying instruction files kept in the
 * uninstaller's instructions directory, as named by the "instructionsPathname" property.
 * reconfigureRegistry reads "specreg" one line at a time, splits each line on tabs into command,
 * key path, name, type and data, and applies add, replace, delete or deleteattrib through
 * WindowsRegistry. removeMenus reads "specmenu" in records of four lines (command, folder, item,
 * user type) and hands each record to WindowsMenus. removeService and removeOnReboot act directly
 * on their arguments. reconfigureRegistry, removeMenus and removeService catch failures and write
 * them to the given Log rather than throwing.
 */
package com.valbeza.JExpress.Uninstaller;

import com.valbeza.io.Log;
import com.valbeza.runtime.Exec;
import com.valbeza.runtime.WindowsMenus;
import com.valbeza.runtime.WindowsRegistry;
import com.valbeza.runtime.WindowsServices;
import com.valbeza.util.PropertyList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.StringTokenizer;

/**
 * A helper class for Uninstaller that removes Windows specific settings.
 */
public final class UninstallWindows
implements UninstallConstants {

   //-------------------------------------------------------------------- reconfigureRegistry
   public static void reconfigureRegistry(PropertyList properties, Log log) {
      BufferedReader in = null;
      try {
         String instructionsPath = properties.getProperty("instructionsPathname", "");
         File specregFile = new File(instructionsPath, "specreg");
         in = new BufferedReader(new FileReader(specregFile));
         // Each line is one registry instruction. An empty line leaves the command null, which
         // throws in reconfigRegEntry and ends the whole pass through the catch below, so later
         // lines are not applied.
         String line = in.readLine();

         while (line != null) {
            reconfigRegEntry(line, log);
            line = in.readLine();
         }
         in.close();
      }
      catch (Exception e) {
         // An exception skips the close above, so the reader is closed here before the failure is
         // logged.
         try { if (in != null) in.close(); } catch (Exception ignore) {}
         log.write("Unable to reconfigure registry");
         log.write(e);
      }
   }

   //-------------------------------------------------------------------- removeMenus
   public static void removeMenus(PropertyList properties, Log log) {
      try {
         WindowsMenus menus = new WindowsMenus();

         String instructionsPath = properties.getProperty("instructionsPathname", "");
         File specmenuFile = new File(instructionsPath, "specmenu");
         BufferedReader in = new BufferedReader(new FileReader(specmenuFile));
         String command = "";
         String folderPath = "";
         String itemName = "";
         String userType = "";

         // Records are four consecutive lines, and only a null command line ends the loop. If the
         // file ends partway through a record, the missing fields arrive as null and removeMenu is
         // still called with them. getLine turns a read error into null, so a read error ends the
         // loop the same way end of file does.
         command = getLine(in);
         while (command != null) {
            folderPath = getLine(in);
            itemName = getLine(in);
            userType = getLine(in);
            removeMenu(command, folderPath, itemName, userType, menus, log);
            command = getLine(in);
         }
         in.close();
      }
      catch (Exception e) {
         log.write("Unable to remove menus");
         log.write(e);
      }
   }

   //-------------------------------------------------------------------- removeService
   public static void removeService(String serviceName, String cmdFile, Log log) {
      try {
         WindowsServices services = new WindowsServices();

         // The success line below is written only when removeService returns without throwing.
         services.removeService(serviceName, cmdFile);

         log.write("removed Windows service: " + serviceName);
      }
      catch (Exception e) {
         log.write("Unable to remove service: " + serviceName);
         log.write(e);
      }
   }

   //-------------------------------------------------------------------- removeOnReboot
   public static void removeOnReboot(String dirName, String fileFormalName, Log log) {
      // The RunOnce entry is registered only while the directory still exists; otherwise there is
      // nothing left to delete.
      if (new File(dirName).exists()) {
         // Register a RunOnce command that deletes the app dir on the next reboot.
         String getRidOfDirCmd = "cmd.exe /c RD " + Exec.quoteArg(dirName) + " /Q";
         // File.separator is a backslash on Windows, so the last segment is joined the same way as
         // the rest of the key path.
         String key = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion" + File.separator + "RunOnce";

         if (WindowsRegistry.exists(key)) {
            // Add the delete line to the RunOnce command
            log.write("adding to registry key: " + key);
            log.write("               command: " + getRidOfDirCmd);

            // Including fileFormalName in the value name keeps entries for different programs
            // under different value names within RunOnce.
            WindowsRegistry.replaceData(key, "Delete empty dir for " + fileFormalName, getRidOfDirCmd);

            log.write("prepared to delete " + dirName + " on reboot");
         }
         else {
            // The RunOnce key is not present
            log.write("unable to add delete dir; no runonce key: " + key);
         }
      }
      else {
         log.write("app dir already removed");
      }
   }

   //-------------------------------------------------------------------- reconfigRegEntry
   private static void reconfigRegEntry(String input, Log log) {
      String command = null;
      String keyPath = null;
      String keyName = null;
      String typeInfo = null;
      String keyData = null;

      // StringTokenizer merges consecutive tabs, so an empty field shifts the later fields left.
      // For example, "add", path, "Name", an empty field and "data" yields typeInfo "data" and
      // keyData null. Fields after the fifth are logged and dropped.
      StringTokenizer st = new StringTokenizer(input, "\t");
      String s = null;

      while (st.hasMoreTokens()) {
         s = st.nextToken();
         if (command == null) {
            command = s;
         }
         else if (keyPath == null) {
            keyPath = s;
         }
         else if (keyName == null) {
            keyName = s;
         }
         else if (typeInfo == null) {
            typeInfo = s;
         }
         else if (keyData == null) {
            keyData = s;
         }
         else {
            log.write("too many tokens in registry entry: " + s);
         }
      }

      reconfigRegEntry(command, keyPath, keyName, typeInfo, keyData, log);
   }

   //-------------------------------------------------------------------- reconfigRegEntry
   private static void reconfigRegEntry(String command, String keyPath, String keyName, String typeInfo, String keyData, Log log) {
      int lastDir = 0;
      boolean result;

      // add and replace are handled identically: they ensure the key exists, then write the value.
      if (command.equals("add") || command.equals("replace")) {
         // When there is data, the value is written under keyPath. When there is no data, keyName
         // is created as a subkey of keyPath instead.
         if (keyData != null && keyData.length() > 0) {

            if (WindowsRegistry.exists(keyPath) == false) {
               // Splits the path at its last backslash. For example,
               // "HKEY_LOCAL_MACHINE\SOFTWARE\Foo" becomes parent "HKEY_LOCAL_MACHINE\SOFTWARE"
               // and new key "Foo". With no backslash, or one only at index 0, no key is created,
               // but the write below is still attempted.
               lastDir = keyPath.lastIndexOf("\\");
               // the key doesn't exist; add it
               if (lastDir > 0) {
                  // add the path, putting the last directory on the key
                  result = WindowsRegistry.addKey(keyPath.substring(0, lastDir), keyPath.substring(lastDir + 1));
                  log.write("added " + keyPath + " successfully: " + result);
               }
            }

            // Perform the replace
            WindowsRegistry.replaceData(keyPath, keyName, keyData);
            log.write(command + " " + keyName + " with " + keyData);
         }
         else {
            // no data; add the key
            result = WindowsRegistry.addKey(keyPath, keyName);
            log.write("added " + keyPath + "\\" + keyName + " successfully: " + result);
         }
      }
      else if (command.equals("delete")) {
         // delete as a key if one exists with this name, otherwise as an attribute
         String fullName = keyPath + "\\" + keyName;
         // keyPath\keyName is tested as a key first; if it is not a key, the name is deleted as a
         // value of keyPath.
         boolean exists = WindowsRegistry.exists(fullName);
         if (exists) {
            result = WindowsRegistry.deleteKey(keyPath, keyName);
         }
         else {
            result = WindowsRegistry.deleteAttribute(keyPath, keyName);
         }
         log.write("deleted " + fullName + " successfully: " + result);
      }
      else if (command.equals("deleteattrib")) {
         // deleteattrib skips the key test and always deletes a value.
         result = WindowsRegistry.deleteAttribute(keyPath, keyName);
         log.write("deleted " + keyName + " from " + keyPath + " successfully: " + result);
      }
      else {
         log.write("unknown command: " + command);
      }
   }

   /**
    Remove a Windows Start menu item or desktop icon.
    @param command "deleteProgramsMenu", "deleteStartupMenu", or "deleteDesktop"
    @param folderPath name of the menu folder
    @param itemName name of the menu item
    @param userType type of user the item was installed for
    @param menus object to use to interact with Windows menu items
    @param log log to write to
    */
   private static void removeMenu(String command, String folderPath, String itemName, String userType, WindowsMenus menus, Log log) {
      log.write("deleting " + itemName + " from " + command + " for "  + userType);

      if (command.equals("deleteProgramsMenu")) {
         menus.deleteMenuItem(folderPath, itemName, userType);
      }
      else if (command.equals("deleteStartupMenu")) {
         // A startup-menu entry is located by item name and user type only, so folderPath is not
         // passed.
         menus.deleteStartupMenuItem(itemName, userType);
      }
      else if (command.equals("deleteDesktop")) {
         menus.deleteDesktopShortcut(folderPath, itemName, userType);
      }
      else {
         log.write("unknown menu command: " + command);
      }
   }

   /**
    * Converts read errors to null, so callers cannot tell a failed read from end of file.
    */
   private static String getLine(BufferedReader in) {
      String s;
      try {
         s = in.readLine();
      }
      catch (Exception e) {
         s = null;
      }
      return s;
   }

}
