/*
 * Copies standard input line by line into the given output stream on its own thread once started,
 * stopping at end of input and then closing its writers, which also closes outputStream; an
 * IOException is only printed.
 */
package com.valbeza.io;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

public class RedirectStdin extends Thread {
	OutputStream outputStream;

	public RedirectStdin(OutputStream outputStream) {
		this.outputStream = outputStream;
	}
	
	public void run() {
		try {
			// read stdin until there's no more, and send the data to the process
			InputStreamReader stdin = new InputStreamReader(System.in);
			BufferedReader stdinReader = new BufferedReader(stdin);
			PrintWriter outputWriter = new PrintWriter(outputStream);
			BufferedWriter bufferedWriter = new BufferedWriter(outputWriter);
			String nextLine = stdinReader.readLine();
			while (nextLine != null) {
				bufferedWriter.write(nextLine);
				bufferedWriter.newLine();
				// Flushing after every line hands each line to the receiver at once, not when the
				// buffer fills.
				bufferedWriter.flush();
				nextLine = stdinReader.readLine();
			}
			bufferedWriter.close();
			outputWriter.close();
			stdinReader.close();
			stdin.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
