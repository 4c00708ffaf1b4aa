package com.valbeza.io;

import java.io.InputStream;

/**
 * Copies a process's error output to standard error until the output ends.
 */
public class RedirectStderr extends RedirectStdout {

	public RedirectStderr(InputStream inputStream) {
		// The protected constructor lets this class share the copy loop with RedirectStdout.
		super(inputStream, System.err);
	}
}
