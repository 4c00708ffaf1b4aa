/*
 * Builds java launcher command lines from a JRE home directory and runs them, and takes menu-file
 * entries apart into an executable and its arguments. The JRE home, its version and the classpath
 * switch are kept in shared static state, so setJavaHome and setClasspathSwitch change every later
 * call. To build a command, getCommandPrefix resolves the launcher through getNativeExecutable and
 * getNativeExecBaseName under the cached home, then appends JVM parameters, the switch and a
 * quoted classpath. execJRE and execApp append the class name, and when a working directory is
 * given they pass the string through adjustJreClasspath, which splits it, points leading dots in
 * the classpath at that directory and requotes the classpath for the platform. getExecutable and
 * getArguments use the same adjustment to split a menu entry, and every step writes to a log that
 * is created on first use.
 */
package com.valbeza.runtime;

import com.valbeza.io.Log;

import java.io.File;

/**
* Support JRE (java runtime environment).
*/
public
class JRE {
    /**
     * Literal pieces used when building and splitting command strings; Dot marks a classpath entry
     * that is relative to the current directory.
     */
    private static final String Quote = "\"";
    private static final String Dot = ".";
    private static final String Space = " ";
    /**
     * Launcher basename that the exec methods pass to getNativeExecutable.
     */
    private static final String JavaCommand = "java";

    /**
     * A compile-time constant; when true, debug echoes each string log message to standard output.
     */
    private static final boolean debugging = false;

    /**
     * Created by startLogging on the first log call and shared by all later calls.
     */
    private static Log jreLog = null;

    // Location of our JRE.
    private static String javaHome = null;

    // Java version running our JRE.
    private static String javaVersion = null;

    /**
     * Token that marks the classpath in a command; getClasspath and adjustJreClasspath look for an
     * exact match, so changing it also changes which token later parsing treats as the classpath.
     */
    private static String classpathSwitch = "-cp";

    public static String getClasspathSwitch() {
        return classpathSwitch;
    }

    public static void setClasspathSwitch(String aClasspathSwitch) {
        classpathSwitch = aClasspathSwitch;

        log("set classpath switch: " + classpathSwitch);
    }

    /**
    * Get this JRE's jre installation directory.
    */
    public static String getActiveJavaHome() {
        // Falls back to an empty string when the property is missing.
        String aJavaHome = System.getProperty("java.home", "");
        File aFile = new File(aJavaHome);

        // The canonical form resolves links and relative parts; if resolving throws, the absolute
        // path is used instead.
        try {
            aJavaHome = aFile.getCanonicalPath();
        } catch (Exception e) {
            aJavaHome = aFile.getAbsolutePath();
        }

        // The trailing separator lets callers append "bin" directly, as getNativeExecBaseName
        // does.
        if( !aJavaHome.endsWith(File.separator) ) {
            aJavaHome = aJavaHome + File.separator;
        }
        return aJavaHome;
    }

    /**
    * Get our JRE Java home directory.
    */
    public static String getJavaHome() {
        // Lazy load: null and empty both count as unset, and the version is reloaded with the home
        // so the cached pair describes the running JVM.
        if( javaHome == null || javaHome.length() <= 0 ) {
            javaHome = getActiveJavaHome();
            javaVersion = System.getProperty("java.version", "");

            log("javaHome: " + javaHome);
            log("javaVersion: " + javaVersion);
        }
        return javaHome;
    }

    /**
    * Get the Java version of our JRE.
    */
    public static String getJavaVersion() {
        // After setJavaHome(String) this field is empty, so the version returned is read from the
        // running JVM and not from the new home.
        if( javaVersion == null || javaVersion.length() <= 0 ) {
            javaVersion = System.getProperty("java.version", "");
            log("javaVersion: " + javaVersion);
        }
        return javaVersion;
    }

    /**
    * Set our JRE java home directory.
    */
    public static void setJavaHome(String aJavaHome) {
        // A path that is not an existing directory is ignored, and the earlier home and version
        // stay in place.
        File aDirectory = new File(aJavaHome);

        if( aDirectory.exists() && aDirectory.isDirectory() ) {
            javaHome = aJavaHome;
            if( !javaHome.endsWith(File.separator) ) {
                javaHome += File.separator;
            }
            javaVersion = "";
        }
    }

    /**
    * Set our JRE java home directory and the JRE java version.
    */
    public static void setJavaHome(String aJavaHome, String aJavaVersion) {
        // Same directory check as the one-argument form; the version is stored exactly as given.
        File aDirectory = new File(aJavaHome);

        if( aDirectory.exists() && aDirectory.isDirectory() ) {
            javaHome = aJavaHome;
            javaVersion = aJavaVersion;
            if( !javaHome.endsWith(File.separator) ) {
                javaHome += File.separator;
            }
        }
    }

    /**
    * Is the JVM a 32 bit JVM?
    */
    public static boolean is32Bit() {
        // Return true if the architecture name mentions 32, or is x86 or i386 to i686.
        String arch = System.getProperty("os.arch", "");
        // Examples: "x86" and "i686" give true, while "amd64" and "x86_64" give false.
        return arch.indexOf("32") >= 0 || arch.equals("x86") || arch.matches("i[3-6]86");
    }

