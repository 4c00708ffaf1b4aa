/*
 * Extracts zip archives into a directory, writes a directory's entries into a zip stream, and
 * opens cached ZipFile handles with entry lookup. Unzip overloads narrow a path or stream down to
 * a ZipInputStream, and zip overloads widen a path into a ZipOutputStream. Every directory and
 * file created while unzipping goes into the shared static files list, which cleanupFiles deletes.
 * Messages go to a lazily created log and are echoed to textDisplay when one is set.
 */
package com.valbeza.io;

import com.valbeza.lang.TimeSharer;
import com.valbeza.ui.TextDisplayable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Zipper {
	/**
	 * Keyed by the exact path string given to getZipFile; entries are never removed, so later
	 * calls reuse the same ZipFile.
	 */
	static Hashtable zipFileCache = new Hashtable();
	static List badZipFileCache = new Vector();
	static Log zipLog;
	static List files = new Vector();
	static TextDisplayable textDisplay;

	// unzip
	/**
	 * Unzips the files to the current directory
	 */
	public static void unzipFiles(String zipFilePath) throws Exception {
		unzipFilesToDirectory(zipFilePath, System.getProperty("user.dir"));
	}

	public static void unzipFilesToDirectory(String zipFilePath, File dir) throws Exception {
		unzipFilesToDirectory(zipFilePath, dir.getPath());
	}

	public static void unzipFilesToDirectory(String zipFilePath, String dirPath) throws Exception {
		FileInputStream zipFile = new FileInputStream(zipFilePath);
		// Any failure while extracting is swallowed here, so the caller sees only errors from
		// opening or closing the file.
		try {
			unzipFilesToDirectory(zipFile, dirPath);
		} catch (Exception e) {
			// errors are ignored
		}
		if (zipFile != null) {
			zipFile.close();
		}
	}

	public static void unzipFilesToDirectory(InputStream zipInput, String dirPath) throws Exception {
		ZipInputStream zip = new ZipInputStream(zipInput);
		unzipFilesToDirectory(zip, dirPath);
		zipInput.close();
	}

	public static void unzipFilesToDirectory(ZipInputStream zip, String dirPath) throws Exception {		
		ZipEntry entry = zip.getNextEntry();
		File file;
		FileOutputStream fileOutput;
		String name;
		int len,
			bufSize = 50 * 1000;
		byte[] buffer;
		while(entry != null) {
			name = entry.getName();
			// Entry names use '/' as separator; converting them lets File resolve nested names on
			// the host platform.
			name = name.replace('/', File.separatorChar);
			log("Unzipping " + name);
			file = new File(dirPath, name);
			// Names such as ../x can resolve outside dirPath; those entries are logged and skipped
			// but still closed so the next entry can be read.
			if (! isInsideDirectory(dirPath, file)) {
				log("Skipping entry outside of " + dirPath + ": " + name);
			} else {
			// make any missing subdirectories
			if (file.getParent() != null) {
				makeDirs(file.getParent());
			}
			// Directory entries only need creating; a file entry whose target is an existing
			// directory is neither written nor recorded.
			if (entry.isDirectory()) {
				makeDirs(file.getPath());
			} else if (! file.isDirectory()) {
				// add the file to this list so we can delete it when we're done
				addToCleanupFiles(file);
				// create the file, and write it to disk
				fileOutput = new FileOutputStream(file);
				buffer = new byte[bufSize];
				len = zip.read(buffer, 0, bufSize);
				while (len >= 0) {
					fileOutput.write(buffer, 0, len);
					if (zip.available() > 0) {
						len = zip.read(buffer, 0, bufSize);
					} else {
						len = 0;
					}
				}
				fileOutput.close();
			}
			}
			zip.closeEntry();
			entry = zip.getNextEntry();
			TimeSharer.yield();
		}
		zip.close();
	}
	
	// zip

	/**
	 * Zips all files from a given directory into a new zip file
	 */
	public static void zipFilesFromDirectory(String zipFilePath, File dir) throws Exception {
		zipFilesFromDirectory(zipFilePath, dir.getPath());
	}

	public static void zipFilesFromDirectory(String zipFilePath, String dirPath) throws Exception {
		FileOutputStream zipFile = new FileOutputStream(zipFilePath);
		zipFilesFromDirectory(zipFile, dirPath);
	}

	public static void zipFilesFromDirectory(OutputStream zipOutput, String dirPath) throws Exception {
		ZipOutputStream zip = new ZipOutputStream(zipOutput);
		zipFilesFromDirectory(zip, dirPath);
		zipOutput.close();
	}

	public static void zipFilesFromDirectory(ZipOutputStream zip, String dirPath) throws Exception {
		zipFilesFromDirectory(zip, dirPath, true);
	}

	public static void zipFilesFromDirectory(ZipOutputStream zip, String dirPath, boolean closeAfterZipping) throws Exception {
		File dir = new File(dirPath);
		String[] files = dir.list();
		// Only the top-level names of dirPath are listed; each is passed with its bare name and
		// dir to FileSystem.copyFileToZipStream.
		for (int i = 0; i < files.length; i = i + 1) {
			String filename = files[i];
			FileSystem.copyFileToZipStream(new File(dir, filename), filename, dir, zip);
		}
		// Callers that append more entries pass false and must close the stream themselves, or the
		// archive's central directory is never written.
		if (closeAfterZipping) {
			zip.close();
		}
	}

	public static void setTextDisplay(TextDisplayable display) {
		textDisplay = display;
	}

	public static TextDisplayable getTextDisplay() {
		return textDisplay;
	}

	// zip utilities
	private static boolean isInsideDirectory(String dirPath, File file) throws IOException {
		// A null dirPath falls back to new File(""), whose canonical path is the working
		// directory.
		File dir = (dirPath == null) ? new File("") : new File(dirPath);
		String dirName = dir.getCanonicalPath();
		String fileName = file.getCanonicalPath();
		if (fileName.equals(dirName)) {
			return true;
		}
		// The trailing separator stops a sibling such as /out2/x from matching /out, while
		// /out/../etc/x canonicalizes to /etc/x and fails the prefix test.
		if (! dirName.endsWith(File.separator)) {
			dirName = dirName + File.separator;
		}
		return fileName.startsWith(dirName);
	}

	static void makeDirs(String dirPath) {
		File dir = new File(dirPath);
		if (! dir.exists()) {
			// Each missing directory is recorded before its parent, so cleanupFiles, deleting in
			// list order, tries the child first.
			addToCleanupFiles(dir);
			String parentPath = dir.getParent();
			if (parentPath != null) {
				makeDirs(parentPath);
			}
			dir.mkdir();
		}
	}

	// zip
	public static ZipFile getZipFile(String zipFilePath) {
		ZipFile zf = null;
		try {
			zf = (ZipFile) zipFileCache.get(zipFilePath);
			// A missing path leaves zf null and is reported as bad instead of throwing.
			if (zf == null) {
				File file = new File(zipFilePath);
				if (file.exists()) {
					zf = new ZipFile(zipFilePath);
				}
			}
			if (zf != null) {
				zipFileCache.put(zipFilePath, zf);
			} else {
				logBadZipFile(zipFilePath);
			}
		} catch (Exception e) {
			logBadZipFile(zipFilePath);
			log(e);
		}
		return zf;
	}

	public static ZipEntry getZipEntry(ZipFile zf, String filePath) {
		ZipEntry entry = null;
		try {
			if (zf != null) {
				entry = zf.getEntry(filePath);
				if (entry == null) {
					// Zip entry names use '/', so the lookup is retried with the platform
					// separator replaced.
					entry = zf.getEntry(filePath.replace(File.separatorChar, '/'));
				}
				if (entry == null) {
					log("Unable to get entry from archive: " + filePath + " from " + zf.getName());
				}
			}
		} catch (Exception e) {
			log("Error getting entry from archive: " + filePath + " from " + zf.getName());
			log(e);
		}
		return entry;
	}

	static void logBadZipFile(String zipName) {
		if (! badZipFileCache.contains(zipName)) {
			badZipFileCache.add(zipName);
			log("Unable to open zip file: " + zipName);
		}
	}

	public static void addToCleanupFiles(String subdirPath) {
		addToCleanupFiles(new File(subdirPath));
	}

	public static void addToCleanupFiles(File file) {
		if (files == null) {
			files = new Vector();
		}
		files.add(file);
	}

	/**
	 * cleanup all of the temp files that are no longer needed
	 */
	public static void cleanupFiles() {
		if (files != null) {
			// Delete failures are ignored, and a directory still holding files is not removed; the
			// list is replaced either way, so such paths stop being tracked.
			for (Iterator i = files.iterator(); i.hasNext(); ) {
				((File) i.next()).delete();
				TimeSharer.yield();
			}
			files = new Vector();
		}
	}

	// logging
	private static void log(String line) {
		startLog();
		zipLog.write(line);
		if (textDisplay != null) {
			textDisplay.displayText(line);
		}
	}

	/**
	 * Exceptions go only to the log, not to textDisplay.
	 */
	private static void log(Exception e) {
		startLog();
		zipLog.write(e);
	}

	private static void startLog() {
		if (zipLog == null) {
			// Created on first use under TempFiles' default directory, which that call picks and
			// may create if none is set.
			File logDir = TempFiles.getDefaultDirectory();
			if (logDir != null) {
				zipLog = new Log(logDir.toString(), "zipper");
			} else {
				zipLog = new Log("zipper");
			}
		}
	}
}
