/*
 * Starts a child JVM from the current java.home, using the test's class path and its
 * jdk.net.hosts.file setting, followed by the extra JVM options, the main class and its arguments.
 * A reader thread collects the child's combined output while the caller waits up to sixty seconds.
 * The exit code and the output decoded as UTF-8 are returned in the fields.
 */
package com.valbeza;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a main class of this project in its own JVM, on the test's class path and hosts file, and
 * keeps what it printed and its exit status.
 */
public class ChildProcess {

    public int exitCode;
    public String output;

    public static ChildProcess run(File dir, List<String> jvmOptions, String mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        // Passed through so host names in the child resolve from the same hosts file as in the
        // test JVM.
        command.add("-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"));
        command.addAll(jvmOptions);
        command.add(mainClass);
        command.addAll(Arrays.asList(args));
        // Standard error is merged into standard output, so one reader collects everything in the
        // order it was written.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        if (dir != null)
            builder.directory(dir);
        Process process = builder.start();
        // Closing standard input means a child that reads input gets end of stream instead of
        // waiting.
        process.getOutputStream().close();
        final InputStream in = process.getInputStream();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The output is drained while the child runs, so the child never stalls on a full pipe
        // before waitFor returns.
        Thread reader = new Thread() {
            public void run() {
                try {
                    byte[] buffer = new byte[4096];
                    for (int n = in.read(buffer); n >= 0; n = in.read(buffer))
                        out.write(buffer, 0, n);
                } catch (Exception e) {
                }
            }
        };
        reader.start();
        ChildProcess child = new ChildProcess();
        // On timeout the child is killed, and the error carries whatever it printed up to then.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            reader.join(5000);
            throw new AssertionError(mainClass + " did not end; it printed: " + out);
        }
        // Waits for the reader to collect the last bytes after the process has ended.
        reader.join(5000);
        child.exitCode = process.exitValue();
        child.output = out.toString("UTF-8");
        return child;
    }

    public static ChildProcess run(String mainClass, String... args) throws Exception {
        return run(null, new ArrayList<String>(), mainClass, args);
    }
}