    /**
    * Is the JVM a 64 bit JVM?
    */
    public static boolean is64Bit() {
        // Return true if the architecture name mentions 64.
        return System.getProperty("os.arch", "").indexOf("64") >= 0;
    }

    /**
     * Console not required, so on Windows the windowed launcher is preferred when it exists.
     */
    public static String getNativeExecutable( String basename ) {
        return getNativeExecutable(basename, false);
    }

    /**
    * Returns the native executable path for the given basename.
    */
    public static String getNativeExecutable( String basename, boolean requireConsole ) {
        String nativeExec = basename;

        log("getting native executable for: " + basename);

        // Null, empty and "jre" all map to the plain launcher name.
        if( nativeExec == null || nativeExec.length() <= 0 || nativeExec.equalsIgnoreCase("jre") ) {
            nativeExec = "java";
            log("set base name: " + nativeExec);
        }

        // Yields the full path under the java home without an extension, or an empty string when
        // no matching file exists.
        nativeExec = getNativeExecBaseName(nativeExec);

        // Checks for a windowed sibling: if bin\java resolved and bin\javaw.exe exists, the name
        // becomes bin\javaw, and .exe is added below.
        if( OS.isWindows() && !requireConsole ) {
            // Look for javaw before java.
            File tempFile = new File((nativeExec + "w.exe"));
            if( tempFile.exists() ) {
                nativeExec += 'w';
            }
        }

        // The base name from getNativeExecBaseName never has an extension, so .exe is added here
        // unless the javaw step already produced one.
        if( OS.isWindows() ) {
            if( !nativeExec.endsWith(".exe") ) {
                nativeExec = nativeExec + ".exe";
            }
        }

        return nativeExec;
    }

    /**
    * Returns the native executable variant of the given basename without suffix or extension.
    */
    public static String getNativeExecBaseName( String basename ) {
        File configFile;
        String nativeExec = basename;

        if( nativeExec == null || nativeExec.length() <= 0 || nativeExec.equalsIgnoreCase("jre") ) {
            nativeExec = "java";
            log("using default exec base name: " + nativeExec);
        }

        // Example: home /opt/jre/ and basename java give /opt/jre/bin/java.
        nativeExec = getJavaHome() + "bin" + File.separator + nativeExec;

        // Probes the bare path, then .exe, then .bin, testing only for existence; the returned
        // string keeps no extension even when the .exe or .bin file is the one found.
        configFile = new File(nativeExec);
        // Try without an extension first.
        if( !configFile.exists() ) {
            log("executable doesn't exist: " + configFile.getPath());
            // Try EXE.
            configFile = new File(nativeExec + ".exe");
        }
        // Try BIN.
        if( !configFile.exists() ) {
            log("executable doesn't exist: " + configFile.getPath());
            configFile = new File(nativeExec + ".bin");
        }
        // Neither extension was valid.
        if( !configFile.exists() ) {
            log("executable doesn't exist: " + configFile.getPath());
            nativeExec = "";
        }

        return nativeExec;
    }

    public static String getCommandPrefix( String classname ) {
        // A null classpath leaves the classpath value out after the switch.
        return getCommandPrefix(classname, null);
    }

    public static String getCommandPrefix( String classname, String classpath ) {
        // The console is not required, so the windowed launcher may be chosen on Windows.
        return getCommandPrefix(classname, classpath, false);
    }

    /**
    * The java launcher's prefix followed by the class name.
    */
    public static String getCommandPrefix( String classname,
                                           String classpath,
                                           boolean requireConsole ) {
        // The class name is appended straight after the prefix, which already ends with a space.
        return getCommandPrefix(JavaCommand, classpath, null, requireConsole) + classname;
    }

    /**
    * Get a command prefix string.
    */
    public static String getCommandPrefix( String basename,
                                           String classpath,
                                           String params,
                                           boolean requireConsole ) {
        // Despite its name, this local holds the classpath, not an executable.
        String executable = classpath;
        String jvmParams = params;
        // The first parameter is a launcher basename, not a class name. The other overloads append
        // their class name to the result.
        String javaNativeExecutable = getNativeExecutable(basename, requireConsole);
        String commandPrefix;

        log("executable: " + javaNativeExecutable);

        // Layout: the executable passed through Exec.quoteArg, an optional space plus trimmed
        // params, a space, the switch, a space, the classpath formatted by getQuotedClasspath when
        // it is non-empty, and a trailing space.
        commandPrefix = Exec.quoteArg(javaNativeExecutable);
        if( jvmParams != null && jvmParams.length() > 0 ) {
            commandPrefix += Space;
            commandPrefix += jvmParams.trim();
        }
        commandPrefix += Space;
        commandPrefix += getClasspathSwitch();
        commandPrefix += Space;
        if( executable != null && executable.length() > 0 ) {
            commandPrefix += getQuotedClasspath(executable);
        }
        // The trailing space lets every caller concatenate the class name directly.
        commandPrefix += Space;

        log("command prefix: " + commandPrefix);
        return commandPrefix;
    }

