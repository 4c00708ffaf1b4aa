/*
 * Writes timestamped debug lines to a file named after each log, appending to it, and only when
 * that file already exists at construction or logging is switched on later. Constructors resolve
 * the file path from a shared static directory and suffix, then enable the log if the file exists;
 * the file itself is opened lazily by the first message. Each message may also be shown on a
 * status display and forwarded to a second Log. Stack traces are split into lines and logged as
 * one message per line. The static directory and suffix affect only logs built after they change,
 * while the flush setting applies to every write.
 */
package com.valbeza.io;

import com.valbeza.ui.TextDisplayable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Log for streaming data to disk to debug apps.
 *
 * Logging is turned on when the log file already exists.
 */
public class Log {

    final private static boolean debugging = false;
    private static final String ExceptionMessage = "Exception: ";
    private static final String StdLogSuffix = ".log";
    /**
     * When true, every message closes and reopens the file through forceWrite.
     */
    private static boolean alwaysFlush = false; // performance vs safety
    private static boolean useTempDir = false;

    private static File loggingDir = null;
    private static String logSuffix = StdLogSuffix;

    // where and preferences
    private RandomAccessFile out;
    private String logFilename;
    /**
     * True only while the file is open in out.
     */
    private boolean logging;
    /**
     * Messages are accepted only while enabled; an enabled log whose logging is false opens its
     * file on the next message.
     */
    private boolean enabled;
    private TextDisplayable statusDisplay;
    private Log alsoLogTo = null;

    /** Create a log of name in dirName */
    public Log(String dirName, String name) {
        File dir = new File(dirName);
        initLog(dir, name);
    }
    public Log(File dir, String name) {
        initLog(dir, name);
    }

    /** The name is the filename, not a full path. */
    public Log(String name) {
        // The shared directory is resolved from getDir() only while it is still unset; later logs
        // reuse it until setLogDir changes it.
        if (loggingDir == null)
            loggingDir = getDir();
        initLog(name);
    }

    public static void setLogDir(String logDir) {
        // Null or empty falls back to the working directory, or "." when user.dir is unset.
        if (logDir == null || logDir.length() <= 0)
            logDir = System.getProperty("user.dir", ".");
        loggingDir = new File(logDir);
    }

    public static void setLogDir(File dir) {
        if (dir == null)
            dir = new File(System.getProperty("user.dir", "."));
        setLogDir(dir.getPath());
    }

    public static String getLogDir() {
        String dir = null;
        if (loggingDir != null)
            dir = loggingDir.getPath();
        return dir;
    }

    public static void setAlwaysFlush(boolean flush) {
        alwaysFlush = flush;
    }
    public static boolean getAlwaysFlush() {
        return alwaysFlush;
    }

    public static void setUseTempDirectory(boolean useTempDir) {
        Log.useTempDir = useTempDir;
    }
    public static boolean getUseTempDirectory() {
        return Log.useTempDir;
    }

    public void end() {
        stopLogging();
    }
    public synchronized void write(String data) {
        writeMessage(data);
    }
    public synchronized void write(Exception data) {
        logThrowable(data);
    }
    public synchronized void write(Throwable data) {
        logThrowable(data);
    }
    /**
     * The message and the trace lines become separate entries; the monitor is reentrant, so the
     * nested write calls made by logStackTrace do not block.
     */
    public synchronized void write(Throwable data, String message) {
        write(message);
        logThrowable(data);
    }
    /**
     * Reports whether the file is open, which is false for an enabled log still waiting for its
     * first message.
     */
    public boolean getLogging() {
        return logging;
    }
    public void setLogging(boolean t) {
        // Turning on only enables the log; the file is opened by the next message.
        if (t == true) {
            enabled = true;
        } else {
            disableLogging();
        }
    }
    public TextDisplayable getStatusDisplay() {
        return statusDisplay;
    }
    public void setStatusDisplay(TextDisplayable td) {
        statusDisplay = td;
    }

    // Another log that also receives each message
    public Log getAlsoLogTo() {
        return alsoLogTo;
    }
    public void setAlsoLogTo(Log log) {
        alsoLogTo = log;
    }

