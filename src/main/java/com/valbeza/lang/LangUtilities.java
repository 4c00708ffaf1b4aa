/*
 * Provides static helpers for loading classpath resources as streams, URLs, files and Swing icons,
 * plus a time-based long generator. Resource lookups try the DataFinder helper first, then this
 * class's own resource loading. Failures are not thrown: they are stored in one static error slot
 * that callers check with isError and read or reset afterwards. That slot is shared by every
 * caller in the process, so a caller must clear it before an operation to tell its own errors
 * apart from earlier ones.
 */
package com.valbeza.lang;

import com.valbeza.io.FileSystem;
import com.valbeza.io.TempFiles;
import com.valbeza.util.DataFinder;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.ImageIcon;

public class LangUtilities {
    /**
     * Applied on every call to getTempSerialVersionUID, so the timestamp is taken in GMT whatever
     * the default time zone is.
     */
    private static final TimeZone gmt = TimeZone.getTimeZone("GMT");
    /**
     * Produces 17 digits, which fit well inside a long's 19-digit range when parsed.
     */
    private static final SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    
    /**
     * The last recorded error is held in these two fields until clearError or another
     * rememberError call replaces it.
     */
    static Exception lastException = null;
    static String lastError = null;
    
    public static ImageIcon getImageIcon(String resource, String description)
    {
        ImageIcon icon = null;
        
        try {
            // the resource is copied to a file and the icon is loaded from that file
            boolean copied = true;
            File tempFile = null;
            
            // The icon's file goes under the temp directory, unless that directory is the working
            // directory, where the home directory is used.
            File tempDir = TempFiles.getDefaultDirectory();
            File currentDir = new File(System.getProperty("user.dir", "."));
            // if the temp dir is the current dir, use the user's home dir instead
            if (tempDir.getPath().equals(currentDir.getPath())) {
                String userDir = System.getProperty("user.home", currentDir.getPath());
                tempDir = new File(userDir);
            }
            tempFile = new File(tempDir, resource);
            
            // Only a file this call is about to create is marked, so a file that already existed
            // is reused and left in place at exit.
            if (! tempFile.exists())
                // mark the temp file for deletion, even if we won't be able to load it
                tempFile.deleteOnExit();
            
            // if the temp file does not exist
            if (! tempFile.exists()) {
                try {
                    copied = FileSystem.getResourceAsFile(resource, tempFile.getPath());
                }
                catch (Exception ignore) {
                    copied = false;
                }
            }
            // copied is still true when the file already existed, so a leftover file is loaded
            // without copying the resource again.
            if (copied)
                icon = new ImageIcon(tempFile.getPath());
            
            // An empty or null description leaves the icon's default description unchanged.
            if (icon != null && description != null && description.length() > 0)
                icon.setDescription(description);
        }
        catch (Exception ignore) {
            // ignore resource file errors
        }
        // Returns null when any step throws; no error is recorded here.
        return icon;
    }
    /**
     * Copies the resource named by the last path element of name to the full path name; for
     * example "out/logo.png" copies resource "logo.png" to "out/logo.png". Returns false and
     * records an error if the resource is missing or the copy throws.
     */
    public static boolean getResourceAsFile(String name)
    {
        boolean rc = false;
        try 
        {
            File f = new File(name);
            InputStream istream = getResourceAsStream(f.getName());
            if (istream != null) {
                FileSystem.copyStreamToFile(istream, name);
                rc = true;
            }
            else {
                rememberError("Unable to get resource " + f.getName() + " as file " + name);
            }
        }
        catch (Exception e) {
            rememberError(e);
        }
        
        return rc;
    }
    

    /**
     * Resolves through Class.getResource, so a name without a leading slash is looked up relative
     * to this class's package, and one with a slash from the classpath root.
     */
    public static URL getResource(String file)
    {
        LangUtilities langUtilities = new LangUtilities();
        Class<? extends LangUtilities> c = langUtilities.getClass();
        return c.getResource(file);
    }
    
    /**
     * Tries up to three lookups in turn (DataFinder, the class's resource stream, then opening the
     * resource URL) and returns the first stream found, or null.
     */
    public static InputStream getResourceAsStream(String file)
    {
        InputStream stream = DataFinder.getStream(file);
        boolean success = true;
        
        if (stream == null) {
            try {
                // load through the class of a new instance
                LangUtilities langUtilities = new LangUtilities();
                Class<? extends LangUtilities> c = langUtilities.getClass();
                stream = c.getResourceAsStream(file);
            }
            catch (Exception e) {
                success = false;
            }
            
        }
        // A failed class lookup also leaves stream null, so this fallback runs whenever the first
        // two lookups gave nothing.
        if (stream == null || success == false) {
            try {
                URL url = getResource(file);
                if (url != null)
                    stream = url.openStream();
            }
            catch (Exception e) {
                rememberError(e);
            }
        }
        return stream;
    }
    
    public static long getTempSerialVersionUID() 
    {
        df.setTimeZone(gmt);
        // Adds 0 to 999 to the numeric timestamp, so two calls in the same millisecond can still
        // give different values.
        return Long.parseLong(df.format(new Date())) + (int)(Math.random() * 1000);
    }
    
    public static boolean isError()
    {
        // True when either field is set; a message-only error leaves the exception null.
        return (lastException != null || lastError != null);
    }
    public static Exception getLastException()
    {
        return lastException;
    }
    public static String getLastError()
    {
        return lastError;
    }
    public static void clearError()
    {
        lastException = null;
        lastError = null;
    }
    public static void rememberError(Exception e)
    {
        lastException = e;
        lastError = e.toString();
    }
    /**
     * Clears any stored exception, so getLastException returns null after a message-only error.
     */
    public static void rememberError(String msg)
    {
        lastException = null;
        lastError = msg;
    }
    public static void rememberError(String msg, Exception e)
    {
        lastException = e;
        lastError = msg;
    }
}
