/*
 * String keys shared by the uninstaller. They name its settings, such as the application directory
 * and the silent-mode flags, its log, and its three panels.
 */
package com.valbeza.JExpress.Uninstaller;

public interface UninstallConstants {
	public String ApplicationDirectory = "applicationDirectory";
	public String ProgramName = "programName";
	
	public String InstructionsPathname = "instructionsPathname";
	public String InstructionsFullName = "instructionsFullName";

	public String SilentUninstall = "silentUninstall";
	public String UninstallOk = "uninstallOk";
	public String PromptUser = "promptUser";
	
	public String UninstallerLog = "uninstaller";
	
	/**
	 * Panel identifiers, each equal to its own field name.
	 */
	public String ReadyPanel = "ReadyPanel";
	public String UninstallPanel = "UninstallPanel";
	public String FinalPanel = "FinalPanel";

}
