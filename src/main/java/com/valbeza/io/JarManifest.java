package com.valbeza.io;

import com.valbeza.lang.TimeSharer;
import com.valbeza.util.Base64;
import com.valbeza.util.Cancelable;
import com.valbeza.util.PropertyList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.jar.JarException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * 
 * Jar Manifests reconstruct the directory structure of a jar by listing each file and its digests.
 * For example:
 * Manifest-Version: 1.0
 * Ant-Version: Apache Ant 1.5
 * Created-By: 1.3.1-7 (Sun Microsystems Inc.)
 * Name: com/valbeza/db/BitField.class
 * Digest-Algorithms: SHA MD5
 * SHA-Digest: t8pgd7p9whCAtX4YbbmC7APKHb0=
 * MD5-Digest: CRYNUoH8TS2O81zomhgAIA==
 * Name: com/valbeza/db/DataField.class
 * Digest-Algorithms: SHA MD5
 * SHA-Digest: kbhopVERzuunnOEKQhEV+FRwna8=
 * MD5-Digest: vml5BAhwk1AIvOgctoruPg==

 * Sections (i.e. '\r\n\r\n' delimited) started with a name/value pair are called name sections.
 * These sections contain 'entry describing' name/value pairs. All sections need not be of the same type.
 * The first section of the manifest is the 'main' section which contains global information about the jar:
 * manifest version, version info, and security information.
 */

public class JarManifest implements Cancelable {

    // Name is a required attribute that is the relative path of the file.
    // Example: Name: com/foo/MyClass.class and Name: META-INF/foo/bar.gif
    // If Digest-Algorithms = SHA, SHA-Digest (base64 SHA digest of the file).
    // If Digest-Algorithms = MD5, MD5-Digest (base64 MD5 digest of the file).
    // If Digest-Algorithms = <space delimited list of digest types>,
    //   Digest-Name-Digest for each alg
    // i.e. the digest name is DigestAlgorithm "-" "Digest"
    public static final String Name = "Name";
    /**
     * Written as the attribute name in each name section; a section's digest values are listed
     * under this attribute and keyed by these names.
     */
    public static final String DigestAlgorithms = "Digest-Algorithms";
    public static final String SHADigest = "SHA-Digest";
    public static final String MD5Digest = "MD5-Digest";
    public static final String ManifestVersion = "Manifest-Version";
    public static final String ManifestVersionNumber = "1.0";

    // The path to meta information in the manifest.
    // Meta information is the "META-INF/" directory in the jar which includes
    // the manifest.
    public static final String MetaInformationPathname = "META-INF";

    // The actual name of the manifest file in the zip
    static final String ManifestFilename = "MANIFEST.MF";

    /** Chars used to separate names, values and lines in the manifest. */
    static final char Space = 0x20;
    static final char Colon = 0x3a;
    static final int CarriageReturn = 0x0d;
    static final int EOL = 0x0a;
    static final int EOF = -1;

    // logging debugging info to disk
    static final String JarManifestLogFilename = "jarmanifest";
    private static Log jarManifestLog;

    // data structure for storing manifest information
    // the manifest is stored as a vector of Properties
    // where each section is contained by one Properties
    Vector manifest = new Vector();

    // the maifest header
    Properties headerSection;

    // cancellation
    boolean canceled = false;

    // support pushing back the last token read
    boolean isPushedBack;
    int pushedBackToken;
    boolean isPushedBackRaw;
    int pushedBackTokenRaw;
    int lineNumber;

    // for parsing
    InputStream in;
    boolean isJar;

    /**
     * Contructor for reading an existing manifest.
     */
    JarManifest(ZipFile jar) throws Exception {
        // Each construction replaces the shared static log, so all instances log through the one
        // created most recently.
        jarManifestLog = new Log(JarManifestLogFilename);

        if (jar != null) {
            ZipEntry manifestEntry = jar.getEntry(getManifestPathname());
            if (manifestEntry != null) { // Exists already, so parse manifest
                // This stream is closed twice, once inside parseManifest() and again here, so a
                // second close must not throw.
                InputStream in = new ZipEntryInputStream(jar, manifestEntry);
                // The stream will be closed by parseManifest()
                parseManifest(in);
                in.close();
            } // manifest exists already
        } // jar != null
    }

    /**
     * Contructor for reading an existing manifest.
     */
    public JarManifest(File jar) throws Exception {
        jarManifestLog = new Log(JarManifestLogFilename);
        FileInputStream in = new FileInputStream(jar);
        // The whole file is read as manifest text; it is not opened as a zip, so a jar passed here
        // will not parse.
        parseManifest(in);
        in.close();
    }