    /**
    * Execute a JRE application.
    */
    public static void execJRE( String classname,
                                String classpath,
                                String jvmParams,
                                File workingDirectory,
                                boolean requireConsole )  throws Exception {
        log("Classname: " + classname);
        if( classpath != null ) {
            log("Local classpath: " + classpath);
        }

        // Uses the launcher named "java", not a class name, as the first argument; the class is
        // appended on the next line.
        String command = getCommandPrefix(JavaCommand, classpath, jvmParams, requireConsole);
        command += classname;
        log("Command: " + command);

        // Without a working directory the command is started exactly as built and the call returns
        // without waiting.
        if( workingDirectory == null ) {
            Exec.startAppWithoutWaiting(command);
        } else {
            log("Directory: " + workingDirectory.getPath());

            // Passing true turns leading dots in the classpath into the working directory's path
            // and requotes the classpath; the directory is used only for this rewrite.
            command = adjustJreClasspath(command, workingDirectory.getPath(), true);
            log("Command after classpath adjustment: " + command);

            Exec.startAppWithoutWaiting(command);
        }
    }

    /**
    * Execute a JRE application in the given working directory.
    */
    public static void execJRE( String appName,
                                String iconFile,
                                String classname,
                                String classpath,
                                String jvmParams,
                                File workingDirectory,
                                boolean requireConsole )  throws Exception {
        log("Classname: " + classname);
        if( classpath != null ) {
            log("Local classpath: " + classpath);
        }
        // On macOS the dock name and icon options are merged into the JVM parameters before the
        // prefix is built.
        if( OS.isMacOsX() ) {
            jvmParams = addMacParams(appName, iconFile, jvmParams);
        }

        String command = getCommandPrefix(JavaCommand, classpath, jvmParams, requireConsole);
        command += classname;
        log("Command: " + command);

        if( workingDirectory == null ) {
            Exec.startAppWithoutWaiting(command);
        } else {
            log("Directory: " + workingDirectory.getPath());

            command = adjustJreClasspath(command, workingDirectory.getPath(), true);
            log("Command after classpath adjustment: " + command);

            Exec.startAppWithoutWaiting(command);
        }
    }

    /**
    * Execute a JRE app and wait for it to finish.
    */
    public static int execApp( String appName,
                               String iconFile,
                               String classnameAndParams,
                               String classpath,
                               String jvmParams,
                               File workingDirectory,
                               boolean requireConsole )  throws Exception {
        int status;

        log("Main class + args: " + classnameAndParams);
        if( classpath != null ) {
            log("Local classpath: " + classpath);
        }
        if( OS.isMacOsX() ) {
            jvmParams = addMacParams(appName, iconFile, jvmParams);
        }

        String command = getCommandPrefix(JavaCommand, classpath, jvmParams, requireConsole);
        // Both the class name and the program arguments ride in this single string, appended
        // verbatim.
        command += classnameAndParams;
        log("Command: " + command);

        if( workingDirectory == null ) {
            // Unlike execJRE, this waits for the process and returns the status from
            // Exec.execCommand.
            status = Exec.execCommand(command);
        } else {
            log("Directory: " + workingDirectory.getPath());

            command = adjustJreClasspath(command, workingDirectory.getPath(), true);
            log("Command after classpath adjustment: " + command);

            status = Exec.execCommand(command);
        }

        return status;
    }

    /**
     * Use this method when reading the menu file - it adjusts nicely depending on whether
     * the menu file include a java command prefix (executable + params).
     */
    public static String getExecutable(
            String javaInstallDirectory,
            boolean menuFilenameContainsJavaPrefix,
            String javaCommandPrefix,
            String menuFilename) {
        // Delegates with useJavaConsole false, which allows the javaw swap on Windows.
        return getExecutable(javaInstallDirectory, menuFilenameContainsJavaPrefix, false, javaCommandPrefix, menuFilename);
    }

