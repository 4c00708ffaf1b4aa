/*
 * Holds the string keys under which uninstaller settings and results are kept in the shared
 * PropertyList. UninstallPanel reads ProgramName, ApplicationDirectory, InstructionsFullName and
 * SilentUninstall, and writes UninstallOk.
 */
package com.valbeza.JExpress.Uninstaller;

public interface UninstallPropertyNames {

    // property names
    public static final String CustomUninstallerClass = "customUninstallerClass";
    public static final String InstructionsPathname = "instructionsPathname";
    /**
     * UninstallPanel opens its instructions file from this key, using an empty default that leads
     * to the NoInstructionsFile notice.
     */
    public static final String InstructionsFullName = "instructionsFullName";
    public static final String ApplicationDirectory = "applicationDirectory";
    public static final String ProgramName = "programName";

    public static final String FeedbackFileProperty = "feedbackFile";
    public static final String UploadUrlProperty = "uploadUrl";
    public static final String SilentUninstall = "silentUninstall";
    public static final String ClickFreeUninstaller = "clickFreeUninstaller";

    public static final String BackgroundColor = "backgroundColor";
    public static final String ProgressBarColor = "progressBarColor";
    public static final String TextColor = "textColor";
    public static final String LookAndFeelInterface = "lookAndFeelInterface";
    public static final String PromptUserBeforeUninstalling = "promptUserBeforeUninstalling";
    public static final String ShowFrame = "showFrame";

    // set to the result of an uninstall
    public static final String UninstallOk = "uninstallOk";

    public static final String FinalCommand = "finalCommand ";

}