    /**
     * Constructor for parsing an existing manifest in a stream. The stream is closed.
     */
    public JarManifest(InputStream in) throws JarException {
        jarManifestLog = new Log(JarManifestLogFilename);
        parseManifest(in);
    }
    public JarManifest() {
        jarManifestLog = new Log(JarManifestLogFilename);
    }

    /**
     * Is the manifest describing a jar?
     */
    public boolean isJar() {
        return isJar;
    }

    /**
     * Get the header section.
     * @returns Properties - the header for this manifest
     */
    public Properties getHeader() {
        return headerSection;
    }

    void addHeader(String name, String value) {
        if (headerSection == null)
            headerSection = new Properties();

        headerSection.put(name, value);
    }

    /**
     * Get the name sections. Items are returned by value, not reference.
     * @returns List - a list of Properties
     */
    public List getItems() {
        // The copy is shallow: the list is new, but it holds the same Properties objects, so edits
        // to a section show up in this manifest.
        return (Vector)manifest.clone(); // return a copy; safer than reference
    }

    /**
     * Forget the manifest and related items.
     */
    public void clear() {
        // Only the name sections are dropped; the header section and the canceled flag are kept.
        this.manifest = new Vector();
    }

    // for adding sections from createSection
    public void addSection(Properties section) {
        if (!canceled) {
            manifest.add(section);
        }
    }

    /**
     * Write the manifest as a file in the jar.
     */
    public void write(ZipOutputStream jar) throws Exception {
        // Set even when canceled, so isJar() reports true after any call to this method.
        this.isJar = true;
        if (!canceled) {
            jar.putNextEntry(new ZipEntry(getManifestPathname()));
            PrintWriter manifest = new PrintWriter(jar); // wraps stream to write
            write(manifest);
            // Don't close; it would close the stream underneath jar
            if (System.getProperty("java.version").compareTo("1.2") < 0)
                manifest.close();
            else
                manifest.flush();
            // Don't close; would close stream underneath jar
            jar.closeEntry();
        } // !canceled
    }

    /**
     * Write the manifest to a stream.
     */
    public void write(OutputStream out) throws Exception {
        if (!canceled) {
            PrintWriter manifest = new PrintWriter(out); // wraps stream to write
            write(manifest);
            // Don't close; may close some underlying stream (e.g. System.out)
            if (System.getProperty("java.version").compareTo("1.2") < 0)
                manifest.close();
            else
                manifest.flush();
        } // !canceled
    }

    /**
     * Write the manifest.
     */
    public void write(PrintWriter manifest) throws Exception {
        if (this.manifest != null && !canceled) {
            // Manifest-Version is always written first, so a Manifest-Version key held in the
            // header section is skipped below.
            manifest.println(ManifestVersion + ':' + Space + ManifestVersionNumber);

            // main header section
            if (headerSection != null) {
                PropertyList header = new PropertyList(headerSection);
                if (header != null) {
                    // list the keys of the header
                    Vector keys = header.propertyNamesList();
                    Iterator i = keys.iterator();
                    while (i.hasNext()) {
                        String k = (String)i.next();
                        // The header loop writes keys in the order the PropertyList gives them;
                        // keys missing from headerSection are written with an empty value.
                        String v = headerSection.getProperty(k, "");
                        if (!k.equals(ManifestVersion))
                            manifest.println(k + ':' + Space + v);
                    }
                }
            }

            // This blank line ends the main section; the parser uses it as the boundary before the
            // name sections.
            manifest.println();

            // main manifest section
            Iterator i = this.manifest.iterator();
            while (i.hasNext() && !canceled) {
                Properties section = (Properties)i.next();
                // These four attributes are written first, in this order, then any other keys in
                // the section. A missing key is not written.
                writeAVPair(section, Name, manifest);
                writeAVPair(section, DigestAlgorithms, manifest);
                writeAVPair(section, SHADigest, manifest);
                writeAVPair(section, MD5Digest, manifest);
                Iterator k = new PropertyList(section).propertyNamesList().iterator();
                while (k.hasNext()) {
                    String key = (String)k.next();
                    if (!key.equals(Name) && !key.equals(DigestAlgorithms) && !key.equals(SHADigest) && !key.equals(MD5Digest))
                        writeAVPair(section, key, manifest);
                }
                manifest.println();
                TimeSharer.yield();
            }
        } // manifest != null
    }

    /** Write a single name/value pair in manifest section. */
    public void writeAVPair(Properties section, String name, PrintWriter out) throws Exception {
        String value = section.getProperty(name);
        // Values are written on one line with no line-length wrapping, so a long name becomes a
        // single long line.
        if (value != null)
            out.println(name + ':' + Space + value);
    }