    public void startLogging() {
        enableLogging();
    }
    public void stopLogging() {
        disableLogging();
    }

    // flush the log buffer to ensure all messages were written
    public void flush() {
        forceWrite();
    }

    // does the log file exist
    public boolean logFileExists() {
        return new File(logFilename).exists();
    }

    // Log.length is 1 before any messages are written
    public boolean logFileHasContent() {

        boolean hasContent = false;

        if (logFileExists())
            hasContent = (new File(logFilename).length() > 1);

        return hasContent;
    }

    // delete the log file and restart the logging
    public void reset() {
        debug("resetting: " + logFilename);

        // A missing file, or one holding at most one byte, is left alone, so resetting a fresh log
        // does nothing.
        if (logFileHasContent()) {
            // enabled also covers a log whose file is opened on its first message
            boolean wasLogging = enabled;
            debug("originally logging: " + wasLogging);
            TextDisplayable statusDisplay = this.statusDisplay;
            // Clearing the display keeps the "Ended logging" line written by disableLogging off
            // the status display.
            this.statusDisplay = null;

            disableLogging();
            File log = new File(logFilename);
            log.delete();

            // Re-enabling creates and opens a new file at once and writes a line separator into
            // it.
            if (wasLogging)
                enableLogging();
            debug("logging: " + logging);
            this.statusDisplay = statusDisplay;
        }
        debug("finished resetting log");
    }

    /**
     * logSuffix is static, so the new suffix applies to every Log whose name is resolved after
     * this call, not to this log's existing file.
     */
    public void setLogExt(String suffix) {
        logSuffix = suffix;
    }

    public String getLogExt() {
        return logSuffix;
    }

    private void writeMessage(String message) {

        if (enabled) {
            // The file is opened here, on the first message after enabling; if opening fails, the
            // message still goes to alsoLogTo and the status display.
            if (!logging)
                enableLogging();

            // write to the file and/or the other log
            if (logging || alsoLogTo != null)
                writeData(message);

            if (alwaysFlush)
                forceWrite();

            if (statusDisplay != null)
                statusDisplay.displayText(message);
            }
        }

    private void writeData(String message) {
        // Timestamps are formatted in GMT with milliseconds, and each line also names the calling
        // thread.
        TimeZone timeZone = TimeZone.getTimeZone("GMT");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        sdf.setTimeZone(timeZone);

        Date timenow = new Date();

        StringBuffer data = new StringBuffer(sdf.format(timenow));
        data.append(": ");
        data.append("[" + Thread.currentThread().toString() + "] ");
        data.append(message);
        data.append(System.getProperty("line.separator"));

        if (logging)
            output(data.toString());

        // The other log receives the bare message and adds its own timestamp; it writes only if
        // that log is itself enabled.
        if (alsoLogTo != null)
            alsoLogTo.write(message);
    }

    // Close the output and reopen
    private void forceWrite() {
        // Closing the RandomAccessFile and reopening it at its end acts as the flush; nothing
        // happens unless the file is open.
        if (enabled && logging) {
            try {
                out.close();
                openLog();
            } catch (Exception e) {
                System.err.println(ExceptionMessage + e);
                e.printStackTrace();
            }
        }
    }

    private File getDir() {

        File dir = null;

        // The temp directory is used only when requested and non-empty; otherwise the working
        // directory is used.
        if (Log.useTempDir) {
            dir = TempFiles.getDefaultDirectory();
            debug("using temp dir " + dir);
        }

        if (dir == null || dir.getPath().length() <= 0) {
            dir = new File(System.getProperty("user.dir", "."));
            debug("using user.dir " + dir);
        }

        return dir;
    }

    // name is the short name of the file, not the full path
    private void initLog(File dir, String filename) {
        File oldLoggingDir = null;
        boolean overrode = false;
        // The static directory is changed for the duration of initLog(String) and then put back,
        // so logs built at the same time take turns.
        synchronized (Log.class) {
            // An empty dir sets the shared directory permanently to the default instead of
            // overriding it for this call only.
            if (dir != null && dir.getPath().length() > 0) {
                oldLoggingDir = Log.loggingDir;
                Log.loggingDir = dir;
                overrode = true;
            } else {
                Log.loggingDir = getDir();
            }

            // init w/dir set
            initLog(filename);

            // set back to prev default
            if (overrode)
                Log.loggingDir = oldLoggingDir;
        }
    }

