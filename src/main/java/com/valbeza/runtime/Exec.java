package com.valbeza.runtime;

import com.valbeza.io.Log;
import com.valbeza.io.RedirectStderr;
import com.valbeza.io.RedirectStdin;
import com.valbeza.io.RedirectStdout;
import com.valbeza.io.TempFiles;
import com.valbeza.util.StringArray;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.List;
import java.util.Vector;

/**
 * A class to make using Runtime.exec easier.
 * When a command is run from a directory, it is saved in a batch file
 * and run with "cmd.exe /c" on Windows, or saved in a shell script
 * and run with "sh" on Unix.
 * To launch external applications without waiting for a reply,
 * call getRuntime.exec(), then create new threads to read the output
 * streams, and the error streams.
 *
 */
public class Exec {

    private static final boolean debugging = false;

    public static final String CommandLauncher = "cmd.exe";
    public static final String WindowsCommandFilename = "_tempcmd.bat";
    public static final String UnixCommandFilename = ".tmpjcmd";

    /**
     * Marker echoed as the last line of a launched Windows batch file; reading the launch output
     * stops when this line is seen, so it must not appear in normal program output.
     */
    private static final String EndOfStreamToken = "qzEOSqz";

    private static final String ErrorExecutingMsg     = "Error executing ";
    private static final String ColonSpaceString      = ": ";
    private static final String ChmodCommand = "chmod 0744";

    private static final char DoubleQuote      = '"';

    private static final char SingleQuote      = '\'';

    private static Log execLog = null;

    /**
     * When true, getWindowsCommand appends an echo of EndOfStreamToken to the batch file, and
     * launchCommand(String) follows the output instead of waiting. launchCommand(String, String)
     * sets it only for the duration of one launch.
     */
    private static boolean launchBatchCommand = false;

    /**
     * Execute a command, redirect its streams, and wait for it to finish.
     *
     * @param command    The command to execute.
     * @return           An int; the status of the command.
     */
    public static int execCommand(String command) throws Exception {
        log("execCommand: " + command);
        return execCommand(getCommandAsStringArray(command));
    }

    /**
     * Execute a command array.
     *
     * @param command    The command to execute.
     * @return           An int; the status of the command.
     */
    public static int execCommand(String[] command) throws Exception {

        int length = command.length;
        for (int i = 0; i < length; i++) {
            log("command[" + i + "]: " + command[i]);
        }

	    // Execute the command and save the results as a process:
	    Process process = Runtime.getRuntime().exec(command);

        // The three redirect threads service the child's streams while waitFor blocks, so the
        // child is not left stalled on a full pipe.
        RedirectStderr stderr = new RedirectStderr(process.getErrorStream());
        RedirectStdout stdout = new RedirectStdout(process.getInputStream());
        RedirectStdin stdin = new RedirectStdin(process.getOutputStream());

        stderr.start();
        stdout.start();
        stdin.start();

        // Returns the child's exit status, not a success flag; the redirect threads may still be
        // running when it returns.
        return process.waitFor();
    }

    /**
     * Create a temporary batch or shell file containing a command,
     * and execute it.
     * The current directory is set to the given directory.
     *
     * @param command    The command to execute.
     * @param directory The directory to run it from.
     */
    public static void runCommand(String command, String directory) throws Exception {
        runCommand(command, new File(directory));
    }

    /**
     * Create a temporary batch or shell file containing a command,
     * and execute it.
     * The current directory is set to the given directory.
     *
     * @param command    The command to execute.
     * @param directory The directory to run it from.
     */
    public static void runCommand(String command, File directory) throws Exception {

        log("runCommand: " + command);
        log("      from: " + directory.getPath());

        // Run differently on different OSes
        String batchCommand = command;
        if (OS.isWindows()) {
            batchCommand = getWindowsCommand(command, directory.getPath());
        } else if (OS.isUnix()) {
            batchCommand = getUnixCommand(command, directory.getPath());
        }
        log("batchCommand: " + batchCommand);

        runCommand(batchCommand);
        // Deletes the command file by its fixed name, so the file is removed even when the path
        // returned by the builder was the bare command.
        removeCommandFile();
    }

