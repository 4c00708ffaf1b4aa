package com.valbeza.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Filter used to work around a zip file bug.
 */
public class FixZipBugInputFilter extends FilterInputStream
{
  public FixZipBugInputFilter(InputStream in) {
    super(in);
  }

  public int read()
    throws IOException
  {
    int result = -1;

    // Returns -1 when nothing is available, even if more data may arrive later.
    if (available() > 0) {
      result = super.read();
    }

    return result;
  }

  public int read(byte b[], int offset, int len)
    throws IOException
  {
    int total = 0;
    int bytesRead = 0;
    int remainingSpace = len;
    int availBytes;
    int readOffset = offset;

    // Read as much as possible, checking availability
    // before each read to avoid timing out on the socket.
    while (remainingSpace > 0 && available() > 0) {
      availBytes = available();
      if (availBytes > remainingSpace) {
        availBytes = remainingSpace;
      }
      bytesRead = super.read(b, readOffset, availBytes);
      total += bytesRead;
      readOffset += bytesRead;
      remainingSpace -= bytesRead;
    }

    // Returns -1 only when nothing was read and nothing is available; a stream that is merely
    // waiting for data also reads as ended.
    if (total <= 0 && available() <= 0) {
      total = -1;
    }

    return total;
  }
}
