package com.valbeza.io;

import com.valbeza.lang.LangUtilities;
import com.valbeza.lang.TimeSharer;
import com.valbeza.runtime.OS;
import com.valbeza.ui.TextDisplayable;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.util.DataFinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.StringTokenizer;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JLabel;
import javax.swing.JProgressBar;

/**
 * Easy access to my favorite file operations
 */
public class FileSystem
{
  static boolean debugging = false;
  static Log fileSystemLog = null;
  static JProgressBar progressBar;
  static JLabel progressStatus;
  static String hostUrl;
  static TextDisplayable textDisplay;

  /**
   * Look for a file in the PATH, returning the full pathname or an empty
   * string if not found.
   */
  public static String findFileInPath(String fileName)
  {
    // Stays empty unless a PATH entry names an existing non-directory file; the first match in
    // PATH order wins.
    String result = "";

    String systemPath = OS.getSystemPath();
    if (systemPath != null && systemPath.length() > 0) {
      StringTokenizer paths = new StringTokenizer(systemPath, File.pathSeparator);

      // Stops at the first hit because result is only non-empty after a match.
      while (paths.hasMoreTokens() && result.length() <= 0) {
        String path = paths.nextToken();
        File file = new File(path, fileName);
        if (file.exists() && !file.isDirectory()) {
          result = file.getPath();
        }
      }
    }

    return result;
  }

  public static boolean removeFile(String pathname)
  {
    boolean success = true;

    try {
      success = (new File(pathname)).delete();
    } catch (Exception e) {
      success = false;
    }

    return success;
  }

  /**
   * Recursively remove the specified directory.
   */
  public static boolean removeDirectory(String dirname)
  {
    boolean success = false;

    if (dirname != null) {
      success = removeDirectory(new File(dirname));
    }

    return success;
  }

  /**
   * Recursively remove the specified directory.
   */
  public static boolean removeDirectory(File dir)
  {
    boolean success = true;

    // A root directory, or anything that is not a directory, is left alone and reported as
    // success.
    if (dir.isDirectory() && !isRootDirectory(dir)) {
      success = removeDirectoryContents(dir);
      // Contents removal can fail partway, so the directory delete is still tried and its result
      // replaces the earlier one.
      if (dir.exists()) {
        success = dir.delete();
      }
    }

    return success;
  }

  /**
   * Recursively remove the contents of the specified directory.
   */
  public static boolean removeDirectoryContents(String dirname)
  {
    boolean success = false;

    if (dirname != null) {
      success = removeDirectoryContents(new File(dirname));
    }

    return success;
  }

  /**
   * Recursively remove the contents of the specified directory.
   */
  public static boolean removeDirectoryContents(File dir)
  {
    boolean success = false;

    // Returns false for a root or for a non-directory, unlike removeDirectory, which returns true
    // there.
    if (dir.isDirectory() && !isRootDirectory(dir)) {
      success = removeFiles(dir);
      // Subdirectories are removed only if every plain file in this directory was deleted.
      if (success) {
        success = removeSubdirectories(dir);
      }
    }

    return success;
  }

  public static void copyFile(String sourcePathname, String destinationPathname)
    throws Exception
  {
    copyFile(new File(sourcePathname), new File(destinationPathname));
  }

  public static void copyFile(File source, String destinationPathname)
    throws Exception
  {
    copyFile(source, new File(destinationPathname));
  }

  public static void copyFile(String sourcePathname, File destination)
    throws Exception
  {
    copyFile(new File(sourcePathname), destination);
  }

  public static void copyFile(File source, File destination)
    throws Exception
  {
    // If the destination is a directory,
    // the new file's pathname will be in it.
    File newDestination = new File(destination.getPath());
    // A destination directory receives the file under the source's own name, e.g. copying a/x.txt
    // to dir b gives b/x.txt.
    if (newDestination.isDirectory()) {
      newDestination = new File(newDestination, source.getName());
    }

    // Check for copying to itself, however either path is written.
    if (newDestination.getCanonicalPath().equals(source.getCanonicalPath())) {
      log("Unable to copy " + newDestination.getPath() + " to itself");
    } else {
      FileOutputStream destinationStream = new FileOutputStream(newDestination);
      copyFileToStream(source, destinationStream);
      destinationStream.close();
    }
  }