    /**
     * Execute a command.
     *
     * @param command    The command to execute.
     */
    public static void runCommand(String command) throws Exception {
        String commandArray[] = getCommandAsStringArray(command);
        if (commandArray != null && commandArray.length > 0) {
            runCommand(commandArray);
        }
    }

    /**
     * Execute a command.
     *
     * @param command    The command to execute.
     */
    public static void runCommand(String[] command) throws Exception {
        Process process = runExec(command);
        // The child's output is passed on while it runs, so it never stalls on a full pipe.
        new RedirectStderr(process.getErrorStream()).start();
        new RedirectStdout(process.getInputStream()).start();
        log("about to waitFor process");
        process.waitFor();
        log("finished waiting for process");
        log("Custom command process result: " + process.exitValue());
    }

    /**
     * Execute a command and return the results.
     *
     * @param command    The command to execute.
     * @return The output from the program being run.
     */
    public static String getCommandOutput(String command) throws Exception {
        String commandArray[] = getCommandAsStringArray(command);
        String results = null;
        if (commandArray != null && commandArray.length > 0) {
            results = getCommandOutput(commandArray);
        }
        return results;
    }

    /**
     * Execute a command and return the results.
     *
     * @param command    The command to execute.
     * @return The output from the program being run.
     */
    public static String getCommandOutput(String[] command) throws Exception {
        // The output is read before the process is waited for, and its error output is passed on,
        // so it never stalls on a full pipe. The result is collected in reads of up to 50000
        // chars, and reading stops once at least 50000 have been gathered; closing the stream
        // then ends any further output.
        Process process = runExec(command);
        new RedirectStderr(process.getErrorStream()).start();
        char buff[] = new char[50000];
        StringBuffer bytes = new StringBuffer(50000);
        InputStreamReader stdStream = new InputStreamReader(process.getInputStream());
        int n = stdStream.read(buff);
        int i = 0;
        while (n >= 0 && i < 50000) {
            bytes.append(buff, 0, n);
            i += n;
            n = stdStream.read(buff);
        }
        stdStream.close();
        log("about to waitFor process");
        process.waitFor();
        log("finished waiting for process");
        log("Custom command process result: " + process.exitValue());
        log("results: " + bytes.toString());
        return bytes.toString();
    }

    /**
     * Launch an application from a directory.
     * The command is saved in a batch file on Windows
     * or a shell script on Unix.
     *
     * @param command    The command to execute.
     * @param directoryString The directory to run it from
     */
    public static void launchCommand(String command, String directoryString) throws Exception {

        String batchCommand = command;
        File directory = new File(directoryString);

        log("launchCommand: " + command);
        log("         from: " + directory.getPath());

        // Run differently on different OSes
        launchBatchCommand = true;
        if (OS.isWindows()) {
            batchCommand = getWindowsCommand(command, directory.getPath());
        } else if (OS.isUnix()) {
            batchCommand = getUnixCommand(command, directory.getPath());
        }
        // The flag must be set before the batch file is built, because getWindowsCommand checks it
        // to decide whether to append the end-of-stream echo.
        launchCommand(batchCommand);
        launchBatchCommand = false;
        removeCommandFile();
    }


    /**
     * Launch an application.
     * A batch command on Windows is followed until it writes the
     * end of stream token; otherwise, wait for the process to finish.
     *
     * @param command    The command to execute.
     */
    public static void launchCommand(String command) throws Exception {

        // Convert it to an array
        String commandArray[] = getCommandAsStringArray(command);

        // Launch the command
        if (commandArray != null && commandArray.length > 0) {

            // Launch the process
            Process process = runExec(commandArray);

            // The output-following path applies only to a batch command built by
            // launchCommand(String, String) on Windows. Every other command waits for the process
            // to exit.
            if ( launchBatchCommand && OS.isWindows() ) {
                log("finished getRuntime. exec; waiting for process output");

                /*
                 * Wait until the process writes to one of its streams.
                 * Errors can go to error stream,
                 * and output is sent via a bat file to the
                 * same output stream.
                 */
                while (process.getErrorStream().available() <= 0 && process.getInputStream().available() <= 0) {
                    Thread.sleep(1000); // wait a sec
                    Thread.yield();
                }

                // Gives the process another second to write more before its output is read, so the
                // first read sees more than the first few bytes.
                Thread.sleep(1000); // wait a sec
                Thread.yield();

                // now, call log on the result stream
                log("about to get process output");
                logProcessOutput(process, commandArray[0]);
            } else {
                // Wait for the process
                log("about to waitFor process");
                process.waitFor();
                log("Custom command process result: " + process.exitValue());
            }
        }
    }


