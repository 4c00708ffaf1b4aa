/*
 * Tests the HTTP helpers against a LocalHttpServer that each test instance creates and stopServer
 * stops after each test. The server records each request as method, URI, a newline and the body,
 * and the tests match against these strings. Main methods run in a separate JVM through
 * ChildProcess. The event senders reach their outside host by using the local server as an HTTP
 * proxy, set through system properties.
 */
package com.valbeza.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valbeza.ChildProcess;
import com.valbeza.JExpress.JExpressConvertAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test method, so every test gets its own server on its
     * own port.
     */
    private final LocalHttpServer server;

    public HttpJobsTest() throws Exception {
        server = new LocalHttpServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void pingHostPostsAndReadsTheAnswer() {
        PingHost ok = new PingHost(server.url("/ping"));
        assertTrue(ok.isOk());
        assertEquals(200, ok.getResultCode());
        // The recorded request ends right after the newline, so the ping was sent as a POST with
        // an empty body.
        assertEquals("POST /ping\n", server.requests.get(0));

        PingHost missing = new PingHost(server.url("/missing"));
        assertFalse(missing.isOk());
        assertEquals(404, missing.getResultCode());
        // "Not Found" is the standard HTTP reason phrase for 404.
        assertEquals("Not Found", missing.getFinalStatus());
    }

    @Test
    public void pingHostReportsAnUnreachableHost() {
        String url = server.url("/ping");
        // Once the server is stopped, the URL points at a closed port, so the connection fails and
        // the result code is -1.
        server.stop();
        PingHost ping = new PingHost(url);
        assertFalse(ping.isOk());
        assertEquals(-1, ping.getResultCode());
    }

    @Test
    public void uploadSendsTheFileInTheFilenameField() throws Exception {
        File file = write("feedback.txt", "too slow");
        UploadFile upload = new UploadFile();
        assertTrue(upload.upload(file, server.url("/upload")));
        assertEquals("Thanks", upload.getTitleResponse());
        String request = server.requests.get(0);
        assertTrue(request, request.startsWith("POST /upload\n"));
        // The multipart part names the field FILENAME and carries the file name. Its headers end
        // with CRLF CRLF before the content, and a CRLF follows the content.
        assertTrue(request, request.contains("name=\"FILENAME\"; filename=\"feedback.txt\""));
        assertTrue(request, request.contains("\r\n\r\ntoo slow\r\n"));

        // A path holding "error" gets a page titled "Upload error", which upload must report as
        // false.
        assertFalse(new UploadFile().upload(file, server.url("/error")));
    }

    @Test
    public void uploadMainSendsNoEmptyFile() throws Exception {
        File empty = write("empty.txt", "");
        // A zero-byte file is reported as not existing, and nothing is sent.
        ChildProcess child = ChildProcess.run("com.valbeza.net.UploadFile", empty.getPath(), server.url("/upload"));
        assertEquals("File does not exist: " + empty.getPath(), child.output.trim());
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void convertApiMainSendsTheEvent() throws Exception {
        // the event service's host is reached through this server, set up as the HTTP proxy
        ChildProcess.run(null, Arrays.asList("-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + server.port()),
                "com.valbeza.Convert.ConvertAPI", "My App", "http://www.myapp.example/download", "install");
        // Through a proxy the request line carries the absolute URI, so the recorded URI is the
        // full events.example URL. In the query the space in "My App" becomes +, domain is the
        // download URL's host, ip is any run of characters up to &, and when is a date, a + and a
        // time whose colons are encoded as %3A, with milliseconds.
        assertEquals(1, server.requests.size());
        assertTrue(server.requests.get(0), server.requests.get(0).matches(
                "POST http://events\\.example/convert/event\\?app=My\\+App&domain=www\\.myapp\\.example"
                + "&event=install&ip=[^&]+&when=\\d{4}-\\d\\d-\\d\\d\\+\\d\\d%3A\\d\\d%3A\\d\\d\\.\\d{3}\n"));
    }

    @Test
    public void jexpressConvertApiSendsFromItsOwnThread() throws Exception {
        // The API runs in this JVM, so the proxy is set here and cleared in finally so that other
        // tests connect directly.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        try {
            JExpressConvertAPI api = new JExpressConvertAPI("Prog", "http://prog.example", JExpressConvertAPI.UninstalledEvent);
            // Polls for at most 100 × 100 ms, about ten seconds, while the notice is sent from
            // another thread.
            for (int i = 0; i < 100 && !api.finishedNotice(); i++)
                Thread.sleep(100);
            assertTrue(api.noticeSentOk());
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        assertEquals(1, server.requests.size());
        assertTrue(server.requests.get(0), server.requests.get(0).contains("app=Prog&domain=prog.example&event=uninstall&"));
    }

    @Test
    public void decodesTheBytesOfOneCharacterTogether() throws Exception {
        String text = "caf\u00e9 & \u20ac";
        // é takes two UTF-8 bytes and € takes three, so the round trip checks that the bytes of
        // one character are decoded together. "E9" maps to the single character with code point
        // 0xE9.
        assertEquals(text, UrlEnDecoder.decode(UrlEnDecoder.encode(text)));
        assertEquals("\u00e9", com.valbeza.util.HexString.hexToCharString("E9"));
    }

    private File write(String name, String text) throws Exception {
        File file = folder.newFile(name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return file;
    }
}