  /**
   * Copy a single file to the specified outputStream.
   */
  public static void copyFileToStream(String sourcePathname, OutputStream destinationStream)
    throws Exception
  {
    copyFileToStream(new File(sourcePathname), destinationStream);
  }

  /**
   * Copy a single file to the specified outputStream.
   */
  public static void copyFileToStream(File source, OutputStream destinationStream)
    throws Exception
  {
    // Errors from copyStreams reach the caller once the source is closed, so a partial copy is
    // not taken for success.
    FileInputStream sourceStream = new FileInputStream(source);
    try {
      copyStreams(sourceStream, destinationStream);
    } catch (Exception e) {
      sourceStream.close();
      throw e;
    }
    if (sourceStream != null) {
      sourceStream.close();
    }
  }

  /**
   * Copy an input stream to a file.
   */
  public static void copyStreamToFile(InputStream sourceStream, String destinationPathname)
    throws Exception
  {
    copyStreamToFile(sourceStream, new File(destinationPathname));
  }

  /**
   * Copy an input stream to a file.
   */
  public static void copyStreamToFile(InputStream sourceStream, File destination)
    throws Exception
  {
    FileOutputStream destinationStream = new FileOutputStream(destination);
    copyStreams(sourceStream, destinationStream);
    destinationStream.close();
  }

  /**
   * Copy a single file to the specified outputStream.
   */
  public static void copyFileToZipStream(String sourcePathname, ZipOutputStream destinationStream)
    throws Exception
  {
    File file = new File(sourcePathname);
    copyFileToZipStream(file, file.getPath(), destinationStream);
  }

  /**
   * Copy a single file to the specified outputStream.
   */
  public static void copyFileToZipStream(
    File source,
    String sourceZipPathname,
    ZipOutputStream destinationStream
    )
    throws Exception
  {
    copyFileToZipStream(source, sourceZipPathname, null, destinationStream);
  }

  /**
   * Copy a single file to the specified outputStream.
   */
  public static void copyFileToZipStream(
    File source,
    String sourceZipPathname,
    File sourceDirectory,
    ZipOutputStream destinationStream
    )
    throws Exception
  {
    // Directories recurse with entry names made relative to sourceDirectory; with a null
    // sourceDirectory each child keeps its full path as its entry name.
    if (source.isDirectory()) {
      File dir = source;
      String list[] = dir.list();
      for (int i = 0; i < list.length; i++) {
        String filename = list[i];
        File child = new File(dir, filename);
        copyFileToZipStream(child, getRelativePathname(sourceDirectory, child), sourceDirectory, destinationStream);
      }
    } else if (source.isFile() && source.canRead()) {
      FileInputStream sourceStream = new FileInputStream(source);
      try {
        // Zip entry names use '/' on every platform, so the local separator is replaced.
        String zipPathname = sourceZipPathname.replace(File.separatorChar, '/');
        debug("com.valbeza.io.FileSystem.copyFileToZipStream: zipping " + source.getPath() + " to " + zipPathname);
        ZipEntry entry = new ZipEntry(zipPathname);
        // The entry size is set from the file length before writing, so the bytes copied must
        // match that length.
        entry.setSize(source.length());
        destinationStream.putNextEntry(entry);
        copyStreams(sourceStream, destinationStream);
        destinationStream.closeEntry();
      } catch (Exception e) {
        debug("unexpected exception copyFileToZipStream: " + source.getPath());
        sourceStream.close();
        throw e;
      }
      if (sourceStream != null) {
        sourceStream.close();
      }
    } else {
      debug("com.valbeza.io.FileSystem.copyFileToZipStream: unable to read " + source.getPath());
    }
  }

  public static void appendFile(File source, File destination)
    throws Exception
  {
    // If the destination is a directory, then the new file's pathname is there.
    File newDestination = destination;
    if (destination.isDirectory()) {
      newDestination = new File(destination.getPath(), source.getName());
    }

    // Check for copying to itself, however either path is written.
    if (newDestination.getCanonicalPath().equals(source.getCanonicalPath())) {
      log("Unable to append " + newDestination.getPath() + " to itself");
    } else {
      // Opened in append mode, so an existing destination keeps its bytes and the source is added
      // at the end.
      FileOutputStream destinationStream = new FileOutputStream(newDestination.getPath(), true);
      FileSystem.copyFileToStream(source, destinationStream);
      destinationStream.close();
    }
  }

