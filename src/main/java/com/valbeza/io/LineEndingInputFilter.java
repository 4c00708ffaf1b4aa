package com.valbeza.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

/**
 * LineEndingInputFilter converts the line endings of text files to the
 * platform's line separator while reading. Files are recognized as text
 * by their extension.
 */

public class LineEndingInputFilter extends InputStream {

    // line ending control chars
    private static final int LF = 0x0A; // Unix and Unix like OSs
    private static final int CR = 0x0D; // CR-LF in Windows, CR in Mac OS 9.x

    private static String textExtensions;
    private static Log log = new Log("endings.log");
    private InputStream source;
    private boolean isText;
    private byte[] eol;
    private boolean eolPending;
    private int eolIndex;

    public LineEndingInputFilter(InputStream source) {
        this(source, true);
    }
    public LineEndingInputFilter(String filename, InputStream s) {
        this(filename, s, true);
    }
    public LineEndingInputFilter(String filename, InputStream s, boolean fixZipBug) {
        this(s, fixZipBug);
        // Extensions are static and shared, so setTextExtensions() must be called before creating
        // filters, or no file is treated as text.
        if (textExtensions == null) { // no extension => no conversion from default
            log.write("no text extensions defined");
        } else {
            log.write("text extensions defined: " + textExtensions);
            StringTokenizer ext = new StringTokenizer(textExtensions);
            while (ext.hasMoreTokens() && !isText) {
                // The match is case-sensitive and on the ending only: with "txt" set, "a.TXT"
                // stays binary.
                isText = filename.endsWith('.' + ext.nextToken());
            }
        }
        log.write(filename + " is text file: " + isText);
    }

    public LineEndingInputFilter(InputStream s, boolean fixZipBug) {
        if (fixZipBug) {
            source = new FixZipBugInputFilter(s);
            log.write("fix zip bug");
        } else {
            source = s;
        }
        // The target line ending comes from the platform, e.g. CR-LF on Windows and LF on Unix.
        eol = System.getProperty("line.separator").getBytes();
        isText = false; // copied verbatim unless marked as text
    }

    @Override
    public int available() throws IOException {
        int avail = source.available();

        // Pending line-ending bytes are not yet in the source, so they are counted on top of its
        // count.
        if (isText && eolPending) // more chars available at this end only
            avail += eol.length - eolIndex;

        return avail;
    }

    @Override
    public int read() throws IOException {
        int c;

        if (isText && eolPending) // must alter line ending
            c = nextEolByte();
        else // do any other byte in the stream
            c = nextByte();

        return c;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int offset, int len) throws IOException {
        int read;
        if (isText) {
            read = 0;
            int avail = available();
            // Text mode stops at the first zero from available() once it has read something; the
            // first byte is always read, so a source that reports 0 while data remains still
            // reads. Dropping a last CR may leave nothing to return.
            while ((avail > 0 || read == 0) && read < len) {
                int c = read();
                if (c == -1)
                    break;
                b[offset] = (byte)c;
                ++read;
                ++offset;
                avail = available();
            }
            if (read <= 0 && available() <= 0)
                read = -1;
        } else {
            read = source.read(b, offset, len);
        }

        return read;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = 0;
        // Stops at the end of the stream, so only bytes really read are counted.
        while (n > 0) {
            // Must read bytes instead of skipping so that line.sep. length changes don't break it.
            if (read() == -1)
                break;
            ++skipped;
            --n;
        }
        return skipped;
    }

    @Override
    public void close() throws IOException {
        source.close();
    }

    @Override
    public synchronized void mark(int readlimit) {
        // Mark and reset act on the source, so they ignore any pending line-ending bytes and lose
        // the conversion state.
        source.mark(readlimit);
    }

    @Override
    public synchronized void reset() throws IOException {
        source.reset();
    }
    @Override
    public boolean markSupported() {
        return source.markSupported();
    }

    int nextByte() throws IOException {

        int c = source.read();

        // Switch CR-LF and LF to the platform line ending
        if (isText && c != -1) {
            c &= 0xFF;
            // Every CR is dropped: CR-LF becomes one line ending, but a lone CR (old Mac) is
            // removed and the next byte is passed on as is.
            if (c == CR) {
                c = source.read();
                // drop the CR and look at the following byte
            }
            if (c == LF) {
                // The first byte of the platform ending is returned now; the rest come through
                // nextEolByte() on the next reads.
                c = startEol();
            } // else not a line ending, just return the read char
        } // else not converting line endings, just return the char

        return c;
    }

    // used by reader to get non-stream eol bytes
    int startEol() {
        eolPending = true;
        eolIndex = 0;
        return nextEolByte();
    }
    // used by reader to get non-stream eol bytes
    int nextEolByte() {
        int c = eol[eolIndex];
        ++eolIndex;
        if (eolIndex >= eol.length)
            eolPending = false;
        return c;
    }

    public static void setTextExtensions(String extensions) {
        // The delimiters strip dots and wildcards, so "*.txt .html" stores "txt html". Repeated
        // calls add to the list and never replace it.
        StringTokenizer ext = new StringTokenizer(extensions, " \t\r\n.*");
        while (ext.hasMoreTokens()) {
            if (textExtensions != null && textExtensions.length() > 0)
                textExtensions += ' ' + ext.nextToken();
            else
                textExtensions = ext.nextToken();
        }
        log.write("text extensions: " + textExtensions);
    }

    public static String getTextExtensions() {
        return textExtensions;
    }

    public void setIsText(boolean isText) {
        this.isText = isText;
    }

    public boolean getIsText() {
        return this.isText;
    }

}