    /**
     * Use this method when reading the menu file - it adjusts nicely depending on whether
     * the menu file include a java command prefix (executable + params).
     */
    public static String getExecutable(
            String javaInstallDirectory,
            boolean menuFilenameContainsJavaPrefix,
            boolean useJavaConsole,
            String javaCommandPrefix,
            String menuFilename) {
        String executableFile = menuFilename;

        log("starting to get executable");
        log("install dir: " + javaInstallDirectory);
        log("useJavaCommandPrefix: " + menuFilenameContainsJavaPrefix);
        log("useJavaConsole: " + useJavaConsole);
        log("javaCommandPrefix: " + javaCommandPrefix);
        log("executableFile: " + menuFilename);

        // With a prefix, the executable is the first token of prefix plus entry; without one, it
        // is the entry itself with any surrounding quotes removed.
        if( menuFilenameContainsJavaPrefix ) {
            // Only a prefix that starts exactly with "java " is swapped, e.g. "java -cp a.jar "
            // becomes "javaw -cp a.jar "; a "jre " prefix is left as is here, unlike in
            // getArguments.
            if( !useJavaConsole
                    && OS.isWindows()
                    && javaCommandPrefix.startsWith("java ") ) {
                // Java reference or quick launch when not using console.
                String command = javaCommandPrefix;
                command = "javaw " + command.substring("java ".length());
                javaCommandPrefix = command;
            }
            // The prefix needs trailing whitespace, or the menu entry merges with its last token.
            String fullCommand = javaCommandPrefix + menuFilename;
            log("updated executableFile: " + fullCommand);

            // Passing false leaves dots alone; the string is rebuilt only when its first token's
            // file name starts with "java".
            fullCommand = adjustJreClasspath(fullCommand, javaInstallDirectory, false);
            log("executableFile after adjusting jre: " + fullCommand);
            
            // The executable is the first token: for a string starting with "/opt/my jre/bin/java"
            // in quotes, it is the text between the quotes; unquoted, it is the text up to the
            // first space.
            if( fullCommand.startsWith("\"") ) {
                // Remove args.
                log("executable file starts with a quote");
                String unquoted = fullCommand.substring(1, fullCommand.length());
                int quoteIndex = unquoted.indexOf("\"");
                // A missing closing quote, or one right after the opening quote, keeps the whole
                // remainder after the leading quote.
                if( quoteIndex > 0 ) {
                    executableFile = unquoted.substring(0, quoteIndex).trim();
                } else {
                    executableFile = unquoted;
                }
                log("executableFile after quotes removed: " + unquoted);
            } else {
                int spaceIndex = fullCommand.indexOf(Space);
                // With no space, the result stays the menu entry as passed in, not the combined
                // command.
                if( spaceIndex > 0 ) {
                    executableFile = fullCommand.substring(0, spaceIndex);
                }
            }

        } else {
            // Remove any quotes around the executable.
            if( menuFilename.startsWith("\"") && menuFilename.endsWith("\"")
                    && menuFilename.length() > 2 ) {
                int endIndex = menuFilename.length()-1;
                log("executable file starts and ends with a quote");
                executableFile = menuFilename.substring(1, endIndex).trim();
                log("executableFile after quotes removed: " + menuFilename);
            }
        }

        log("final executableFile: " + executableFile);
        return executableFile;
    }

    /**
     * Use this method when reading the menu file - it adjusts nicely depending on whether
     * the menu file include a java command prefix (executable + params).
     */
    public static String getArguments(
            String javaInstallDirectory,
            boolean menuFilenameContainsJavaPrefix,
            String javaCommandPrefix,
            String menuFilename,
            String commandLineArguments) {
        // Delegates with useJavaConsole false, so on Windows the windowed launcher names are used.
        return getArguments(javaInstallDirectory, menuFilenameContainsJavaPrefix, false, javaCommandPrefix, menuFilename, commandLineArguments);
    }

    /**
     * Use this method when reading the menu file - it adjusts nicely depending on whether
     * the menu file include a java command prefix (executable + params).
     */
    public static String getArguments(
            String javaInstallDirectory,
            boolean menuFilenameContainsJavaPrefix,
            boolean useJavaConsole,
            String javaCommandPrefix,
            String menuFilename,
            String commandLineArguments) {
        String arguments = null;

        log("starting to get arguments");
        log("install dir: " + javaInstallDirectory);
        log("useJavaCommandPrefix: " + menuFilenameContainsJavaPrefix);
        log("useJavaConsole: " + useJavaConsole);
        log("javaCommandPrefix: " + javaCommandPrefix);
        log("executableFile: " + menuFilename);
        log("commandLineArguments: " + commandLineArguments);

        if( menuFilenameContainsJavaPrefix ) {
            // The windowed swap covers both prefix forms: "jre " becomes "jrew " and "java "
            // becomes "javaw ".
            if( !useJavaConsole && OS.isWindows() ) {
                // Java reference or quick launch when not using console.
                String command = javaCommandPrefix;
                if( command.startsWith("jre ") ) {
                    // JVM reference when not using console.
                    command = "jrew " + command.substring("jre ".length());
                } else if( command.startsWith("java ") ) {
                    // JVM reference when not using console.
                    command = "javaw " + command.substring("java ".length());
                }
                javaCommandPrefix = command;
                log("new javaCommandPrefix: " + javaCommandPrefix);
            }
            // The combined string is split below so that only the first token counts as the
            // executable.
            menuFilename = javaCommandPrefix + menuFilename;
            log("new executableFile: " + menuFilename);
        }

        // Adjust the menu filename so that we can easily extract the args.
        menuFilename = adjustJreClasspath(menuFilename, javaInstallDirectory, false);
        log("executableFile after JRE adjusted: " + menuFilename);

        String execArguments = "";

        // Everything after the first token is treated as arguments: "javaw -cp a.jar Main x" gives
        // " -cp a.jar Main x".
        if( menuFilenameContainsJavaPrefix ) {
            // Remove java command prefix for arg extraction.
            if( menuFilename.startsWith("\"") ) {
                // Remove javaCommandPrefix args.
                int quoteIndex = menuFilename.indexOf("\"", 1);
                // The search starts at index 1, so any non-negative result is a real closing quote
                // after the opening one.
                if( quoteIndex >= 0 ) {
                    execArguments = menuFilename.substring(quoteIndex + 1); // jre args + command line args
                    menuFilename = menuFilename.substring(1, quoteIndex); // jre + jre/java
                }
            } else {
                int spaceIndex = menuFilename.indexOf(" ");
                if( spaceIndex > 0 ) {
                    execArguments = menuFilename.substring(spaceIndex); // jre args + command line args
                    menuFilename = menuFilename.substring(0, spaceIndex); // jre + jre/java
                }
            }

            // No java command prefix for arg extraction?
        } else {
            // Remove any quotes around the executable.
            if( menuFilename.startsWith("\"") ) {
                // Remove command.
                int quoteIndex = menuFilename.indexOf("\"", 1);
                if( quoteIndex >= 0 ) {
                    execArguments = menuFilename.substring(quoteIndex + 1);
                    menuFilename = menuFilename.substring(1, quoteIndex);
                }
            }
        }
        log("extraArgs: " + execArguments);
        log("executableFile after extra args removed: " + menuFilename);

        // Joined with a space and trimmed, so an empty side leaves no stray spaces: " -cp a.jar
        // Main" and "x" give "-cp a.jar Main x".
        arguments = (execArguments + Space + commandLineArguments).trim();
        log("arguments: " + arguments);

        return arguments;
    }

