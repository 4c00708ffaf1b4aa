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
    // With nothing available yet this waits for the next byte, so a stream that is waiting for
    // data does not read as ended.
    return super.read();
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
      if (bytesRead < 0) {
        break; // ended although it reported data available
      }
      total += bytesRead;
      readOffset += bytesRead;
      remainingSpace -= bytesRead;
    }

    // When nothing was read and nothing is available, one read waits for data, and gives -1 only
    // at the end of the stream.
    if (total <= 0 && available() <= 0) {
      total = super.read(b, offset, len);
    }

    return total;
  }
}