    /**
     * Launch an application, but don't wait for it to finish.
     *
     * @param command    The command to execute.
     */
    public static void startAppWithoutWaiting(String command) throws Exception {

        // Convert it to an array
        String commandArray[] = getCommandAsStringArray(command);

        // Launch the command
        if (commandArray != null && commandArray.length > 0) {

            log("starting app without waiting");
            Process process;
            for (int i = 0; i < commandArray.length; i++) {
                log("arg: " + commandArray[i]);
            }
            // Launch the process and return without waiting
	        process = Runtime.getRuntime().exec(commandArray);

            RedirectStderr stderr = new RedirectStderr(process.getErrorStream());
            RedirectStdout stdout = new RedirectStdout(process.getInputStream());
            RedirectStdin stdin = new RedirectStdin(process.getOutputStream());

            stderr.start();
            stdout.start();
            stdin.start();
        } else {
            log("unable to start command without waiting because command is empty");
        }
    }


    /**
     * Break a command up into an array of strings, creating a special array
     * for passing to exec or getRuntime.exec.
     *
     * @param command    A String: the command to execute by starting a process.
     * @return           A String array to pass to getRuntime.exec.
     */
    public static String[] getCommandAsStringArray(String command) throws Exception {
        log("getting command line args from: " + command);
        // 1. Parse the command string and save the arguments in a list.
        List cmdList = getCommandArgs(command);
        // 2. Save the list in a string array.
        String cmdArray[] = getCommandAsStringArray(cmdList);
        return cmdArray;
    }

    /**
     * Break a command up into an array of strings, creating a special array
     * for passing to exec or getRuntime.exec.
     *
     * @param command     A list of the arguments in the command to execute.
     * @return            A String array to pass to getRuntime.exec.
     */
    public static String[] getCommandAsStringArray(List command) throws Exception {
        log("getting command line args from: " + command);
        // Save the list in a string array.
        StringArray commandArray = new StringArray();
        commandArray.setList(command);
        String cmdArray[] = commandArray.getStrings();

        if (cmdArray.length > 0) {
            // Get the program name without surrounding double quotes.
            String program = cmdArray[0];
            // Strips the quotes only when at least one character lies between them. A bare "" is
            // left as it is.
            if (program.length() >= 3 && program.startsWith(DoubleQuote + "") &&
                        program.endsWith(DoubleQuote + "")) {
                program = program.substring(1);
                program = program.substring(0, program.length() - 1);
            }
            log("program: " + program);
            // On Unix the program name is resolved to a path. The quotes were already removed
            // above, so a quoted name is replaced by its unquoted resolved form.
            if (OS.isUnix()) {
                cmdArray[0] = getUnixCommandArray(program);
                log("cmdArray[0]: " + cmdArray[0]);
            }
        }
        return cmdArray;
    }