    /**
     * Returns the classpath part that we find in the given command prefix.
     * @param command Java reference, java, or jre command prefix.
     * @return String the classpath or an empty string.
     */
    public static String getClasspath(String command) {
        // Returns an empty string when there is no switch, the switch is the last token, or
        // splitting throws.
        String classpath = "";
        try {
            String[] cmdarray = Exec.getCommandAsStringArray(command);
            if( cmdarray != null && cmdarray.length > 0 ) {
                boolean found = false;
                int index = 0;
                // The loop increment runs once more after the match, so index ends on the token
                // after the switch: for java -cp a.jar Main, the switch is at 1, index ends at 2,
                // and the result is "a.jar".
                for( index = 0; index < cmdarray.length && !found; ++index ) {
                    if( cmdarray[index].equals(getClasspathSwitch()) ) {
                        found = true;
                    }
                }
                if( found && index < cmdarray.length ) {
                    classpath = cmdarray[index];
                }
            }
        } catch( Exception e ) {
            log(e);
        }

        log("getClasspath() = " + classpath);
        return classpath;
    }

    /**
     *  Adjusts the classpath in the menu command when the command
     *  runs a java executable.
     */
    public static String adjustJreClasspath(
            String menuExecutableString,
            String javaInstallDirectory,
            boolean relativeDotToCurrentDirectory) {
        String actualExecName = "";
        String jreCommand = null;
        String command = menuExecutableString;

        log("command before adjustment: " + Exec.quoteArg(command));

        try {
            // Any exception while splitting or rebuilding is logged, and the command is returned
            // unchanged.
            String[] cmdarray = Exec.getCommandAsStringArray(command);
            if( cmdarray != null && cmdarray.length > 0 ) {
                jreCommand = cmdarray[0];

                File aFile = new File(jreCommand);
                if( aFile != null ) {
                    actualExecName = aFile.getName().toLowerCase();

                    // The lowercased file name of the first token must start with "java", so java,
                    // javaw and java.exe are rebuilt while jre or other programs pass through
                    // untouched.
                    if( actualExecName.startsWith("java") ) {
                        command = adjustJreClasspath(cmdarray, actualExecName, javaInstallDirectory,
                                relativeDotToCurrentDirectory);
                    }
                }
            }
        } catch( Exception e ) {
            log(e);
        }

        log("command after adjustment: " + Exec.quoteArg(command));
        return command;
    }

