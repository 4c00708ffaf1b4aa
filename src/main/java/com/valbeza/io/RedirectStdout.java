/*
 * Runs as its own thread, copying a child process's output stream to a print stream in chunks of
 * up to 4096 bytes until end of stream. The input stream is then closed.
 */
package com.valbeza.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * Copies a process's output to standard output until the output ends.
 */
public class RedirectStdout extends Thread {
	InputStream inputStream;
	PrintStream printStream;

	public RedirectStdout(InputStream inputStream) {
		this(inputStream, System.out);
	}

	protected RedirectStdout(InputStream inputStream, PrintStream printStream) {
		this.inputStream = inputStream;
		this.printStream = printStream;
	}

	public void run() {
		try {
			byte[] buffer = new byte[4096];
			// read returns -1 at end of stream, which ends the loop. Each chunk is flushed so
			// output shows up as it arrives.
			for (int n = inputStream.read(buffer); n >= 0; n = inputStream.read(buffer)) {
				printStream.write(buffer, 0, n);
				printStream.flush();
			}
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