    /**
     * Split a command into the program and its arguments, honoring quotes.
     * @param command     A String: the command to execute.
     * @return            A Vector; the arguments in the command.
     */
    public static List getCommandArgs(String command) throws Exception {
        List cmdArray = new Vector();
        int start = 0;

        // Read each argument, checking for quotes.
        while (start < command.length()) {
            // Reset flags and argument
            StringBuffer buf = new StringBuffer();
            // Holds the quote character of a quote inside an argument; it is only meaningful while
            // inQuote is true.
            char endQuote = ' ';
            char argEndQuote = ' ';
            boolean inQuote = false;
            boolean notFinished = true;
            boolean inArgQuote = false;
            // Where this argument began. A quote found exactly here surrounds the whole argument
            // rather than appearing inside it.
            int tokenStart = start;

            // Read the argument
            while (start < command.length() && notFinished) {
                char current = command.charAt(start);

                if (inQuote) {
                    // Look for the end quote; quotes inside an argument are kept
                    if (current == endQuote) {
                        // Found it.
                        inQuote = false;
                        endQuote = ' ';
                        log("found end of inside quote");
                    }
                    buf.append(current);
                }
                else if (inArgQuote) {
                    // The closing quote must be followed by white space or the end of the command
                    if (current == argEndQuote &&
                            ((start + 1 < command.length() && isWhiteSpace(command.charAt(start + 1))) ||
                             start + 1 == command.length())) {
                        // Found it.
                        inArgQuote = false;
                        argEndQuote = ' ';
                        log("found end of arg quote");
                    }
                    else {
                        buf.append(current);
                    }
                }
                else if (isWhiteSpace(current)) {
                    // Found white space outside of a quote
                    notFinished = false;
                }
                else if (current != DoubleQuote && current != SingleQuote) {
                    buf.append(current);
                }
                else {
                    // A quote at the start of an argument surrounds the argument;
                    // otherwise it starts a quote inside the argument
                    if (tokenStart == start) {
                        inArgQuote = true;
                        argEndQuote = current;
                        log("found start of arg quote");
                    }
                    else {
                        inQuote = true;
                        endQuote = current;
                        log("found start of inside quote");
                    }
                    // Only store inside quotes
                    if (inQuote) {
                        buf.append(current);
                        log("saving inside quote");
                    } else {
                        log("not saving arg quote");
                    }
                }
                start++;
            } // while not finished

            // The trim removes whitespace that was kept inside quotes at the ends of the argument.
            String cmd = buf.toString().trim();

            // Add the argument to the list if:
            // 1. its surrounding quote was never closed (even if the length was zero)
            // 2. the length is greater than zero
            if (inArgQuote || cmd.length() > 0) {
                cmdArray.add(cmd);
                log("cmdArray["+start+"]: " + cmd);
            }
        }

        return cmdArray;
    }

    /**
     * Perform additional processing on the command if we're
     * running on Unix or Mac OS X.
     * <p>
     * If the program name has no File separator and the program is in
     * the current directory, "./" is added to it. Otherwise the program
     * is looked up in /bin, /usr/bin, /sbin and /usr/sbin, and its full
     * path is used if found.
     * </p>
     */
    private static String getUnixCommandArray(String program) {

        String command = program;

        boolean programExists = false;
        if (command.indexOf(File.separator) < 0) {
            // Look for the program in the current directory
            File cmdFile = new File(command);
            if (cmdFile.exists()) {
                // The prefix makes the shell run the file in the current directory instead of
                // searching PATH.
                command = "." + File.separator + command;
            }
            else {
                // Look for the program in /bin/
                String directory = File.separator + "bin";
                File dir = new File(directory, command);
                cmdFile = dir;
                if (cmdFile.exists()) {
                    programExists = true;
                }
                else {
                    // Look for the program in /usr/bin/
                    directory = File.separator + "usr" + File.separator + "bin";
                    dir = new File(directory, command);
                    cmdFile = dir;
                    if (cmdFile.exists()) {
                        programExists = true;
                    }
                    else {
                        // Look for the program in /sbin/
                        directory = File.separator + "sbin";
                        dir = new File(directory, command);
                        cmdFile = dir;
                        if (cmdFile.exists()) {
                            programExists = true;
                        }
                        else {
                            // Look for the program in /usr/sbin/
                            directory = File.separator + "usr" + File.separator + "sbin";
                            dir = new File(directory, command);
                            cmdFile = dir;
                            if (cmdFile.exists()) {
                                programExists = true;
                            }
                        }
                    }
                }
                // If the program was found, update command with its full path
                if (programExists) {
                    command = cmdFile.getPath();
                }
            }
        }
        return command;
    }

    private static Process runExec(String[] command) throws Exception {
        String[] cmd = command;
        for (int i = 0; i < cmd.length; i++) {
            log("Command arg ["+i+"]: " + cmd[i]);
        }
        log("about to getRuntime.exec ");
        Process process = Runtime.getRuntime().exec(cmd);
        log("returned from getRuntime.exec ");
        return process;
    }