    private void initLog(String name) {
        StringBuffer logname = new StringBuffer(name);
        // The suffix is added only when missing, so "jarmanifest" and "jarmanifest.log" name the
        // same file.
        if (!name.endsWith(logSuffix))
            logname.append(logSuffix);

        // save the full filename of the log
        File log = new File(loggingDir, logname.toString());
        try {
            logFilename = log.getAbsolutePath();
            debug("initing absolute path for log " + logFilename);
        } catch(Exception e) {
            logFilename = log.getPath();
            debug("initing log " + logFilename);
        }
        // An existing file enables the log; otherwise disableLogging leaves it off, and since
        // nothing is open yet it writes nothing.
        boolean wasLogging = logFileExists();
        debug("log exists " + String.valueOf(wasLogging));
        setLogging(wasLogging);
    }

    private void enableLogging() {

        if (!logging) {

            try {
                openLog();
                logging = true;
                enabled = true;
                // This separator marks where each logging session begins in the appended file.
                output(System.getProperty("line.separator"));
            } catch(IOException e) {
                System.err.println(ExceptionMessage + e);
                e.printStackTrace();
            }
            // After a failed open, out may be null or an earlier closed file; any error from
            // closing it is ignored, and enabled keeps its previous value.
            if (!logging) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private void disableLogging() {

        if (logging) {
            // The message is written while enabled and logging are still true; clearing either
            // first would drop it.
            writeMessage("Ended logging");
            // write the message BEFORE the actual close
            try {
                out.close();
            } catch (IOException e) {
                System.err.println(ExceptionMessage + e);
                e.printStackTrace();
            }
            logging = false;
        }
        // Disabling always clears enabled, even when the file was never opened.
        enabled = false;
    }

    private void openLog() throws FileNotFoundException, IOException {
        File logfile = new File(logFilename);
        out = new RandomAccessFile(logfile, "rw");
        // Mode "rw" creates the file if absent, and seeking to its length makes every write
        // append.
        out.seek(out.length());
    }

    private void output(String stuffToWrite) {
        try {
            // writeBytes writes only the low eight bits of each char, one byte per char.
            out.writeBytes(stuffToWrite);
        } catch (IOException e) {
            System.err.println(ExceptionMessage + e);
            e.printStackTrace();
        }
    }

    private void logThrowable(Exception e) {
        if (e != null) {
            StringWriter stack = new StringWriter();
            PrintWriter writer = new PrintWriter(stack);
            e.printStackTrace(writer);
            logStackTrace(stack);
            writer.close();
        }
    }
    private void logThrowable(Throwable e) {
        if (e != null) {
            StringWriter stack = new StringWriter();
            PrintWriter writer = new PrintWriter(stack);
            e.printStackTrace(writer);
            logStackTrace(stack);
            writer.close();
        }
    }

    private void logStackTrace(StringWriter stack) {
        // log top line to status but not the rest
        boolean firstLine = true;
        TextDisplayable keptStatusDisplay = statusDisplay;

        // Splitting on CR and LF drops empty lines, and each trace line becomes its own
        // timestamped message.
        StringTokenizer lines = new StringTokenizer(stack.toString(), "\r\n");
        while (lines.hasMoreTokens()) {
            // Only the first trace line, the throwable's own description, reaches the status
            // display.
            if (!firstLine)
                statusDisplay = null;

            write(lines.nextToken());
            firstLine = false;
        }
        statusDisplay = keptStatusDisplay;
        // The display is restored after being hidden for the later lines, then pointed at the log
        // file for the full trace.
        if (statusDisplay != null)
            statusDisplay.displayText("    See " + logFilename +
                    " for more details.");
    }

    // set debugging true to turn the below on
    private void debug(String message) {
        // debugging is a constant false, so this prints nothing.
        if (debugging) {
            System.out.println("[Log] " + message);
            System.out.flush();
        }
    }
}
