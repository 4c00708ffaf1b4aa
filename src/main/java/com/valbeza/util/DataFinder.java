package com.valbeza.util;

import com.valbeza.io.FixZipBugInputFilter;
import com.valbeza.io.ZipEntryInputStream;
import com.valbeza.io.Zipper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The <code>DataFinder</code> class is intended to locate resources
 * used by an application.  Its design allows locating resources in
 * a set of directories that may be specified or changed while
 * the application is running.  In other words, the contents of
 * the data path may be changed.
 * <p>
 * When asked to locate a resource, the <code>DataFinder</code> looks
 * for the resource first in the data path, if set.  Then, it looks
 * in various other locations, such as the classpath and using
 * getResource().
 */
public class DataFinder {

    private static final boolean debugging = false;

    /**
     * Directories searched in the order they were added; only existing directories are ever
     * stored.
     */
    static List datapath = new Vector();

    static boolean getResourceEnabled = true;
    static boolean datapathEnabled = true;
    static boolean classpathEnabled = true;

    /**
     * Creates a new data finder.
     */
    public DataFinder() {
    }

    /**
     * Gets an input stream for the specified resource name.
     *
     * @param resource the name of the resource for which to get
     * the input stream.
     * @return an input stream.
     */
    public static InputStream getStream(String resource) {

        // Searches in a fixed order: data path, getResource, class path, and finally the name as a
        // plain file. The first one found wins, so an earlier source hides later copies.
        InputStream is = null;

        debug("Getting stream for "+resource);

        if(is==null && datapathEnabled) {
            is = findInDatapath(resource);
        }
        if(is==null && getResourceEnabled) {
            is = findAsResource(resource);
        }
        if(is==null && classpathEnabled) {
            is = findInClasspath(resource);
        }
        // The plain-file lookup cannot be turned off, and relative names resolve against the
        // working directory.
        if(is==null) {
            is = findAsFile(resource);
        }
        if(is==null) {
            debug("Unable to find stream for resource: "+resource);
        }
        else {
            debug("Got stream for resource: "+resource);
        }
        // Null when no source has the resource; the caller owns the stream and must close it.
        return is;
    }

    /**
     * Adds the specified directory to the data path.
     *
     * @param directory the name of the directory to add to the path.
     */
    public static synchronized void addDirectory(String directory) {
        addDirectory(new File(directory));
    }

    /**
     * Adds the specified directory to the data path.
     *
     * @param directory the directory to add to the path.
     */
    public static synchronized void addDirectory(File directory) {
        // Names that are not directories are dropped without notice.
        if (directory.isDirectory()) {
            datapath.add(directory);
        }
    }

    public static boolean isGetResourceEnabled() {
        return getResourceEnabled;
    }

    public static void setGetResourceEnabled(boolean isEnabled) {
        getResourceEnabled = isEnabled;
    }

    public static boolean isDatapathEnabled() {
        return datapathEnabled;
    }

    public static void setDatapathEnabled(boolean isEnabled) {
        datapathEnabled = isEnabled;
    }

    public static boolean isClasspathEnabled() {
        return classpathEnabled;
    }

    public static void setClasspathEnabled(boolean isEnabled) {
        classpathEnabled = isEnabled;
    }

    /**
     * Returns an input stream for the specified resource, if
     * found in the current data path.
     *
     * @param resource the name of the resource.
     */
    private static InputStream findInDatapath(String resource) {

        FileInputStream fis = null;

        debug("Searching for resource in data path");

        // Stops at the first directory that can open the resource.
        synchronized (datapath) {
            for (Iterator i = datapath.iterator(); fis == null && i.hasNext();) {
                File dir = (File) i.next();
                fis = getFileStream(dir, resource);
                debug("   "+dir.getPath());
                Thread.yield();
            }
        }

        if(fis==null) {
            debug("Not in datapath");
        }
        return fis;
    }

    /**
     * Returns an input stream for the specified file.
     *
     * @param resource the name of the file.
     */
    private static InputStream findAsFile(String resource) {

        FileInputStream fis = null;

        debug("Searching for resource as a file");

        try {
            fis = new FileInputStream(new File(resource));
            if(fis==null) {
                debug("Not an ordinary file");
            }
        }
        catch(Exception e) {
            debug(e);
        }

        return fis;
    }

    /**
     * Returns an input stream for the resource, if found by the
     * current classloader.
     */
    private static InputStream findAsResource(String resource) {

        InputStream is = null;

        debug("Searching for resource as a resourceStream");

        is = new DataFinder().getClass().getResourceAsStream(resource);
        if(is==null) {
            debug(resource+" not found by getResourceAsStream");
        }

        // Falls back to the URL form; when getResource returns null, the resulting exception is
        // caught and null is returned.
        if(is==null) {
            try {

                URL url = new DataFinder().getClass().getResource(resource);
                is = url.openStream();
            }
            catch(Exception e) {
                debug(e);
            }
        }
        return is;
    }

    /**
     * Returns an input stream for the specified resource, if
     * found in the current classpath.
     *
     * @param resource the name of the resource.
     */
    private static InputStream findInClasspath(String resource) {

        InputStream is = null;

        debug("Searching for resource in classpath");

        String path = System.getProperty("java.class.path", "");
        PathIterator iter = new PathIterator(path);

        // Each class path entry is tried either as a directory or as a zip or jar file.
        while (is == null && iter.hasNext()) {

            String element = (String) iter.next();
            debug("   "+element);

            File file = new File(element);
            if (file.isDirectory()) {
                is = getFileStream(file, resource);
            }
            else {
                // Get zipped file entry
                ZipFile zipFile = Zipper.getZipFile(element);
                if(zipFile!=null) {
                    ZipEntry zipEntry = Zipper.getZipEntry(zipFile, resource);
                    if(zipEntry!=null) {
                        try {
                            ZipEntryInputStream zipIs = new ZipEntryInputStream(zipFile, zipEntry);
                            is = new FixZipBugInputFilter(zipIs);
                        }
                        catch(Exception e) {
                            debug(e);
                        }
                    }
                }
            }
            Thread.yield();
        }

        if(is==null) {
            debug("Not in classpath");
        }
        return is;
    }

    private static FileInputStream getFileStream(File dir, String resource) {
        FileInputStream is = null;
        try {
            debug("Getting "+resource+" from "+dir.getPath());
            File file = new File(dir, resource);
            is = new FileInputStream(file);
        }
        catch(Exception e) {
            debug(e);
        }
        return is;
    }

    private static void debug(String msg) {
        if(debugging) {
            System.out.println(msg);
        }
    }

    private static void debug(Exception e) {
        if(debugging) {
            e.printStackTrace();
        }
    }

}