    /**
     * Adjust the JRE classpath and command.
     * java[x] [jvm options] jre/lib/classes.jar class [program options]
     * @return String properly adjusted command string.
     */
    public static String adjustJreClasspath(
            String[] cmdarray,
            String actualExecName,
            String javaInstallDirectory,
            boolean relativeDotToCurrentDirectory) {
        // Splits the tokens into everything up to and including the classpath switch, then the
        // single classpath token, then the rest; without a switch all tokens land in jvmOptions
        // and the classpath is empty.
        String classpath = "";
        String jvmOptions = "";
        String extraArgs = "";

        boolean foundClasspath = false;
        int index;

        // Because the increment runs once after the switch matches, index ends on the classpath
        // token.
        for( index = 0; index < cmdarray.length && !foundClasspath; ++index ) {
            if( cmdarray[index].equals(getClasspathSwitch()) ) {
                foundClasspath = true;
                log("index of classpath switch (" + getClasspathSwitch() + "): " + index);
            }
            String option = cmdarray[index];
            // Tokens with an inner space and no quote at either end are wrapped in quotes, so
            // joining with spaces keeps them as one token; a token quoted at only one end is left
            // alone.
            if( option.indexOf(Space) != -1 && !option.startsWith("\"") && !option.endsWith("\"")) {
                option = "\"" + option + "\"";
            }
            jvmOptions += option;
            jvmOptions += Space;
        }          

        // Example: java -Xmx64m -cp a.jar Main x gives jvmOptions "java -Xmx64m -cp", classpath
        // "a.jar" and extraArgs "Main x".
        if( index < cmdarray.length ) {
            // Find the classpath after finding the classpath switch.
            if( foundClasspath ) {
                classpath = cmdarray[index++];
                log("initial classpath: " + classpath);
            }

            // Find any remaining args.
            for( ; index < cmdarray.length; ++index ) {
                extraArgs += Space;
                extraArgs += cmdarray[index];
            }
        }

        jvmOptions = jvmOptions.trim();
        extraArgs = extraArgs.trim();

        log("initial prefix: " + jvmOptions);
        log("initial remainder: " + extraArgs);

        // Replace leading dots in the classpath with the given directory.
        if( relativeDotToCurrentDirectory ) {
            // Example: entry ./lib/a.jar with directory /app becomes /app/lib/a.jar; the result is
            // quoted again through getQuotedClasspath.
            classpath = changeDotsToCurrentDirectory(classpath, javaInstallDirectory);
        }

        // On Windows each entry is requoted; getWindowsClasspath returns an empty string for a
        // classpath with no path separator, and then the previous value is kept.
        if( OS.isWindows() ) {
            String tempClasspath = getWindowsClasspath(classpath);
            if( tempClasspath.length() > 0 ) {
                classpath = tempClasspath;
            }
        } else {
            // Elsewhere the whole classpath is passed to Exec.quoteArg as one argument.
            classpath = Exec.quoteArg(classpath);
        }

        convertOnlyFileSeparators(jvmOptions + Space + classpath + Space + extraArgs);

        // The parts are joined with single spaces, so an empty classpath or empty extraArgs leaves
        // extra spaces; backslashes before forward slashes are then dropped.
        return adjustEscapedCharacters(jvmOptions + Space + classpath + Space + extraArgs);
    }

    /**
     * Quote each entry of the JVM's classpath when using Windows.
     * Returns an empty string if the classpath has no path separator.
     */
    private static String getWindowsClasspath( String jvmClasspath ) {
        int startIndex = 0;
        // Walks the classpath from separator to separator, passes each entry through
        // getWinShortName, and rejoins the entries with the path separator.
        int endIndex = jvmClasspath.indexOf(File.pathSeparatorChar);
        String uri = "";
        String winShortName;

        while( endIndex != -1
                && startIndex >= 0 && startIndex < jvmClasspath.length()
                && endIndex < jvmClasspath.length() ) {
            winShortName = getWinShortName(jvmClasspath.substring(startIndex, endIndex));
            if( uri.length() > 0 ) {
                uri = uri + File.pathSeparator + winShortName;
            } else {
                uri = winShortName;
            }
            // Example: "a.jar;b.jar" handles a.jar in the loop and leaves startIndex at 6, so
            // b.jar is taken by the tail step below.
            startIndex = endIndex+1;
            if( startIndex < jvmClasspath.length() ) {
                endIndex = jvmClasspath.indexOf(File.pathSeparatorChar, startIndex);
            } else {
                endIndex = -1;
            }
        }
        // startIndex above zero means at least one separator was seen, so a classpath with no
        // separator skips this step and yields an empty string; a trailing separator leaves no
        // tail to add.
        if( startIndex > 0 && startIndex < jvmClasspath.length() ) {
            winShortName = getWinShortName(jvmClasspath.substring(startIndex));
            if( uri.length() > 0 ) {
                uri = uri + File.pathSeparator + winShortName;
            } else {
                uri = winShortName;
            }
        }

        return uri;
    }

    /**
     * Convert file and path separators in the command to the platform's separators.
     * A backslash before a slash or colon is removed and the next character kept.
     */
    public static String convertOnlyFileSeparators( String command ) {
        // Slashes become the file separator, colons and semicolons become the path separator, and
        // other backslashes become the file separator; on Windows, "a/b:c" becomes "a\b;c".
        StringBuffer st = new StringBuffer();
        String newCommand = command;

        log("command before convertOnlyFileSeparators: " + Exec.quoteArg(newCommand));

        for( int i = 0; i < newCommand.length(); ++i ) {
            if( newCommand.charAt(i) == '\\' ) {
                if( i+1 < newCommand.length() ) {
                    char nextChar = newCommand.charAt(i+1);

                    // The escaped character is copied literally, so a backslash before a colon
                    // keeps the colon instead of turning it into a path separator.
                    if( nextChar == '/' || nextChar == ':' ) {
                        // Remove the backslash - leave the next character.
                        st.append(newCommand.charAt(++i));
                    } else {
                        // Use the platform's file separator.
                        st.append(File.separatorChar);
                    }
                } else {
                    st.append(File.separatorChar);
                }
            } else if( newCommand.charAt(i) == '/' ) {
                // 0x2f (/).
                st.append(File.separatorChar);
            } else if( newCommand.charAt(i) == ':' ) {
                // 0x3a (:).
                st.append(File.pathSeparatorChar);
            } else if( newCommand.charAt(i) == ';' ) {
                // 0x3b (;).
                st.append(File.pathSeparatorChar);
            } else {
                st.append(newCommand.charAt(i));
            }
        }
        // Empty input gives an empty buffer, and the original string is returned.
        if( st.length() > 0 ) {
            newCommand = st.toString();
        }
        log("command after convertOnlyFileSeparators: " + Exec.quoteArg(newCommand));

        return newCommand;
    }

