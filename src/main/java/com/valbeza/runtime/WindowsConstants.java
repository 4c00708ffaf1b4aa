/*
 * Shared string constants for the Windows runtime: spec file base names, user scopes, command
 * words, registry actions and value types, architecture fragments and the executable extension;
 * WindowsCommands implements the interface and WindowsDirs names WindowsConstants.CurrentUser
 * directly.
 */
package com.valbeza.runtime;

public interface WindowsConstants
{
  String MenuSpecFilename = "specmenu";
  String DesktopSpecFilename = "specdesktop";
  String RegistrySpecFilename = "specreg";

  /**
   * User scope values; WindowsDirs passes CurrentUser as the helper's user argument in its
   * no-argument getters.
   */
  String CurrentUser = "currentUser";
  String AllUsers = "allUsers";

  String WindowsRegistryEditorCommand = "registry";
  String WindowsProgramsMenuCommand = "programsMenu";
  String WindowsCleanupCommand = "cleanup";
  String WindowsCmdLogFilename = "winapi";

  // commands to delete menu items
  String WindowsDelProgramsMenu = "deleteProgramsMenu";
  String WindowsDelStartupMenu  = "deleteStartupMenu";
  String WindowsDelDesktop      = "deleteDesktop";

  String AddRegistryEntry = "add";
  String ReplaceRegistryEntry = "replace";
  String DeleteRegistryEntry = "delete";
  String DeleteAttribute = "deleteattrib";

  String InvokerFilename = "invoker.exe";

  // processor architecture as returned by Java
  String ArchitectureX86 = "86";
  String ArchitectureX64 = "64";
  String ArchitectureX86_64 = "86_64";
  String ArchitectureIntel = "intel";
  String ArchitectureIA64 = "ia64";
  String ArchitectureAMD64 = "amd64";
  String ArchitectureUnknown = "unknown";

  String StringType = "String";
  String DWordType = "DWord";
  String BinaryType = "Binary";

  String ExecExtension = ".exe";
}
