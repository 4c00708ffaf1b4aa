/*
 * Tests stream filters, zip reading and writing, logging, file copying and manifest parsing,
 * building each input in memory or in a JUnit temporary folder that is deleted after the test. Two
 * helpers shape the streams. slow wraps bytes in a stream whose available() always reports zero.
 * readAll drains a stream through a ten-byte buffer, so a filter is read over several small calls.
 * Text-mode expectations are built from EOL because the filters are expected to turn line ends
 * into the platform separator.
 */
package com.valbeza.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StreamsAndFilesTest {

    /**
     * Read once from the platform, for example "\n" on Unix and "\r\n" on Windows, so the expected
     * strings match on either.
     */
    private static final String EOL = System.getProperty("line.separator");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void fixZipBugFilterReadsAZipEntryToItsEnd() throws Exception {
        // Builds a one-entry zip in memory holding the three bytes "abc" and leaves the
        // ZipInputStream positioned at the start of that entry.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(zip);
        out.putNextEntry(new ZipEntry("x"));
        out.write("abc".getBytes("UTF-8"));
        out.close();
        ZipInputStream entry = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()));
        entry.getNextEntry();
        // Asking the filter for up to ten bytes must return all three entry bytes in a single
        // call.
        assertEquals(3, new FixZipBugInputFilter(entry).read(new byte[10], 0, 10));
    }

    @Test
    public void filtersWaitForAStreamThatReportsNothingAvailable() throws Exception {
        // The wrapped stream reports zero available bytes, yet the filter must still read to the
        // end: in text mode "a\nb" becomes "a" + EOL + "b", and without setIsText the bytes pass
        // through unchanged.
        LineEndingInputFilter text = new LineEndingInputFilter(slow("a\nb"));
        text.setIsText(true);
        assertEquals("a" + EOL + "b", readAll(text));
        assertEquals("a\nb", readAll(new LineEndingInputFilter(slow("a\nb"))));
    }

    @Test
    public void textModeDropsALastCarriageReturn() throws Exception {
        // In "a\r\nb\r" the CRLF pair becomes EOL and the lone trailing CR is dropped, giving "a"
        // + EOL + "b".
        LineEndingInputFilter text = new LineEndingInputFilter(new ByteArrayInputStream("a\r\nb\r".getBytes("UTF-8")));
        text.setIsText(true);
        assertEquals("a" + EOL + "b", readAll(text));
    }

    /**
     * The timeout turns an entry stream that never returns -1 into a failure instead of a hang.
     */
    @Test(timeout = 10000)
    public void zipEntryStreamEnds() throws Exception {
        File zip = folder.newFile("x.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("x"));
        out.write("abc".getBytes("UTF-8"));
        out.close();
        ZipFile zipFile = new ZipFile(zip);
        assertEquals("abc", readAll(new ZipEntryInputStream(zipFile, zipFile.getEntry("x"))));
        zipFile.close();
    }

    @Test
    public void zipDirectoryEntriesBecomeDirectories() throws Exception {
        File zip = folder.newFile("d.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        // "d/" is a directory entry with no data; the test expects d/x to be extracted under the
        // target directory with its content.
        out.putNextEntry(new ZipEntry("d/"));
        out.putNextEntry(new ZipEntry("d/x"));
        out.write("abc".getBytes("UTF-8"));
        out.close();
        File dir = folder.newFolder("unzipped");
        Zipper.unzipFilesToDirectory(zip.getPath(), dir.getPath());
        assertEquals("abc", new String(Files.readAllBytes(new File(dir, "d/x").toPath()), "UTF-8"));
    }

    @Test
    public void resetLogGoesOnLogging() throws Exception {
        File dir = folder.newFolder("logs");
        // run.log already holds an earlier run's text before the Log is created, so reset must
        // remove it while later writes still reach the same file.
        Files.write(new File(dir, "run.log").toPath(), "old run\n".getBytes("UTF-8"));
        Log log = new Log(dir, "run");
        log.reset();
        log.write("after reset");
        log.end();
        String text = new String(Files.readAllBytes(new File(dir, "run.log").toPath()), "UTF-8");
        assertFalse(text, text.contains("old run"));
        assertTrue(text, text.contains("after reset"));
    }

    @Test
    public void copyingFailuresReachTheCaller() throws Exception {
        File source = folder.newFile("source.txt");
        Files.write(source.toPath(), "data".getBytes("UTF-8"));
        try {
            // On Linux /dev/full can be opened, but every write to it fails, so copyFile is
            // expected to throw; the empty catch is the passing path.
            FileSystem.copyFile(source, new File("/dev/full"));
            fail("copied to a full device");
        } catch (Exception expected) {
        }
        // Relativizing against the working directory gives a relative path to the same file, so
        // the file is copied onto itself and must still read "data".
        File relative = Paths.get(System.getProperty("user.dir")).relativize(source.toPath()).toFile();
        FileSystem.copyFile(relative, source);
        assertEquals("data", new String(Files.readAllBytes(source.toPath()), "UTF-8"));
    }

    @Test
    public void manifestSurvivesParsingAndWriting() throws Exception {
        // Lines end with lone CRs. The blank line separates the main section from the single named
        // section, which is why getItems has size 1.
        JarManifest manifest = new JarManifest(new ByteArrayInputStream(
                "Manifest-Version: 1.0\rCreated-By: me\r\rName: bin/app.jar\rX-Extra: yes\r\r".getBytes("UTF-8")));
        assertEquals(1, manifest.getItems().size());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        manifest.write(out);
        String text = out.toString("UTF-8");
        // The first and last index are equal only if Manifest-Version is written at most once.
        assertEquals(text, text.indexOf("Manifest-Version"), text.lastIndexOf("Manifest-Version"));
        // The written manifest is expected to use EOL line ends and to keep a blank line after
        // each section.
        assertTrue(text, text.contains("Created-By: me" + EOL + EOL + "Name: bin/app.jar" + EOL + "X-Extra: yes" + EOL + EOL));
        assertFalse(text, text.contains("null"));
    }

    /**
     * Only available() is overridden; reads still go through to the byte array.
     */
    private static InputStream slow(String text) throws Exception {
        return new FilterInputStream(new ByteArrayInputStream(text.getBytes("UTF-8"))) {
            public int available() {
                return 0;
            }
        };
    }

    /**
     * With a ten-byte buffer, any input longer than ten bytes takes several reads; the loop stops
     * at -1.
     */
    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buffer = new byte[10];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer))
            all.write(buffer, 0, n);
        return all.toString("UTF-8");
    }
}