  public static void createEmptyFile(File source)
    throws Exception
  {
    // An existing file is truncated to zero length; a directory is left untouched.
    if (!source.isDirectory()) {
      FileOutputStream destinationStream = new FileOutputStream(source);
      destinationStream.close();
    }
  }

  public static String getRelativePathname(File rootDir, File pathname)
    throws Exception
  {
    String basePathname;
    String result = pathname.getPath();

    // Strip the base pathname.
    if (rootDir != null) {
      basePathname = rootDir.getPath();
      result = pathname.getPath();

      // This is a plain prefix test, so root "/a/b" also strips "/a/bc/x" down to "c/x".
      if (result.startsWith(basePathname)) {
        result = result.substring(basePathname.length());
      }

      // Strip an initial path separator.
      if (result.startsWith(File.separator)) {
        result = result.substring(File.separator.length());
      }
    }
    debug("com.valbeza.io.FileSystem.getRelativePathname:" + result + " is from " + rootDir + " and " + pathname);
    return result;
  }

  public static void copyDirectory(String sourcePathname, String destinationPathname)
    throws Exception
  {
    copyDirectory(new File(sourcePathname), new File(destinationPathname));
  }

  public static void copyDirectory(File source, String destinationPathname)
    throws Exception
  {
    copyDirectory(source, new File(destinationPathname));
  }

  public static void copyDirectory(String sourcePathname, File destination)
    throws Exception
  {
    copyDirectory(new File(sourcePathname), destination);
  }

  public static void copyDirectory(File source, File destination)
    throws Exception
  {
    // Make sure the source and destination directories exist.
    if (source.exists() && source.isDirectory() && destination.exists()) {
      String list[] = source.list();
      for (int i = 0; i < list.length; i++) {
        File sourceChild = new File(source, list[i]);
        File destinationChild = new File(destination, list[i]);
        if (sourceChild.isDirectory()) {
          // An existing destination subdirectory is reused; if mkdirs fails, that whole subtree is
          // skipped without an error.
          if (destinationChild.exists() && destinationChild.isDirectory() ||
              destinationChild.mkdirs()) {
            copyDirectory(sourceChild, destinationChild);
          }
        } else {
          copyFile(sourceChild.getPath(), destinationChild.getPath());
        }
      }
    }
  }

  public static void copyStreams(InputStream sourceStream, OutputStream destinationStream)
    throws Exception
  {
    byte buffer[] = new byte[50000];
    int chunk = read(sourceStream, buffer);
    while (chunk > 0) {
      // The progress value passed here is the chunk size, not a percentage; only the final call
      // sends 100.
      setProgressBar(chunk);
      destinationStream.write(buffer, 0, chunk);
      chunk = read(sourceStream, buffer);
      TimeSharer.yield();
    }
    setProgressBar(100);
    setProgressStatus("100%");
  }

  public static void copyStreams(InputStream sourceStream, OutputStream destinationStream, long size)
    throws Exception
  {
    byte buffer[] = new byte[50000];
    // The cast limits size to int range; a size over 2 GB wraps and the copy ends early.
    int bytesLeft = (int)size;
    int chunk = bytesLeft;
    if (chunk > buffer.length) {
      chunk = buffer.length;
    }
    // Reading at most bytesLeft bytes stops at size even if the stream holds more, e.g. size
    // 120000 reads 50000, 50000, then 20000.
    chunk = read(sourceStream, buffer, chunk);
    while (chunk > 0) {
      setProgressBar(chunk);
      destinationStream.write(buffer, 0, chunk);
      bytesLeft = bytesLeft - chunk;
      chunk = bytesLeft;
      if (chunk > buffer.length) {
        chunk = buffer.length;
      }
      chunk = read(sourceStream, buffer, chunk);
      TimeSharer.yield();
    }
    setProgressBar(100);
    setProgressStatus("100%");
  }

