/*
 * Writes a properties file that tells a launcher how to start a java program. The executable and
 * argument string come from JRE.getExecutable and JRE.getArguments, working in prefix mode with
 * the console off. JVM version limits and the start directory are recorded next. The file is saved
 * in a JExpress subdirectory of the install directory. The method returns that file's path
 * relative to the install directory, or null when saving fails.
 */
package com.valbeza.runtime;

import com.valbeza.io.Log;
import com.valbeza.util.PropertyList;

import java.io.File;
import java.io.FileOutputStream;

public
class JavaLauncher implements JavaLauncherConstants {

    /**
     * Subdirectory of the install directory that holds the files; it is also the first part of the
     * returned relative name.
     */
    public final static String UserJExpressDirectory = "JExpress";

    private static final Log log = new Log("javalauncher");

    /**
    * Create properties file for the java launcher.
    * @param programName The name of the program.
    * @param installDir The installation directory of the program.
    * @param startDir The working directory of the program.
    * @param javaCommandPrefix The JRE executable and JVM args for running our java app.
    * @param executableFile The java class name to be run.
    * @param commandLineArguments Any arguments to be passed as the args[] array to our java application.
    */
    public static String createPropertiesFile( String programName,
                                               String installDir,
                                               String startDir,
                                               String javaCommandPrefix,
                                               String executableFile,
                                               String commandLineArguments,
                                               String jvmRequiredVersion,
                                               String jvmMinimumVersion,
                                               String jvmMaximumVersion ) {

        String propertiesFilename = null;

        log.write("creating properties file for java app bundle");

        // Prefix mode with the console off, so on Windows a "java " prefix becomes "javaw "; dots
        // in the classpath are not rewritten on this path.
        String execFilename = JRE.getExecutable(installDir, true, false, javaCommandPrefix, executableFile);
        String args = JRE.getArguments(installDir, true, false, javaCommandPrefix, executableFile, commandLineArguments);

        log.write("saving properties for java app bundle");
        log.write("programName: " + programName);
        log.write("execFilename: " + execFilename);
        log.write("args: " + args);

        PropertyList properties = new PropertyList();

        properties.setProperty("programName", programName);
        properties.setProperty("execFilename", execFilename);

        // The font-smoothing property always goes first, even when args is empty.
        args = "-Dswing.aatext=true " + args; // swing's font smoothing
        properties.setProperty("args", args);
        
        // Only the first non-empty value among required, minimum and maximum is stored; with
        // required empty and minimum "1.6", only jvmMinVersion=1.6 is written, and with all empty,
        // jvmMinVersion defaults to 1.5.
        if( !setJvmVersion(jvmRequiredVersion, properties, "jvmRequiredVersion") ) {
            if( !setJvmVersion(jvmMinimumVersion, properties, "jvmMinVersion") ) {
                if( !setJvmVersion(jvmMaximumVersion, properties, "jvmMaxVersion") ) {
                    setJvmVersion("1.5", properties, "jvmMinVersion");
                }
            }
        }
        
        // An exact string comparison; startDir must not be null, and it is stored only when it
        // differs from installDir.
        if( !startDir.equals(installDir) ) {
            log.write("startDir: " + startDir);
            properties.setProperty("startDir", startDir);
        }

        File jExpressDir = new File(installDir, UserJExpressDirectory);
        // Creates only the last directory level and ignores the result; if the directory is
        // missing, writing below fails and null is returned.
        jExpressDir.mkdir();

        // Relative to installDir, e.g. JExpress/Editor.properties on Unix for a program named
        // Editor.
        propertiesFilename = UserJExpressDirectory + File.separator + programName + ".properties";
        File propertiesFile = new File(installDir, propertiesFilename);

        try {
            FileOutputStream fos = new FileOutputStream(propertiesFile);
            properties.save(fos, "Menu for " + programName);
            fos.close();

        } catch( Exception e ) {
            log.write("unable to create propertiesFilename: " + propertiesFilename);
            log.write(e);
            propertiesFilename = null;
        }

        return propertiesFilename;
    }

    /**
     * Stores the value under the given key and returns true only when it is non-null and
     * non-empty, which lets the caller fall through to the next candidate.
     */
    private static boolean setJvmVersion(String version, PropertyList properties, String propertyKey) {
        boolean wasVersionSet = false;
        if( version != null && version.length() > 0 ) {
            properties.setProperty(propertyKey, version);
            wasVersionSet = true;
            log.write(propertyKey + ": " + version);
        }
        return wasVersionSet;
    }
}