    /**
     * Save a command in a batch file.
     * If a directory is given, the batch file changes to it first.
     *
     * @param command    A String: the command to execute by starting cmd.exe.
     * @param directoryString  A String: the directory to run the command from.
     * @return           A String containing the command to run. This may be
     *                     the name of the batch file that saves the
     *                     real command, or it may just be the real command.
     *                     The real command line is run from the batch file.
     */
    public static String getWindowsCommand(String command, String directoryString) {
        String commandToRun = command;
        String directory = directoryString;
        File tempFile = null;

        //
        // Create a batch file for running this command
        //
        tempFile = new File(TempFiles.getDefaultDirectory(),
                            getCommandFilename());
        try {
            log("begin batch file");
            FileWriter fileWriter = new FileWriter(tempFile.getPath());
            PrintWriter writer = new PrintWriter(fileWriter);
            writer.println("@echo off");

            if (directory != null && directory.length() > 0) {
                // If it's on another drive, change drives
                String colonSlash = ":" + File.separator;
                if (directory.indexOf(colonSlash) > 0) {
                    int index = directory.indexOf(colonSlash) + colonSlash.length();
                    String driveLetter = directory.substring(0, index);
                    writer.println(quoteArg(driveLetter));
                    // Get the rest of the directory name, from its root separator
                    directory = directory.substring(index - File.separator.length());
                }
                writer.println("cd " + Exec.quoteArg(directory));
                log("cd " + Exec.quoteArg(directory));
            }
            // Run .bat and .cmd files with "call"
            int bat = command.indexOf(".bat");
            if (bat < 0) {
                bat = command.indexOf(".cmd");
            }
            if (bat > 0) {
                commandToRun = "call " + commandToRun;
            }
            writer.println(commandToRun);
            log(commandToRun);

            if ( launchBatchCommand ) {
                writer.println("echo " + EndOfStreamToken);
                log("echo " + EndOfStreamToken);
            }
            writer.flush();
            fileWriter.flush();
            writer.close();
            fileWriter.close();
            log("end batch file");

            TempFiles.add(tempFile.getPath());

            // This is reached only if the file was written. If writing fails, the original command
            // is returned and run directly.
            commandToRun = CommandLauncher + " /c " + quoteArg(tempFile.getPath());
        }
        catch (Exception e) {
            log(e);
            tempFile.delete();
        }
        return commandToRun;
    }

    /**
     * Save a command in a shell script.
     * If a directory is given, the script changes to it first.
     *
     * @param command      A String: the command to execute.
     * @param directory    A String: the directory to run the command from.
     * @return           A String containing the command to run. This may be
     *                     the name of the batch file that saves the
     *                     real command, or it may just be the real command.
     *                     The real command line is run from the batch file.
     */
    private static String getUnixCommand(String command, String directory) {
        String commandToRun = command;
        String programName = getProgramName(commandToRun);
        File program = new File(directory, programName);

        // A program found in the target directory is run as ./name, because the script cd's there
        // first and sh does not search the current directory by default.
        if (programName.length() > 0 && program.exists()) {
            commandToRun = "./" + commandToRun;
        }

        // Save the command in a shell script, and return a command to run it
        File tempFile;
        tempFile = new File(TempFiles.getDefaultDirectory(),
                            getCommandFilename());
        try {
            log("begin shell script");
            FileOutputStream fileStream = new FileOutputStream(tempFile);
            PrintWriter writer = new PrintWriter(fileStream);

            if (directory != null && directory.length() > 0) {
                writer.println("cd " + quoteArg(directory));
                log("cd " + directory);
            }
            writer.println(commandToRun);
            log(commandToRun);
            writer.flush();
            fileStream.flush();
            writer.close();
            fileStream.close();
            log("end shell script");

            TempFiles.add(tempFile.getPath());

            // The flag is cleared while chmod runs, so the chmod commands wait for their process
            // to exit instead of following output. It is then restored for the caller's launch.
            boolean wasLaunchingPreviouslySet = launchBatchCommand;
            launchBatchCommand = false;

            // Make sure it's executable
            runCommand(ChmodCommand + " " + quoteArg(tempFile.getPath()));
            log(ChmodCommand + " " + tempFile.getPath());
            // Make the program executable too
            if (program.exists()) {
                runCommand(ChmodCommand + " " + quoteArg(program.getPath()));
                log(ChmodCommand + " " + program.getPath());
            }

            launchBatchCommand = wasLaunchingPreviouslySet;

            // Wait a second before running the script
            Thread.sleep(1000);
            Thread.yield();

            commandToRun = "sh " + quoteArg(tempFile.getPath());
        }
        catch (Exception e) {
            log(e);
            tempFile.delete();
            // If the script could not be made, the program is still made executable, so the bare
            // command returned below can still be run.
            if (programName.length() > 0 && program.exists()) {
                try {
                    // Set it as executable
                    runCommand(ChmodCommand + " " + quoteArg(program.getPath()));
                    log(ChmodCommand + " " + program.getPath());
                }
                catch (Exception ex) {
                    log(ex);
                }
            }
        }
        return commandToRun;
    }