  /**
   * Find a resource and save it as a file.
   * This is a convenience function.  It calls getResourceAsStream and getFile.
   */
  public static boolean getResourceAsFile(String resourcePathname)
    throws Exception
  {
    return getResourceAsFile(resourcePathname, null);
  }

  /**
   * Find a resource and save it as a file.
   * This is a convenience function.  It calls getResourceAsStream and getFile.
   */
  public static boolean getResourceAsFile(String resourcePathname, String destPathname)
    throws Exception
  {
    boolean status = false;

    // Without a destination, a file already present at the resource path counts as found and
    // nothing is extracted.
    if (destPathname == null) {
      destPathname = resourcePathname;
      if ((new File(resourcePathname)).exists()) {
        status = true;
        log("found " + resourcePathname);
      }
    }

    if (!status) {
      InputStream resourceStream = getResourceAsStream(resourcePathname);
      File destination = new File(destPathname);
      if (destination.isDirectory()) {
        // A directory destination gets the resource's full pathname appended below it.
        destination = new File(destPathname, resourcePathname);
      }
      status = (resourceStream != null) && getFile(destination.getPath(), resourceStream);
      if (resourceStream != null) {
        resourceStream.close();
      }
    }

    return status;
  }

  /**
   * Open a resource as a stream, first via DataFinder and then
   * via LangUtilities.  Returns null if the resource is not found.
   */
  public static InputStream getResourceAsStream(String pathname)
  {
    InputStream result;

    log("searching for " + pathname + " via DataFinder");
    result = DataFinder.getStream(pathname);
    if (result == null) {
      log("searching for " + pathname + " via LangUtilities");
      result = LangUtilities.getResourceAsStream(pathname);
    }
    if (result == null) {
      log(LangUtilities.getLastException());
    }

    return result;
  }

  /**
   * Find a resource via LangUtilities, logging the last exception
   * if it is not found.
   */
  public static URL getResource(String pathname)
  {
    URL result = LangUtilities.getResource(pathname);

    if (result == null) {
      log(LangUtilities.getLastException());
    }

    return result;
  }

  /**
   * Find and get a file from the server.
   * This is a convenience function.  It calls getFileStream and getFile.
   */
  public static boolean getFile(String filename)
    throws Exception
  {
    boolean status = false;
    InputStream in = null;

    in = getFileStream(filename);
    if (in != null) {
      status = getFile(filename, in);
      in.close();
    }

    return status;
  }

  /**
   * Copy a file from an input stream
   */
  public static boolean getFile(String newFilename, InputStream in)
    throws Exception
  {
    boolean status = false;
    int len = 0;
    FileOutputStream out;
    byte [] buf = new byte[50000];

    if (in != null) {
      debug("Saving input stream as " + newFilename);
      out = new FileOutputStream(newFilename);
      // Stops at the first read returning 0 or less, not only at end of stream (-1).
      len = in.read(buf);
      while (len > 0) {
        setProgressBar(len);
        out.write(buf, 0, len);
        len = in.read(buf);
        TimeSharer.yield();
      }
      out.close();
      // The input stream is closed here, so callers that close it again close it twice.
      in.close();
      status = true;
    } else {
      // A null stream is reported as an exception rather than as a false result.
      throw new NullPointerException();
    }

    return status;
  }