    /**
     * Create a single section that describes a file and return it.
     * The section is not added to any manifest.
     *
     * @filename Must be a path relative to the jar represented by this manifest
     * Does allow path to files outside of jar, but not ones where
     * the relative path is '..'
     */
    public static Properties createSection(String realPath, String filename) {
        Properties section = null;
        try {
            File file = new File(realPath);
            // Open the specified file to be included in the manifest (SHA1 and MD5)
            FileInputStream fileInput = new FileInputStream(file.getPath());
            MessageDigest shaDigester = MessageDigest.getInstance("SHA");
            MessageDigest md5Digester = MessageDigest.getInstance("MD5");
            DigestInputStream shaInput = new DigestInputStream(fileInput, shaDigester);
            // Each read through md5Input passes through shaInput first, so one pass over the file
            // updates both digests.
            DigestInputStream md5Input = new DigestInputStream(shaInput, md5Digester); // chained behind shaInput

            // Read the file to update the digests
            byte[] buf = new byte[30000];

            // Read the digests
            int bytesRead = md5Input.read(buf);
            // The read that hits EOF returns -1, and that value is added to the total, so the
            // logged count is one less than the real byte count. An empty file logs -1.
            long totalBytesRead = bytesRead;
            while (bytesRead > 0) {
                TimeSharer.yield();
                bytesRead = md5Input.read(buf);
                totalBytesRead += bytesRead;
            }
            log("totalBytesRead: " + String.valueOf(totalBytesRead));
            // filename.replace Windows' path separator chars with '/'
            filename = filename.replace(File.separatorChar, '/');
            // filename.replace dangerous chars
            filename = filename.replace(':', '|');
            
            // Create a separate Properties for each entry
            section = new Properties();
            // add the required entries
            section.put(Name, filename);
            section.put(DigestAlgorithms, "SHA MD5");
            // digest() resets each digester, so each stream's digest can be taken only once for a
            // given read.
            section.put(SHADigest, base64(shaInput));
            section.put(MD5Digest, base64(md5Input));
            log("created section for " + filename + " (" + realPath + ")");

            md5Input.close(); // closes underlying stream and the streams under that
            shaInput.close(); // closes underlying stream and the streams under that
            fileInput.close(); // Aldready closed
        } catch (Exception e) {
            // On any failure (missing file, unknown algorithm) null is returned, so callers must
            // check before addSection().
            log("Error adding entry to manifest " + filename);
            log(e);
        }
        return section; // not in the manifest yet
    }

//*******************************************
//                 Parsing
//*******************************************

    /**
     *
     * Read a manifest from a stream. Then close the stream.
     *
     * This should only be used for reading the manifest. For manifests that
     * will be read, edited and saved use the constructor w/zipfile.
     *
     * This does not confirm the sizes of files in the jar.
     *
     * Lines may be delimited by either CR, CR-LF, or LF.
     *
     * @in A stream of bytes for parsing.
     * @exceptions JarException - if there's a problem parsing.
     */
    public void parseManifest(InputStream in) throws JarException {
        // Set before parsing and left true even if parsing fails.
        this.isJar = true; // default
        this.lineNumber = 1; // first line
        log("started to parse manifest");
        try {
            this.in = in;
            try {
                // The first section is always taken as the header, even when it holds Name
                // attributes.
                if (moreTokens()) { // first section of manifest == global attrs
                    this.headerSection = parseSection();
                }
                log("starting to add sections");
                // When canceled, parsing stops and the sections read so far are kept.
                while (moreTokens() && !canceled) { // seperate jar/file sections
                    this.addSection(parseSection());
                    TimeSharer.yield();
                }
                log("finished adding sections");
            } catch (IOException e) {
                e.printStackTrace();
                throw new JarException("Unable to parse manifest at line " +
                        lineNumber + ": " + e);
            }
            // The stream is closed only on success; after a parse error it is left open for the
            // caller.
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw new JarException("Manifest stream not readable: " + e);
        }
        log("finished parsing manifest");
    }

    public static String getManifestPathname() {
        return MetaInformationPathname + '/' + ManifestFilename;
    }

    public static String getManifestDirname() {
        return MetaInformationPathname;
    }

    public static String getManifestFilename() {
        return ManifestFilename;
    }

    // Parse a section, which can be header or a name section.
    // Parsing starts and ends at the beginning of lines ( >= 0)
    Properties parseSection() throws JarException, IOException {
        log("starting to parseSection");
        Properties section = new Properties();
        int token = nextToken();
        // A leading EOL ends the section at once, which gives an empty Properties for an extra
        // blank line.
        while (token != EOL && token != EOF && !canceled) {
            pushBack(token);
            parseAvPair(section);
            token = nextToken(); // find EOF or EOL
            TimeSharer.yield();
        }
        // At EOF or EOL
        while (token == EOL && token != EOF && !canceled) { // skip blank lines
            token = nextToken(); // at start of next line
            TimeSharer.yield();
        }
        // At start of first or later line
        pushBack(token);
        log("finished parseSection");
        return section;
    }

