package com.valbeza.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Limits reading to the entry's declared size, so reads stop at the entry boundary.
 */
public class ZipEntryInputStream extends InputStream {
	InputStream in = null;
	int available = 0;

	public ZipEntryInputStream(ZipFile zipfile, ZipEntry entry) throws IOException {
		super();
		this.in = zipfile.getInputStream(entry);
		// If the size is unknown, getSize() returns -1, which makes the stream read as empty.
		this.available = (int) entry.getSize();
	}

	public int available() throws IOException {
		return available;
	}

	public int read() throws IOException {
		int value;
		if (available > 0) {
			available = available - 1;
			value = in.read();
		} else {
			value = -1;
		}
		return value;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		// At the entry's end, or with an unknown size, the stream reads as ended.
		if (available <= 0)
			return -1;
		int readLen = len;
		if (readLen > available) {
			readLen = available;
		}
		// Reaching end of stream returns -1, which leaves available as it is.
		int value = in.read(b, off, readLen);
		if (value > 0)
			available = available - value;
		return value;
	}
}
