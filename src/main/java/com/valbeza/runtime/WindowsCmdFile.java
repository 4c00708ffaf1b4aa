/*
 * Finds the WinCmds.exe program on Windows and caches it in static state. The search tries the
 * configured default directory, then the current directory, then a temporary file from TempFiles
 * filled by LangUtilities.getResourceAsFile and marked for deletion on exit.
 * getCommandProgramFilename starts the lookup lazily and returns the canonical path, falling back
 * to the absolute path. A changed default directory matters only until a lookup succeeds, since
 * the found file is then cached.
 */
package com.valbeza.runtime;

import com.valbeza.io.TempFiles;
import com.valbeza.lang.LangUtilities;

import java.io.File;

/** Locates WinCmds.exe. Bundle WinCmds.exe into the jar,
 *  or install WinCmds.exe where this class can find it.
 */
public class WindowsCmdFile implements WindowsConstants {
    /**
     * Stays null after a failed lookup, so each later call searches again.
     */
    private static File commandProgram = null;
    private static File defaultDirectory = null;

    public static void setDefaultDirectory(File defaultDir) {
        defaultDirectory = defaultDir;
    }

    public static void setDefaultDirectory(String dirpath) {
        setDefaultDirectory(new File(dirpath));
    }

    protected static String getCommandProgramFilename() {
        String filename = "";
        if (OS.isWindows()) {
            if (commandProgram == null) {
                getCommandProgram();
            }
            if (commandProgram != null) {
                try {
                    // Canonical path resolution can throw, so the absolute path is used instead.
                    filename = commandProgram.getCanonicalPath();
                } catch (Exception ex) {
                    filename = commandProgram.getAbsolutePath();
                }
            }
        }
        WindowsUtils.log("commandProgramFilename is " + filename);

        // Empty string when not on Windows or when no program was found.
        return filename;
    }

    protected static File getCommandProgram() {
        if (OS.isWindows()) {
            if (commandProgram == null) {
                commandProgram = getCommandFile();
            }
        }
        return commandProgram;
    }

    private static final File getCommandFile() {
        File result = null;

        // A missing or nonexistent directory is replaced by the TempFiles default, which also
        // overwrites the stored setting.
        if (defaultDirectory == null || !defaultDirectory.exists()) {
            defaultDirectory = TempFiles.getDefaultDirectory();
        }
        File program = new File(defaultDirectory, "WinCmds.exe");

        // Not in the default directory, so try the current directory
        if (program != null && !program.exists()) {
            WindowsUtils.log(program.getPath() + " doesn't exist");
            // Relative path, so it resolves against the process working directory.
            program = new File("WinCmds.exe");
        }
        // Bundled in the jar, so temporarily extract it.
        // It is deleted on exit.
        if (program != null && !program.exists()) {
            WindowsUtils.log(program.getPath() + " doesn't exist");
            program = TempFiles.getFile("WinCmds.exe");
            TempFiles.add(program);
            program.deleteOnExit();
            LangUtilities.getResourceAsFile(program.getPath()); // extracts it
            WindowsUtils.log("temporarily extracted " + program.getPath());
        }

        // Only a file that exists after the search is cached.
        if (program != null && program.exists()) {
            result = program;
            WindowsUtils.log("getCommandFile() is " + result.getPath());
        } else {
            WindowsUtils.log("unable to getCommandFile()");
        }

        return result;
    }
}