    // Parse a name/value pair and store in the section. Lines that start with
    // a space continue the value of the current pair.
    void parseAvPair(Properties section) throws JarException, IOException {
        log("starting to parseAvPair");
        StringBuffer name = new StringBuffer();

        int token = nextToken(); // read the name up to the colon
        // Names may hold any byte except ':' and line ends; bytes are cast straight to char, so
        // only single-byte encodings come through unchanged.
        while (token != Colon && token != EOL && token != EOF  && !canceled) {
            name.append((char)token);
            token = nextToken();
            TimeSharer.yield();
        }
        if (!canceled) {
            // Good name
            if (token != Colon) {
                throw new JarException("Colon expected in manifest at line " + lineNumber);
            }
            // Check for required space
            token = nextToken();
            // Exactly one space must follow the colon. Further spaces become part of the value.
            if (token != Space) {
                throw new JarException("Space expected in manifest at line " + lineNumber);
            }

            // important! value will continue until token == EOF or non-space at
            // beginning of the line
            StringBuffer value = new StringBuffer(); // write answer to here
            boolean more = true;
            token = nextToken();
            while (more) {
                if (token == EOL) { // found new line; attr finished or more ahead
                    token = nextToken(); // first char on new line
                    // A leading space on the next line marks a continuation; that space is dropped
                    // and the text is joined with no separator.
                    if (token != Space) { // found a new AV pair
                        // done, so push back the first char on the next line
                        more = false;
                        pushBack(token);
                        section.put(name.toString(), value.toString());
                        log("   attribute: " + name.toString() + " value: " + value.toString());
                    }
                } else if (token == EOF) {
                    // Reaching EOF ends the loop without storing the pair, so a last value with no
                    // line ending is lost.
                    more = false;
                } else { // any other char just adds to the value
                    value.append((char)token);
                }
                if (more)
                    token = nextToken(); // to start of next line or EOF
                TimeSharer.yield();
            } // while more ... loop through value
        }
        log("finished parseAvPair");
    }

    // Are there any chars left to parse?
    boolean moreTokens() {
        try {
            int next = nextToken();
            pushBack(next);
            // EOF is "sticky": nextToken leaves it pushed back, so repeated calls keep returning
            // false rather than reading the stream again.
            return (next != EOF);
        } catch (Exception e) {
            return false;
        }
    }

    // "Pulls" the next token from the stream and returns it.
    // After the ASCII characters are read, another call to this returns EOF (-1).
    int nextToken() throws IOException {
        int token;
        if (isPushedBack) {
            token = pushedBackToken;
            // An EOF pushback is never cleared, so every later call returns EOF without touching
            // the stream.
            if (token != EOF)
                isPushedBack = false;
        } else {
            if (isPushedBackRaw) {
                token = pushedBackTokenRaw;
                isPushedBackRaw = false;
            } else
                token = in.read();
            // A lone CR is taken as a line end. The byte after it goes to a separate raw slot, so
            // a normal pushBack can still be used.
            if (token == CarriageReturn) { // 0x0d
                token = in.read();
                if (token != EOL) {  // 0x0a
                    // The raw slot goes through the CR check again, so "\r\r" counts as two line
                    // ends.
                    pushBackRaw(token);
                    token = EOL;
                }
            }
            // Line numbers count only tokens read from the stream; tokens replayed from pushback
            // are not counted again.
            if (token == EOL) {
                lineNumber++;
            }
            if (token == EOF)
                pushBack(token);
        }
        return token;
    }

    // Create a digest attribute
    private static String base64(DigestInputStream digestInput) {
        return Base64.toString(digestInput.getMessageDigest().digest());
    }

    // A little support for one token look-ahead
    void pushBack(int token) {
        isPushedBack = true;
        pushedBackToken = token;
    }
    void pushBackRaw(int token) {
        isPushedBackRaw = true;
        pushedBackTokenRaw = token;
    }

    // Quit ASAP
    public void setCancel(boolean cancel) {
        // Loops check this flag between tokens, so cancel from another thread is seen late; the
        // field is not volatile.
        this.canceled = cancel;
    }
    public boolean isCanceled() {
        return this.canceled;
    }

    private static void log(String message) {
        if (JarManifest.jarManifestLog != null)
            JarManifest.jarManifestLog.write(message);
    }

    private static void log(Exception e) {
        if (JarManifest.jarManifestLog != null)
            JarManifest.jarManifestLog.write(e);
    }
}