    /**
     * Replace backslashes that are escaping forward slashes.
     */
    public static String adjustEscapedCharacters( String command ) {
        // Only a backslash followed by a forward slash changes: "a\/b\c" becomes "a/b\c", while
        // other backslashes, including a trailing one, are kept.
        StringBuffer st = new StringBuffer();
        String newCommand = command;

        log("command before adjustEscapedCharacters: " + Exec.quoteArg(newCommand));

        for( int i = 0; i < newCommand.length(); ++i ) {
            if( newCommand.charAt(i) == '\\' ) {
                // Advancing i skips the backslash, so the slash itself is appended on the next
                // line.
                if( i+1 < newCommand.length() && newCommand.charAt(i+1) == '/' ) {
                    // Remove the backslash.
                    i++;
                }
                st.append(newCommand.charAt(i));
            } else {
                st.append(newCommand.charAt(i));
            }
        }
        if( st.length() > 0 ) {
            newCommand = st.toString();
        }
        log("command after adjustEscapedCharacters: " + Exec.quoteArg(newCommand));

        return newCommand;
    }

    /**
    * Change leading dots in classpath entries to the given current directory.
    */
    public static String changeDotsToCurrentDirectory( String classpath,
                                                       String currentDir ) {
        // Outer quotes are stripped, the classpath is split on the path separator, each entry's
        // own quotes are stripped and a leading dot is replaced, then the entries are rejoined and
        // requoted.
        String newClasspath;

        log("changeDotsToCurrentDirectory before: " + Exec.quoteArg(classpath));
        log("currentDirectory: " + currentDir);

        // A null classpath skips the rewrite and reaches getQuotedClasspath as null, which returns
        // it unchanged.
        if( classpath != null && classpath.length() >= 0 ) {
            String dotClasspath = classpath;
            newClasspath = "";

            dotClasspath = stripClasspathQuotes(dotClasspath);

            int index = dotClasspath.indexOf(File.pathSeparator);
            while( index != -1 ) {
                String oneDotClasspath = stripClasspathQuotes(dotClasspath.substring(0, index));

                // Replace a leading dot with the current directory.
                if( oneDotClasspath.startsWith(Dot) ) {
                    // Only the first dot is replaced: with currentDir /app, entry "." becomes
                    // "/app" and "./x.jar" becomes "/app/x.jar", so ".:./x.jar" turns into
                    // "/app:/app/x.jar" on Unix.
                    oneDotClasspath = currentDir + oneDotClasspath.substring(Dot.length());
                }
                if( newClasspath.length() > 0 ) {
                    newClasspath += File.pathSeparator;
                }
                newClasspath += oneDotClasspath;
                if( index+1 < dotClasspath.length() ) {
                    dotClasspath = dotClasspath.substring(index+1);
                    index = dotClasspath.indexOf(File.pathSeparator);
                } else {
                    index = -1;
                }
            }
            // Don't forget the last one (or the only one).
            String oneDotClasspath = stripClasspathQuotes(dotClasspath);
            if( oneDotClasspath.startsWith(Dot) ) {
                oneDotClasspath = currentDir + oneDotClasspath.substring(Dot.length());
            }
            if( newClasspath.length() > 0 ) {
                newClasspath += File.pathSeparator;
            }
            newClasspath += oneDotClasspath;

        } else {
            newClasspath = classpath;
        }

        newClasspath = getQuotedClasspath(newClasspath);
        log("changeDotsToCurrentDirectory after: " + Exec.quoteArg(newClasspath));

        return newClasspath;
    }

    /**
    * Add quotes around a classpath.
    */
    public static String getQuotedClasspath(String classpath ) {
        String newClasspath;
        String dotClasspath;

        // When OS.isUnix() is true, the classpath stays one string and is quoted only when it
        // contains a space and is not already quoted at both ends.
        if( classpath != null && classpath.length() >= 0 ) {
            dotClasspath = classpath;
            newClasspath = "";

            // On Unix quote the whole classpath, elsewhere quote each entry.
            if( OS.isUnix() ) {
                if( dotClasspath.startsWith(Quote) && dotClasspath.endsWith(Quote) ) {
                    newClasspath = dotClasspath;
                } else {
                    // Don't forget to add quotes if needed.
                    if( dotClasspath.indexOf(Space) >= 0 ) {
                        dotClasspath = Quote + dotClasspath + Quote;
                    }
                    newClasspath = dotClasspath;
                }

            } else {
                // On other platforms outer quotes are removed first, then each entry goes through
                // Exec.quoteArg and the entries are rejoined with the path separator.
                dotClasspath = stripClasspathQuotes(classpath);

                int index = dotClasspath.indexOf(File.pathSeparator);
                while( index != -1 ) {
                    String oneDotClasspath = Exec.quoteArg(dotClasspath.substring(0, index));
                    if( newClasspath.length() > 0 ) {
                        newClasspath += File.pathSeparator;
                    }
                    newClasspath += oneDotClasspath;
                    if( index+1 < dotClasspath.length() ) {
                        dotClasspath = dotClasspath.substring(index+1);
                        index = dotClasspath.indexOf(File.pathSeparator);
                    } else {
                        index = -1;
                    }
                }
                // Don't forget the last one (or the only one).
                String oneDotClasspath = Exec.quoteArg(dotClasspath);
                if( newClasspath.length() > 0 ) {
                    newClasspath += File.pathSeparator;
                }
                newClasspath += oneDotClasspath;
            }

        } else {
            newClasspath = classpath;
        }
        log("quoted classpath: " + newClasspath);

        return newClasspath;
    }

