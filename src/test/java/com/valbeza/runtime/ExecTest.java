/*
 * Tests the process and runtime helpers: Exec's main in a child JVM, draining a command's two
 * output streams, building the java command prefix, detecting 32-bit architectures and whether
 * ThreadManager threads are daemons.
 */
package com.valbeza.runtime;

import static org.junit.Assert.assertTrue;

import com.valbeza.ChildProcess;

import org.junit.Test;

public class ExecTest {

    @Test
    public void mainPassesTheCommandsOutputOn() throws Exception {
        ChildProcess child = ChildProcess.run("com.valbeza.runtime.Exec");
        // ls lists /usr/src on standard output, or says on standard error that it is missing
        assertTrue(child.output, child.output.startsWith("total") || child.output.contains("/usr/src"));
    }

    @Test(timeout = 20000)
    public void commandOutputLongerThanAPipeIsRead() throws Exception {
        // Each seq writes 588,895 bytes, far more than a Linux pipe buffer typically holds. If
        // either stream were left unread, the child would block and the 20-second timeout would
        // fail the test.
        String output = Exec.getCommandOutput(new String[] {"sh", "-c", "seq 1 100000 >&2; seq 1 100000"});
        assertTrue(output.startsWith("1\n2\n3\n"));
    }

    @Test
    public void javaPrefixEndsWithTheClass() {
        String prefix = JRE.getCommandPrefix("my.Main", "app.jar", false);
        // \S* allows any path, or none, before java.
        assertTrue(prefix, prefix.matches("\\S*java -cp app\\.jar my\\.Main"));
    }

    @Test
    public void x86IsA32BitArchitecture() {
        String arch = System.getProperty("os.arch");
        try {
            System.setProperty("os.arch", "i386");
            assertTrue(JRE.is32Bit());
            System.setProperty("os.arch", "x86");
            assertTrue(JRE.is32Bit());
        } finally {
            // The real os.arch is restored so later tests see the true value.
            System.setProperty("os.arch", arch);
        }
    }

    @Test
    public void threadManagerLetsTheProgramEnd() {
        // A daemon thread does not keep the JVM running after main ends.
        assertTrue(new ThreadManager().isDaemon());
    }
}
