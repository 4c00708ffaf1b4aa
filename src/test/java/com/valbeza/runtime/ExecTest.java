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
}