    /**
    * Strip quotes from around classpath.
    */
    public static String stripClasspathQuotes(String dotClasspath ) {
        // Requires a non-null string; removes the first character and everything from the last
        // quote on, so a quoted "a.jar;b.jar" becomes a.jar;b.jar.
        if( dotClasspath.startsWith(Quote) && dotClasspath.endsWith(Quote) ) {
            dotClasspath = dotClasspath.substring(Quote.length(), dotClasspath.lastIndexOf(Quote));
        }
        return dotClasspath;
    }

    /**
    * Strip surrounding quotes from the given name and quote it as needed.
    */
    private static String getWinShortName(String longName ) {
        // A quoted entry such as C:\My Lib\a.jar has its quotes removed before it goes through
        // Exec.quoteArg, so existing quotes are not doubled.
        String returnName = longName;

        // Strip surrounding quotes if present, except for empty or dotted names.
        if( returnName.length() > 0
                && !returnName.startsWith(Dot)
                && returnName.startsWith(Quote) && returnName.endsWith(Quote) ) {
            int endindex=returnName.length() - 1;
            if(endindex<returnName.length() && endindex>=0){
                    returnName = returnName.substring(1, endindex);
            }
        }

        return Exec.quoteArg(returnName);
    }
    
    /**
     * Returns null params unchanged when there is neither a name nor an icon; otherwise null
     * becomes an empty string so the options below can be appended.
     */
    public static String addMacParams(String appName, String iconFile, String jvmParams) {
        if( jvmParams != null ) {
            jvmParams = jvmParams.trim();
        }
        if( ((appName != null && appName.length() > 0)
                        || (iconFile != null && iconFile.length() > 0))
                && jvmParams == null ) {
            jvmParams = "";
        }
        if( appName != null && appName.length() > 0 ) {
            if( jvmParams.length() > 0 ) {
                jvmParams += Space;
            }
            
            boolean addedQuotes = false;
            // A name with a space wraps the whole option in quotes: name "My App" and params
            // "-Xmx64m" give -Xmx64m followed by a quoted -Xdock:name=My App.
            if( appName.indexOf(Space) != -1
                    && !appName.startsWith("\"") ) {
                jvmParams += "\"";
                addedQuotes = true;
            }
            jvmParams += "-Xdock:name=";
            jvmParams += appName;
            
            if( addedQuotes ) {
                jvmParams += "\""; // close quotes
            }

            log("added dock's name: " + jvmParams);
        }
        if( iconFile != null && iconFile.length() > 0 ) {
            // The .icns extension is added when missing, and the icon option is added only when
            // that file exists; otherwise the icon is just logged as missing.
            if( !iconFile.endsWith(".icns") ) {
                iconFile += ".icns";
            }
            File tempFile = new File(iconFile);
            if( tempFile.exists() ) {
                if( jvmParams.length() > 0 ) {
                    jvmParams += Space;
                }
    
                boolean addedQuotes = false;
                if( iconFile.indexOf(Space) >= 0
                        && !iconFile.startsWith("\"") ) {
                    jvmParams += "\"";
                    addedQuotes = true;
                }
                jvmParams += "-Xdock:icon=";
                jvmParams += iconFile;
                
                if( addedQuotes ) {
                    jvmParams += "\""; // close quotes
                }
    
                log("added dock's icon");
                
            } else {
                log("icon file doesn't exist: " + iconFile);
            }
        }
        log("mac's params: " + jvmParams);
        
        return jvmParams;
    }

    /**
     * Adds the "JRE: " prefix and opens the log first, because jreLog is null until startLogging
     * runs.
     */
    static void log( String msg ) {
        msg = "JRE: " + msg;
        startLogging();
        jreLog.write(msg);
        debug(msg);
    }

    /**
     * Exceptions are written without the prefix and are never echoed by debug.
     */
    static void log( Exception e ) {
        startLogging();
        jreLog.write(e);
    }

    static void startLogging() {
        if( jreLog == null ) {
            jreLog = new Log("jre");
        }
    }

    static void debug( String msg ) {
        if( debugging ) {
            System.out.println(msg);
        }
    }
}
