/*
 * Holds the key names for launcher settings (program, executable, arguments, JVM version limits,
 * start directory) and one fixed JVM option string whose trailing space lets more arguments follow
 * directly.
 */
package com.valbeza.runtime;

public interface JavaLauncherConstants
{
    // Settings for launcher
    static public final String JavaAppProgramName = "programName";
    static public final String JavaAppExecutable = "execFilename";
    static public final String JavaAppArguments = "args";

    static public final String JvmRequiredVersion = "jvmRequiredVersion";
    static public final String JvmMaxVersion = "jvmMaxVersion";
    static public final String JvmMinVersion = "jvmMinVersion";

    static public final String JavaAppStandardArguments = "-Dswing.aatext=true ";

    static public final String JavaAppStartDir = "startDir";
}
