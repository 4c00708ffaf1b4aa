/*
 * Gives each test a fresh application directory holding two jars and a manifest that lists them,
 * and a separate home directory, all inside a temporary folder. Each test writes the uninstall
 * command file, with tab-separated arguments, and optionally a control file of settings. It then
 * runs UninstallerDriver in a child JVM whose user.home is that home directory, scripting clicks
 * through the "clicks" property. Assertions cover the exit code, the screen texts the driver
 * printed and the files left afterwards. Tests that touch system directories are skipped unless
 * those directories are writable.
 */
package com.valbeza.JExpress.Uninstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.valbeza.ChildProcess;
import com.valbeza.net.LocalHttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the uninstaller in its own JVM, as its main starts it, on small application directories.
 */
public class UninstallerTest {

    /**
     * JUnit creates this folder before each test and deletes it afterwards, so tests never see
     * each other's files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File home;
    private File appDir;

    @Before
    public void makeApp() throws Exception {
        home = folder.newFolder("home");
        appDir = folder.newFolder("My App");
        write("bin/app.jar", "jar");
        write("lib/sub/x.jar", "jar");
        // Each "Name:" entry names an installed file relative to the app directory, which is what
        // delmanifest removes.
        write("JExpress/META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n\nName: bin/app.jar\n\nName: lib/sub/x.jar\n\n");
        // An empty control file means every setting takes its default.
        write("JExpress/uninstaller/uninstall.control", "");
    }

    @Test
    public void yesUninstallsAndFinishedExits() throws Exception {
        uninstallFile("delmanifest\t[$AppDir]");
        ChildProcess child = run(Arrays.asList("-Dclicks=Yes,Finished"), "-d", appDir.getPath());
        assertEquals(child.output, 0, child.exitCode);
        // The list is every label and button on screen in layout order, and the trailing newline
        // makes this an exact match.
        assertTrue(child.output, child.output.contains("shown: [Do you want to uninstall My App now?, No button, Back button, Yes button]\n"));
        assertTrue(child.output, child.output.contains("shown: [My App has been uninstalled., Cancel button, Back button, Finished button]\n"));
        assertFalse(appDir.exists());
    }

    @Test
    public void noRemovesNothing() throws Exception {
        uninstallFile("delmanifest\t[$AppDir]");
        ChildProcess child = run(Arrays.asList("-Dclicks=No"), "-d", appDir.getPath());
        // Answering No exits with 255 and leaves both the installed files and the uninstall
        // command file in place.
        assertEquals(child.output, 255, child.exitCode);
        assertTrue(new File(appDir, "bin/app.jar").exists());
        assertTrue(new File(appDir, "JExpress/uninstaller/uninstall").exists());
    }

    @Test
    public void silentShowsNoWindowAndEnds() throws Exception {
        uninstallFile("delmanifest\t[$AppDir]");
        // -q runs silently, so no window ever shows and the whole uninstall runs without clicks.
        ChildProcess child = run(new ArrayList<String>(), "-q", "-d", appDir.getPath());
        assertEquals(child.output, 0, child.exitCode);
        assertFalse(child.output, child.output.contains("window shown"));
        assertFalse(appDir.exists());
    }

    @Test
    public void noPromptSkipsTheReadyPanel() throws Exception {
        uninstallFile("delmanifest\t[$AppDir]");
        // -n skips the ready panel, so the only click needed is Finished on the final panel.
        ChildProcess child = run(Arrays.asList("-Dclicks=Finished"), "-n", "-d", appDir.getPath());
        assertEquals(child.output, 0, child.exitCode);
        assertFalse(child.output, child.output.contains("Do you want"));
        assertFalse(appDir.exists());
    }

    @Test
    public void startsInTheWorkingDirectory() throws Exception {
        uninstallFile("delmanifest\t[$AppDir]");
        // This run skips the driver and gives no -d, so the uninstaller has to find its files from
        // the working directory. user.home is set here because the helper run is not used.
        ChildProcess child = ChildProcess.run(appDir, Arrays.asList("-Duser.home=" + home), JExpressUninstaller.class.getName(), "-q");
        assertEquals(child.output, 0, child.exitCode);
        assertFalse(appDir.exists());
    }

    @Test
    public void fileCommandsRunWithTheirVariablesExpanded() throws Exception {
        write("data/x/y", "data");
        File outside = folder.newFolder("outside");
        new File(outside, "kept").createNewFile();
        // The link inside data points outside the app. deltree removes the link, while the file it
        // points to survives, as asserted below.
        Files.createSymbolicLink(new File(appDir, "data/x/link").toPath(), outside.toPath());
        // Null text creates an empty directory. The directory next to it holds a file, so
        // deldirifempty keeps it.
        write("empty/", null);
        write("full/keep", "keep");
        write("old.txt", "old");
        write("notes.txt", "notes");
        write("a.cfg", "new");
        write("b.cfg", "old");
        write("c.cfg", "new");
        write("d.cfg", "old");
        write("user.txt", "the user's");
        new File(home, "app.dat").createNewFile();
        // Each command covers one case. Copying onto the existing b.cfg leaves its old text, while
        // overwritefile replaces d.cfg with c.cfg's text. The last line expands the JVM's own home
        // directory.
        uninstallFile("delmanifest\t[$AppDir]",
                "deltree\t[$AppDir]/data",
                "deldirifempty\t[$AppDir]/empty",
                "deldirifempty\t[$AppDir]/full",
                "delfile\t[$UserHomeDir]/app.dat",
                "renfile\t[$AppDir]/old.txt\t[$AppDir]/new.txt",
                "copyfile\t[$AppDir]/notes.txt\t[$AppDir]/copy.txt",
                "copyfile\t[$AppDir]/a.cfg\t[$AppDir]/b.cfg",
                "overwritefile\t[$AppDir]/c.cfg\t[$AppDir]/d.cfg",
                "copyfile\t[$JavaHomeDir]/release\t[$AppDir]/release");
        ChildProcess child = run(new ArrayList<String>(), "-q", "-d", appDir.getPath());
        assertEquals(child.output, 0, child.exitCode);

        assertFalse(new File(appDir, "bin").exists());
        assertFalse(new File(appDir, "lib").exists());
        assertFalse(new File(appDir, "data").exists());
        assertTrue(new File(outside, "kept").exists());
        assertFalse(new File(appDir, "empty").exists());
        assertTrue(new File(appDir, "full/keep").exists());
        assertFalse(new File(home, "app.dat").exists());
        assertFalse(new File(appDir, "old.txt").exists());
        assertEquals("old", read("new.txt"));
        assertEquals("notes", read("copy.txt"));
        assertEquals("old", read("b.cfg"));
        assertEquals("new", read("d.cfg"));
        assertTrue(new File(appDir, "release").exists());
        assertFalse(new File(appDir, "JExpress").exists());
        // user.txt is not in the manifest, so delmanifest leaves it.
        assertTrue(new File(appDir, "user.txt").exists());
    }

    @Test
    public void externalCommandsRunUntilOneCannotStart() throws Exception {
        write("a.txt", "a");
        File marker = new File(folder.getRoot(), "ran");
        // seq writes a hundred thousand lines of output, and touch leaves a marker. The missing
        // program cannot start, so the delfile after it never runs and the uninstall command file
        // stays.
        uninstallFile("seq\t1\t100000",
                "touch\t" + marker.getPath(),
                "no-such-program-here\targ",
                "delfile\t[$AppDir]/a.txt");
        ChildProcess child = run(new ArrayList<String>(), "-q", "-d", appDir.getPath());
        assertTrue(marker.exists());
        assertTrue(child.output, child.output.contains("Unable to run command no-such-program-here "));
        assertTrue(new File(appDir, "a.txt").exists());
        assertTrue(new File(appDir, "JExpress/uninstaller/uninstall").exists());
    }

    @Test
    public void badCommandIsShownToTheUser() throws Exception {
        // a title long enough that the final message is wider than the panels before it
        write("JExpress/uninstaller/uninstall", "title\tWidget Studio\ncustomclasses\t\nno-such-program-here\n");
        // -n skips the ready panel. Ok dismisses the error message about the failed command, and
        // Finished ends the run.
        ChildProcess child = run(Arrays.asList("-Dclicks=Ok,Finished"), "-n", "-d", appDir.getPath());
        // The leading comma shows that the message appeared among the on-screen texts, not only in
        // the log.
        assertTrue(child.output, child.output.contains(", Unable to run command no-such-program-here java.io.IOException"));
        assertTrue(child.output, child.output.contains("shown: [Widget Studio was not completely uninstalled., Cancel button, Back button, Finished button]\n"));
        assertTrue(appDir.exists());
    }

    @Test
    public void closingTheWindowExitsWithTheUninstallsResult() throws Exception {
        uninstallFile("no-such-program-here");
        // Closing the window at the final panel, after a failed command, still exits with 255.
        ChildProcess child = run(Arrays.asList("-Dclicks=Yes,Ok,close:Finished"), "-d", appDir.getPath());
        assertEquals(child.output, 255, child.exitCode);

        uninstallFile("delmanifest\t[$AppDir]");
        // Closing the window at the ready panel removes nothing and also exits with 255.
        child = run(Arrays.asList("-Dclicks=close:Yes"), "-d", appDir.getPath());
        assertEquals(child.output, 255, child.exitCode);
        assertTrue(new File(appDir, "bin/app.jar").exists());
    }

    @Test
    public void propertyStorageIsDeleted() throws Exception {
        // stored sets live under /var/local, which only root may write
        assumeTrue(new File("/var/local").canWrite());
        // The nanosecond suffix gives each run its own name, so an earlier leftover cannot satisfy
        // the check.
        String name = "uninstaller-test-" + System.nanoTime();
        File stored = new File("/var/local/jexpress", name);
        stored.getParentFile().mkdirs();
        stored.createNewFile();
        uninstallFile("delpropstorage\t" + name);
        run(new ArrayList<String>(), "-q", "-d", appDir.getPath());
        assertFalse(stored.exists());
    }

    @Test
    public void linuxServiceIsRemoved() throws Exception {
        assumeTrue(new File("/etc/init.d").canWrite() && new File("/usr/sbin/update-rc.d").exists());
        File script = new File("/etc/init.d/uninstaller-test-" + System.nanoTime());
        FileOutputStream out = new FileOutputStream(script);
        out.write("#!/bin/sh\nexit 0\n".getBytes("UTF-8"));
        out.close();
        script.setExecutable(true);
        // The script is deleted in finally, so a failed run does not leave it under /etc/init.d.
        try {
            uninstallFile("dellinuxservice\t" + script.getName());
            run(new ArrayList<String>(), "-q", "-d", appDir.getPath());
            assertFalse(script.exists());
        } finally {
            script.delete();
        }
    }

    @Test
    public void uninstallIsTracked() throws Exception {
        LocalHttpServer server = new LocalHttpServer();
        try {
            uninstallFile("trackUninstall\tMy App\thttp://www.myapp.example/");
            // the event service's host is reached through the local server, set up as the HTTP proxy
            run(Arrays.asList("-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + server.port()),
                    "-q", "-d", appDir.getPath());
        } finally {
            server.stop();
        }
        assertEquals(1, server.requests.size());
        // The application name is form-encoded, with its space as "+", and the domain is the host
        // taken from the given URL.
        assertTrue(server.requests.get(0), server.requests.get(0).startsWith(
                "POST http://events.example/convert/event?app=My+App&domain=www.myapp.example&event=uninstall&"));
    }

    @Test
    public void controlFileSettingsTakeEffect() throws Exception {
        // showFrame=false makes the window undecorated, and autoDetectLanguage=false with
        // defaultLanguage=German gives German texts.
        write("JExpress/uninstaller/uninstall.control", "showFrame=false\nclickFreeUninstaller=true\n"
                + "lookAndFeelInterface=Nimbus\nautoDetectLanguage=false\ndefaultLanguage=German\n");
        uninstallFile("delmanifest\t[$AppDir]");
        ChildProcess child = run(Arrays.asList("-Dclicks=Ja"), "-d", appDir.getPath());
        assertEquals(child.output, 0, child.exitCode);
        assertTrue(child.output, child.output.contains("window shown, look and feel Nimbus, undecorated\n"));
        // the ready panel's own buttons stand in for the wizard's, and no click follows Ja
        assertTrue(child.output, child.output.endsWith("shown: [My App jetzt deinstallieren?, Nein button, Ja button]\n"));
        assertFalse(appDir.exists());
    }

    @Test
    public void missingUninstallerFolderIsAStartError() throws Exception {
        File elsewhere = folder.newFolder("elsewhere");
        ChildProcess child = run(new ArrayList<String>(), "-d", elsewhere.getPath());
        assertEquals(255, child.exitCode);
        // With no uninstaller folder under the given directory, the start error goes to errors.log
        // in the home directory and the exit code is 255.
        assertTrue(read(new File(home, "errors.log")).contains("Unable to find the uninstaller's files."));
    }

    @Test
    public void uninstallFileWithoutTitleIsAStartError() throws Exception {
        // The file has commands but no title line, which counts as a read error, so nothing is
        // removed.
        write("JExpress/uninstaller/uninstall", "customclasses\t\ndelmanifest\t[$AppDir]\n");
        ChildProcess child = run(new ArrayList<String>(), "-d", appDir.getPath());
        assertEquals(255, child.exitCode);
        assertTrue(read(new File(home, "errors.log")).contains("Error reading file " + appDir.getPath()));
        assertTrue(new File(appDir, "bin/app.jar").exists());
    }

    @Test
    public void feedbackIsAskedForAndUploaded() throws Exception {
        File feedback = new File(folder.getRoot(), "feedback.txt");
        LocalHttpServer server = new LocalHttpServer();
        try {
            write("JExpress/uninstaller/uninstall.control", "feedbackFile=" + feedback + "\nuploadUrl=" + server.url("/upload") + "\n");
            customPanels("com.valbeza.JExpress.Uninstaller.FeedbackStub com.valbeza.JExpress.Uninstaller.UploadPanel");
            // "type:" fills the feedback text area. Next then leaves the feedback panel, which
            // writes the file for the upload panel to send.
            ChildProcess child = run(Arrays.asList("-Dclicks=Yes,type:It was too slow,Next,Finished"), "-d", appDir.getPath());
            assertEquals(child.output, 0, child.exitCode);
            // The on-screen list starts with the question, followed by empty entries that include
            // the still-empty answer area.
            assertTrue(child.output, child.output.contains("shown: [Please tell us why you are uninstalling My App:, , "));
            assertTrue(child.output, child.output.contains("shown: [My App has been uninstalled."));
        } finally {
            server.stop();
        }
        assertEquals(1, server.requests.size());
        String upload = server.requests.get(0);
        assertTrue(upload, upload.contains("name=\"FILENAME\"; filename=\"feedback.txt\""));
        assertTrue(upload, upload.contains("\r\n\r\nIt was too slow\r\n"));
        // The upload body carries the file under the name FILENAME with the typed text, and the
        // feedback file is gone after the upload.
        assertFalse(feedback.exists());
        assertFalse(appDir.exists());
    }

    @Test
    public void clickFreeFeedbackGoesOnWithoutAsking() throws Exception {
        LocalHttpServer server = new LocalHttpServer();
        try {
            write("JExpress/uninstaller/uninstall.control", "clickFreeUninstaller=true\nfeedbackFile="
                    + new File(folder.getRoot(), "feedback.txt") + "\nuploadUrl=" + server.url("/upload") + "\n");
            customPanels("com.valbeza.JExpress.Uninstaller.FeedbackStub com.valbeza.JExpress.Uninstaller.UploadPanel");
            ChildProcess child = run(Arrays.asList("-Dclicks=Yes"), "-d", appDir.getPath());
            assertEquals(child.output, 0, child.exitCode);
        } finally {
            server.stop();
        }
        // In click-free mode the question is not asked, so no feedback file is written and the
        // server gets no request.
        assertEquals(0, server.requests.size());
        assertFalse(appDir.exists());
    }

    @Test
    public void uploadWithoutFileOrUrlSendsNothing() throws Exception {
        customPanels("com.valbeza.JExpress.Uninstaller.FeedbackStub com.valbeza.JExpress.Uninstaller.UploadPanel");
        // Neither feedbackFile nor uploadUrl is set, so the feedback panel never asks and the run
        // ends normally.
        ChildProcess child = run(Arrays.asList("-Dclicks=Finished"), "-n", "-d", appDir.getPath());
        assertEquals(child.output, 0, child.exitCode);
        assertFalse(child.output, child.output.contains("Please tell us"));
        assertFalse(appDir.exists());
    }

    @Test
    public void customClassesThatAreNoPanelsAreSkipped() throws Exception {
        // The feedback file is written beforehand, so the upload panel has something to send even
        // though the run is silent.
        File feedback = new File(folder.getRoot(), "feedback.txt");
        FileOutputStream out = new FileOutputStream(feedback);
        out.write("slow".getBytes("UTF-8"));
        out.close();
        LocalHttpServer server = new LocalHttpServer();
        try {
            write("JExpress/uninstaller/uninstall.control", "feedbackFile=" + feedback + "\nuploadUrl=" + server.url("/upload") + "\n");
            // The first name has no class and the second is no panel, so both are skipped with log
            // messages. The third still loads UploadPanel despite its ".class" suffix, as the
            // single request shows.
            customPanels("no.such.Panel java.lang.Object com.valbeza.JExpress.Uninstaller.UploadPanel.class");
            // The uninstaller log is created in the home directory before the run, and the test
            // reads the two skip messages from it afterwards.
            new File(home, "uninstaller.log").createNewFile();
            ChildProcess child = run(new ArrayList<String>(), "-q", "-d", appDir.getPath());
            assertEquals(child.output, 0, child.exitCode);
        } finally {
            server.stop();
        }
        assertEquals(1, server.requests.size());
        String log = read(new File(home, "uninstaller.log"));
        assertTrue(log, log.contains("Class not found for no.such.Panel"));
        assertTrue(log, log.contains("Invalid constructors for java.lang.Object"));
        assertFalse(appDir.exists());
    }

    private void customPanels(String classes) throws Exception {
        // Writes a whole uninstall command file: the title, the given space-separated panel
        // classes, then delmanifest.
        write("JExpress/uninstaller/uninstall", "title\tMy App\ncustomclasses\t" + classes + "\ndelmanifest\t[$AppDir]\n");
    }

    private ChildProcess run(List<String> jvmOptions, String... args) throws Exception {
        List<String> options = new ArrayList<String>(jvmOptions);
        // Pointing user.home at the temporary home keeps the child's logs and per-user files out
        // of the real home directory.
        options.add("-Duser.home=" + home);
        return ChildProcess.run(null, options, UninstallerDriver.class.getName(), args);
    }

    private void uninstallFile(String... commands) throws Exception {
        // Every command file starts with a title line and an empty customclasses line, then holds
        // one command per line.
        StringBuilder text = new StringBuilder("title\tMy App\ncustomclasses\t\n");
        for (String command : commands)
            text.append(command).append('\n');
        write("JExpress/uninstaller/uninstall", text.toString());
    }

    private void write(String name, String text) throws Exception {
        File file = new File(appDir, name);
        file.getParentFile().mkdirs();
        // Null text stands for a directory. Parent directories are created either way.
        if (text == null) {
            file.mkdir();
            return;
        }
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    private String read(String name) throws Exception {
        return read(new File(appDir, name));
    }

    /**
     * Reads the whole file and decodes it as UTF-8, the same encoding write uses.
     */
    private String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