  /**
   * Open any file for input via the host or CLASSPATH.
   * This is a convenience function if you need to handle several possible
   * locations for each file.
   *
   * First try getResourceAsStream(), which would find "foo.png" in the JAR.
   * Then try a direct connection to a path on the server, such as
   * "http://www.host.example/foo.png"
   */
  public static InputStream getFileStream(String filename)
    throws Exception
  {
    int loops = 1;
    boolean status = false;
    InputStream in = null;

    // Each pass either sets status or counts a failed server attempt; after the fifth failure the
    // exception is rethrown.
    while (!status) {

      // Look locally first.
      try {
        InputStream resourceStream = getResourceAsStream(filename);
        if (resourceStream != null) {
          in = new LineEndingInputFilter(filename, resourceStream);
          status = true;
        }
      } catch (Exception e) {
        log("getFileStream: File not found: " + filename, e);
      }

      // Look on the server if hostUrl is set and the file wasn't found locally.
      if (hostUrl != null && hostUrl.length() > 0 && (in == null || status == false)) {
        try {
          in = getFileStreamFromUrl(filename);
          status = true;
        } catch (FileNotFoundException e) {
          log(e);
          try {
            in = getResourceAsStream(filename);
          } catch (Exception e2) {
            log("getFileStream: Resource not found: " + filename, e2);
          }
          status = true;
        } catch (UnknownHostException e) {
          logError("getFileStream: Host not found: " + hostUrl);
          status = true;
        } catch (Exception e) {
          log("getFileStream: filename: " + filename + ", host url: " + hostUrl, e);
          if (loops >= 5) {
            String msg = "Unable to load " + filename;
            logError(msg + ": " + e);
            throw e;
          } else {
            String msg = "Trying again to get " + filename;
            logError(msg + ": " + e);
          }
          loops++;
        }
      } else {
        // Without a host there is nowhere else to look.
        status = true;
      }

      TimeSharer.yield();
    }

    return in;
  }

  public static int read(InputStream in)
    throws IOException
  {
    int result = -1;

    // Returns -1 whenever no bytes are available yet, even if the stream has not ended.
    if (in.available() > 0) {
      result = in.read();
    }

    return result;
  }

  public static int read(InputStream in, byte b[])
    throws IOException
  {
    return in.read(b);
  }

  public static int read(InputStream in, byte b[], int len)
    throws IOException
  {
    return in.read(b, 0, len);
  }

  public static boolean isRootDirectory(String pathname)
  {
    // Any failure, including a null pathname, is treated as a root so deletions refuse it.
    boolean root = true;

    try {
      root = File.separator.equals(pathname);
      // On Windows a drive root such as "C:\" also counts as a root.
      if (!root && OS.isWindows() && pathname.endsWith(":\\")) {
        root = true;
      }
    } catch (Exception e) {
      root = true;
    }

    return root;
  }

  public static boolean isRootDirectory(File dir)
  {
    return isRootDirectory(dir.getPath());
  }

  public static long getCrc(File source)
    throws Exception
  {
    log("computing crc for " + source.getPath());
    CRC32 checkSum = new CRC32();
    FileInputStream sourceStream = new FileInputStream(source);
    try {
      byte buffer[] = new byte[50000];
      long left = source.length();
      long size = left;
      int chunk;
      // Each read asks for at most the bytes still unread, so reading stops at the length recorded
      // at the start even if the file grows.
      if (left > buffer.length) {
        chunk = buffer.length;
      } else {
        chunk = (int)left;
      }
      log("file size: " + size);
      chunk = read(sourceStream, buffer, chunk);
      while (chunk > 0) {
        checkSum.update(buffer, 0, chunk);
        if (size > 0) {
          // Percent is computed before subtracting this chunk, so it shows progress before the
          // current chunk; e.g. size 200000 after 100000 bytes read gives 50.
          int percent = (int)(((size - left) * 100) / size);
          setProgressBar(percent);
          setProgressStatus(String.valueOf(percent));
        }
        left = left - chunk;
        if (left > buffer.length) {
          chunk = buffer.length;
        } else {
          chunk = (int)left;
        }
        chunk = read(sourceStream, buffer, chunk);
        TimeSharer.yield();
      }
      setProgressBar(100);
      setProgressStatus("100%");
    } catch (Exception e) {
      throw e;
    }
    if (sourceStream != null) {
      sourceStream.close();
    }

    return checkSum.getValue();
  }

  /**
   * Set a place on the web where support files are located.
   */
  public static void setHostUrl(String url)
  {
    FileSystem.hostUrl = url;
  }

  public static void setProgressBar(JProgressBar bar)
  {
    progressBar = bar;
  }

  public static JProgressBar getProgressBar()
  {
    return progressBar;
  }

  public static void setProgressStatus(JLabel label)
  {
    progressStatus = label;
  }

  public static JLabel getProgressStatus()
  {
    return progressStatus;
  }