    private static String getProgramName(String command) {
        String programName = "";

        int index = 0;
        if (index < command.length()) {
            StringBuffer nameBuffer = new StringBuffer();
            char firstChar = command.charAt(index);
            if (firstChar == DoubleQuote || firstChar == SingleQuote) {
                // Skip until we find the second quote
                index++; // skip the first quote
                 while (index < command.length() && command.charAt(index) != firstChar) {
                     nameBuffer.append(command.charAt(index));
                     index++;
                 }
                 index++; // skip end quote
            }
            else {
                while (index < command.length() &&
                    command.charAt(index) != ' ' && command.charAt(index) != '\t') {
                    nameBuffer.append(command.charAt(index));
                    index++;
                }
                // The index is advanced but never used after this point.
                index++; // skip the space
            }
            // Save the program name
            if (nameBuffer != null && nameBuffer.toString().length() > 0) {
                programName = nameBuffer.toString();
            }
        }

        return programName;
    }

    /**
     * Remove the temporary command file, if it exists.
     *
     * @return True unless an error occurred while removing the file
     */
    private static boolean removeCommandFile() {
        boolean deleted;
        File commandFile;

        try {
            commandFile = new File(TempFiles.getDefaultDirectory(),
                                                getCommandFilename());
            commandFile.delete();
            deleted = true;
        }
        catch (Exception e) {
            deleted = false;
        }
        return deleted;
    }

    /**
     * Return the name of the file that containing the command to run.
     * On Windows, the returned filename is a batch file.
     * On Unix-based OSes, the returned filename is a shell script.
     */
    private static String getCommandFilename() {
        String commandFilename;
        if (OS.isWindows()) {
            commandFilename = WindowsCommandFilename;
        }
        else {
            commandFilename = UnixCommandFilename;
        }
        return commandFilename;
    }

    /**
     * Log the text sent to the error and standard output streams.
     */
    private static void logProcessOutput(Process process, String commandName)
                        throws Exception {

        int bufferSize = 50000;
        byte buffer[] = new byte[bufferSize];
        int n = 0;
        boolean needDisplayedErrors = false;
        boolean found = false;

        log("entered logProcessOutput");

        // First, output any errors
        while (process.getErrorStream().available() > 0 && !found) {
            log(ErrorExecutingMsg + commandName + ColonSpaceString);
            needDisplayedErrors = true;

            // Read the stream into a byte array, and convert it to a string.
            // Use a byte array stream to make multi-byte char sets work.
            n = process.getErrorStream().read(buffer);
            // The read result n is passed straight in as the length, so it assumes the read
            // returned data.
            ByteArrayInputStream byteStream = new ByteArrayInputStream(buffer, 0, n);

            found = logStream(byteStream);

            try { byteStream.close(); } catch (Exception e) {} // ignore
        }

        // Then, output the regular program output if there were no errors,
        // or if there's output left and the end of stream wasn't found
        if ((process.getInputStream().available() > 0 && !found) || !needDisplayedErrors) {
            log("Output from " + commandName + ColonSpaceString);

            InputStreamReader reader = null;
            BufferedReader bufferedReader = null;
            try {
                boolean finished = false;
                reader = new InputStreamReader(process.getInputStream());
                bufferedReader = new BufferedReader(reader);
                while (!finished) {
                   String line = bufferedReader.readLine();
                   if (line == null) {
                       finished = true;
                   }
                   else if (line.endsWith(EndOfStreamToken)) {
                       finished = true;
                   }
                   else {
                       log(line);
                   }
                   Thread.yield();
                }

                bufferedReader.close();
                reader.close();
            }
            catch (Exception e) {
                log(e);
            }
        }

        log("exiting logProcessOutput");

    }