  /**
   * Find out if files in a directory cannot be updated by writing a test file.
   */
  public static boolean isDirWriteProtected(String testdir)
  {
    boolean result = false;
    PrintWriter out;
    FileOutputStream fos;
    File file;

    // The probe file is written and then deleted; a directory counts as protected if writing
    // throws or the file does not exist afterwards.
    file = new File(testdir, "__jextest.zos");
    try {
      fos = new FileOutputStream(file.getPath());
      out = new PrintWriter(fos);
      out.println("ok");
      out.close();
      fos.close();
      result = !file.exists();
      file.delete();
    } catch (Exception e) {
      // If we failed, then the directory must be read only.
      result = true;
      log(testdir + " is write protected?", e);
    }

    return result;
  }

  private static InputStream getFileStreamFromUrl(String filename)
    throws Exception
  {
    InputStream result = null;
    URL resource;
    URLConnection conn;

    if (hostUrl != null && hostUrl.length() > 0) {
      try {
        // Create the resource.
        resource = new URL(hostUrl);
        // The filename is resolved relative to hostUrl, so a base without a trailing '/' replaces
        // its last path segment.
        resource = new URL(resource, filename);
        // Get the file from the server.
        log("Getting file stream from url " + resource);
        conn = resource.openConnection();
        conn.connect();
        result = conn.getInputStream();
        // Server streams go through LineEndingInputFilter with the flag set to false.
        result = new LineEndingInputFilter(result, false);
      } catch (Exception ex) {
        throw ex;
      }
    }

    return result;
  }

  private static boolean removeFiles(File dir)
  {
    boolean success = true;
    String list[] = dir.list();

    for (int i = 0; i < list.length; i++) {
      File file = new File(dir, list[i]);
      // Only plain files, and links, which are removed without following them, are deleted here;
      // subdirectories are handled by removeSubdirectories.
      if (!file.isDirectory() || java.nio.file.Files.isSymbolicLink(file.toPath())) {
        if (!file.delete()) {
          success = false;
          log("unable to delete file: " + file.getPath());
        }
      }
    }

    return success;
  }

  /**
   * Remove the subdirectories of the specified directory.
   */
  public static boolean removeSubdirectories(File dir)
  {
    boolean success = true;
    String list[] = dir.list();

    if (list != null) {
      for (int i = 0; i < list.length; i++) {
        // Skips "." and ".." if the listing includes them, so the walk cannot climb to the parent
        // or loop on itself.
        if (!list[i].equals(".") && !list[i].equals("..")) {
          File child = new File(dir, list[i]);
          if (child.isDirectory()) {
            if (removeDirectory(child.getAbsolutePath())) {
              if (textDisplay != null) {
                // Reports one unit of progress for each subdirectory removed.
                textDisplay.displayProgress(1);
              }
            } else {
              success = false;
              log("unable to delete dir: " + child.getPath());
            }
          }
        }
      }
    }

    return success;
  }

  static void setProgressBar(int progress)
  {
    if (progressBar != null) {
      UiLayoutUtilities.update(progressBar, progress);
    }
    if (textDisplay != null) {
      textDisplay.displayProgress(progress);
    }
  }

  static void setProgressStatus(String status)
  {
    if (progressStatus != null) {
      UiLayoutUtilities.update(progressStatus, status);
    }
  }

  static void log(String message)
  {
    startLogging();
    fileSystemLog.write(message);
    debug(message);
  }

  static void log(Exception e)
  {
    startLogging();
    fileSystemLog.write(e);
    if (debugging) {
      e.printStackTrace();
    }
  }

  static void log(String message, Exception e)
  {
    log(message);
    log(e);
  }

  static void logError(String message)
  {
    startLogging();
    fileSystemLog.write(message);
    debug(message);
  }

  static void startLogging()
  {
    if (fileSystemLog == null) {
      // The log is created lazily on first use, so every logging method calls this first.
      fileSystemLog = new Log("filesystem");
    }
  }

  private static void debug(String message)
  {
    if (debugging) {
      System.out.println(message);
    }
  }

  public static void setTextDisplay(TextDisplayable display)
  {
    textDisplay = display;
  }

  public static TextDisplayable getTextDisplay()
  {
    return textDisplay;
  }
}