    /**
     * Write a message to the exec log.
     *
     * @param message The message to write
     */
    private static void log(String message) {
        startLogging();
        execLog.write(message);
    }

    /**
     * Write an exception to the exec log.
     */
    private static void log(Exception ex) {
        startLogging();
        execLog.write(ex);
    }

    /**
     * Log the stream, line by line.
     *
     * @return true if the end of stream token was found
     */
    private static boolean logStream(InputStream byteStream) {
        boolean found = false;

        try {
            InputStreamReader reader = new InputStreamReader(byteStream);
            BufferedReader bufferedReader = new BufferedReader(reader);
            String line = bufferedReader.readLine();
            while (line != null) {
                log(line);
                // Here only a line exactly equal to the token counts, and it is logged before the
                // match is checked.
                if (EndOfStreamToken.equals(line)) {
                    found = true; log("end of stream found");
                }
                line = bufferedReader.readLine();
                Thread.yield();
            }

            bufferedReader.close();
            reader.close();
        }
        catch (Exception e) {
            log(e);
        }

        return found;
    }

    /**
     * Open the exec log if it isn't open yet.
     */
    private static void startLogging() {
        // The log is opened lazily on first use, so every log call goes through here first.
        if (execLog == null) {
            execLog = new Log("exec");
        }
    }

    /**
     * Run a test program:
     * java com.valbeza.runtime.Exec
     */
    public static void main(String[] args) {
        try {
            Exec.execCommand("ls -l /usr/src");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


//
// Command line argument parsing
//

    /**
     * If the argument doesn't have quotes around it,
     * and hasWhiteSpace(argument) returns true, return it with
     * double quotes around it.
     *
     * @param text A string to be used in a command
     * @return a possibly quoted string
     */
    public static String quoteArg(String text) {
        // Example: a b becomes "a b", and "a b becomes "a b". Text already wrapped in matching
        // quotes, or without whitespace, is returned unchanged.
        String quotedText = text;

        if ((text.startsWith(DoubleQuote + "") && text.endsWith(DoubleQuote + "")) ||
                (text.startsWith(SingleQuote + "") && text.endsWith(SingleQuote + ""))) {
            // Text contains quotes already.
            // No changes.
        }
        else if (Exec.hasWhiteSpace(text)) {
            if (!text.startsWith(DoubleQuote + "")) {
                quotedText = DoubleQuote + quotedText;
            }
            if (!text.endsWith(DoubleQuote + "")) {
                quotedText = quotedText + DoubleQuote;
            }
        }

        return quotedText;
    }


    /**
     * Remove double or single quotes around text.
     *
     * @param text A string possibly quoted for use in a command
     * @return a unquoted string
     */
    public static String unquoteArg(String text) {
        String unquotedText = text;

        if ((text.startsWith(DoubleQuote + "") && text.endsWith(DoubleQuote + "")) ||
                (text.startsWith(SingleQuote + "") && text.endsWith(SingleQuote + ""))) {
            // Removes one character from each end only when both ends carry the same kind of
            // quote.
            unquotedText = text.substring(1, text.length() - 1);
        }

        return unquotedText;
    }

    /**
     * Does the string contain a space, tab, carriage-return, or linefeed?
     * @param text A string that might contain white space.
     * @return true if the string contains white space; false if not
     */
    public static boolean hasWhiteSpace(String text) {
        // Uses the same four characters as isWhiteSpace, so quoteArg quotes exactly the text that
        // getCommandArgs would split.
        return text.indexOf(' ') >= 0 || text.indexOf('\t') >= 0 ||
                text.indexOf('\r') >= 0 || text.indexOf('\n') >= 0;
    }

    /**
     * Is the character a space, tab, carriage-return, or linefeed?
     * @param ch A character that might be white space.
     * @return true if the character is white space; false if not
     */
    public static boolean isWhiteSpace(char ch) {
        return ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n';
    }



}
