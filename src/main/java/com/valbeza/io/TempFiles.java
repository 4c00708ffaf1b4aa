package com.valbeza.io;

import com.valbeza.runtime.OS;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * TempFiles keeps track of files that only exist temporarily.
 */
public class TempFiles {
	static Log log;
	static List files = new Vector();
	static boolean cleanupEnabled = true;
	static File defaultDirectory = null;
	static String tempDirname = null;

	public static void makeDirs(String dirname) {
		makeDirs(new File(dirname));
	}

	/**
	 * Parents are created before the child, but the child is tracked first. That puts deeper
	 * directories ahead of their parents in the list.
	 */
	public static void makeDirs(File dir) {
		if (!dir.exists()) {
			TempFiles.add(dir);
			String parent = dir.getParent();
			if (parent != null) {
				makeDirs(parent);
			}
			dir.mkdir();
		}
	}

	public static void add(String filename) {
		add(new File(filename));
	}

	public static void add(List filesList) {
		File temp;
		for (Iterator i = filesList.iterator(); i.hasNext(); ) {
			temp = (File) i.next();
			files.add(temp);
			debug("Added " + temp.getPath());
		}
	}

	public static void add(String[] filenames) {
		if (filenames != null) {
			int numfiles = filenames.length;
			debug("Adding " + numfiles + " files");
			for (int i = 0; i < numfiles; i = i + 1) {
				TempFiles.add(filenames[i]);
			}
		}
	}

	public static void add(String subdirname, String[] filenames) {
		if (filenames != null) {
			int numfiles = filenames.length;
			debug("Adding " + numfiles + " files");
			for (int i = 0; i < numfiles; i = i + 1) {
				TempFiles.add(new File(subdirname, filenames[i]));
			}
		}
	}

	/**
	 * While cleanup is disabled, files are not tracked, so delete() will leave them in place.
	 */
	public static void add(File f) {
		if (cleanupEnabled) {
			debug("Added " + f.getPath());
			files.add(f);
		} else {
			debug("Unable to add " + f.getPath());
		}
	}

	/**
	 * Plain files go first so their directories can be empty by the time directories are removed.
	 * Anything that fails to delete stays tracked for a later call.
	 */
	public static void delete() {
		File file;
		List filesNotDeleted = new Vector();
		for (Iterator i = files.iterator(); i.hasNext(); ) {
			file = (File) i.next();
			// only remove files.  we'll handle directories in the next pass
			if (file.exists() && ! file.isDirectory()) {
				// remove it
				if (file.delete()) {
					debug("Deleted " + file.getPath());
				} else {
					debug("Unable to delete " + file.getPath());
					filesNotDeleted.add(file);
				}
			}
		}
		for (Iterator i = files.iterator(); i.hasNext(); ) {
			file = (File) i.next();
			if (file.exists() && file.isDirectory()) {
				// a directory is being deleted
				deleteEmptySubdirs(file, filesNotDeleted);
				// remove it (will only delete if it is empty)
				if (file.delete()) {
					debug("Deleted directory " + file.getPath());
				} else {
					debug("Unable to delete directory " + file.getPath());
					filesNotDeleted.add(file);
				}
			}
		}
		files = filesNotDeleted;
	}

	/*
	 * Returns a tracked temporary file with an absolute path, or under
	 * the default temp directory.
	 *
	 * @see getDefaultDirectory()
	 */
	public static File getFile(File file) {
		return getFile(file.getPath());
	}

	public static File getFile(String filename) {
		File tempFile = null;
		String driveLetterPathname = ":" + File.separator;
		// On Windows, a ":\" after the first character, as in "C:\x", also counts as absolute.
		if (filename.startsWith(File.separator) ||
				(OS.isWindows() && filename.indexOf(driveLetterPathname) > 0)) {
			// absolute path
			tempFile = new File(filename);
		} else {
			// otherwise, needs to be under the temp directory
			tempFile = new File(getDefaultDirectory(), filename);
		}
		add(tempFile);
		return tempFile;
	}

	public static void setDefaultDirectory(String dirname) {
		setDefaultDirectory(new File(dirname));
	}

	public static void setDefaultDirectory(File dir) {
		defaultDirectory = dir;
	}

	public static File getDefaultDirectory() {
		if (defaultDirectory == null) {
			defaultDirectory = new File(getDefaultTempDirectory());
		}
		return defaultDirectory;
	}

	/**
	 * @return The name and absolute path of this run's temporary directory.
	 */
	public static String getTempDirectory(String versionVendor) {
		// The directory is resolved once per run, and the cached name is returned after that.
		if (tempDirname == null || tempDirname.length() <= 0) {
			String dirname = getDefaultTempDirectory();
			if (dirname != null) {
				tempDirname = createTempSubdirectory(dirname, versionVendor);
			}
			if (tempDirname == null) {
				tempDirname = createTempSubdirectory(System.getProperty("user.home", ""), versionVendor);
			}
			if (tempDirname == null) {
				tempDirname = createTempSubdirectory(System.getProperty("user.dir", ""), versionVendor);
			}
			if (tempDirname != null && tempDirname.length() > 0) {
				TempFiles.add(tempDirname);
				// we make the temp directory the default
				TempFiles.setDefaultDirectory(tempDirname);
			} else {
				// An empty string records that every location failed, so later calls will try
				// again.
				tempDirname = "";
			}
		}
		return tempDirname;
	}

	public static String createTempSubdirectory(String tempRootDirname, String versionVendor) {
		String tempDirname = null;
		if (tempRootDirname != null) {
			File dir = new File(tempRootDirname, versionVendor);
			boolean ok = tempDirOk(dir);
			int index = 1;
			// Tries the plain name, then the name with suffixes 1 to 49, for example "name1" and
			// "name2", until one can be created and written to.
			while (!ok && index < 50) {
				dir = new File(tempRootDirname, versionVendor + String.valueOf(index));
				ok = tempDirOk(dir);
				index = index + 1;
				Thread.yield();
			}
			if (ok) {
				try {
					tempDirname = dir.getCanonicalPath();
				} catch (Exception e) {
					tempDirname = dir.getPath();
				}
			}
		}
		debug("tempDir: " + tempDirname);
		return tempDirname;
	}

	private static boolean dirOk(String dirname) {
		boolean ok = false;
		if (dirname == null) {
			ok = false;
		} else {
			File dir = new File(dirname);
			if (! dir.exists()) {
				dir.mkdirs();
			}
			// check again after trying to create it
			ok = dir.exists();
			if (ok) {
				// try to actually write to it
				ok = dirWritable(dir);
			}
		}
		return ok;
	}

	private static boolean tempDirOk(String dirname) {
		if (dirname == null) {
			return false;
		} else {
			return tempDirOk(new File(dirname));
		}
	}

	/**
	 * Succeeds only when this call creates the directory itself. delete() removes only an empty
	 * directory, so a directory that still has contents counts as not usable.
	 */
	private static boolean tempDirOk(File dir) {
		boolean ok = false;
		// clean it just in case
		dir.delete();
		if (!dir.exists()) {
			ok = dir.mkdir();
			if (ok) {
				// try to actually write to it
				ok = dirWritable(dir);
			}
		}
		return ok;
	}

	/**
	 * Proves the directory is writable by writing one byte to "test.txt" and then removing it.
	 */
	private static boolean dirWritable(File dir) {
		boolean ok = false;
		if (dir != null && dir.exists()) {
			File testFile = new File(dir, "test.txt");
			FileOutputStream output = null;
			try {
				output = new FileOutputStream(testFile);
				// try to write a byte
				output.write(0);
				output.close();
				// clean up the file
				testFile.delete();
				ok = true;
			} catch (Exception e) {
				// not writable
				ok = false;
				try { if (output != null) output.close(); } catch (Exception ignore) {}
				testFile.delete();
			}
		}
		return ok;
	}

	public static String getDefaultTempDirectory() {
		String dirname = null;
		String tmpdir = null;

		// default to the java temp directory
		try {
			tmpdir = System.getProperty("java.io.tmpdir");
		} catch (Exception e) {
			// can't get the system property
		}
		// The JVM temp directory and the working directory are allowed to exist already. The other
		// fallbacks below must be freshly created.
		if (dirOk(tmpdir)) {
			dirname = tmpdir;
		} else if (OS.isUnix()) {
			dirname = "/tmp";
			if (! tempDirOk(dirname)) {
				dirname = "/temp";
			}
			if (! tempDirOk(dirname)) {
				dirname = "/usr/tmp";
			}
			if (! tempDirOk(dirname)) {
				dirname = "/usr/temp";
			}
			if (! tempDirOk(dirname) && OS.isMacOsX()) {
				// Mac OS X
				dirname = "/private/tmp";
			}
			if (! tempDirOk(dirname)) {
				dirname = null;
			}
		} else if (OS.isWindows()) {
			// try the user's home 'temp' folder
			File temp = new File(System.getProperty("user.home"), "temp");
			if (tempDirOk(temp)) {
				dirname = temp.getPath();
			}
			if (dirname == null) {
				// try the user's home 'tmp' folder
				temp = new File(System.getProperty("user.home"), "tmp");
				if (tempDirOk(temp)) {
					dirname = temp.getPath();
				}
			}
			if (dirname == null) {
				// try the \Temp folder
				temp = new File("/Temp");
				if (tempDirOk(temp)) {
					dirname = temp.getPath();
				}
			}
			if (dirname == null) {
				// try the \Tmp folder
				temp = new File("/Tmp");
				if (tempDirOk(temp)) {
					dirname = temp.getPath();
				}
			}
		}
		if (dirname == null) {
			// fall back to the working directory
			String userdir = System.getProperty("user.dir", "tmp");
			if (dirOk(userdir)) {
				dirname = userdir;
			}
		}
		return dirname;
	}

	/**
	 * Recursively removes subdirectories holding nothing deletable. Anything left behind is added
	 * to filesNotDeleted. This expects dir.list() to return a non-null array.
	 */
	static void deleteEmptySubdirs(File dir, List filesNotDeleted) {
		File subdir;
		String[] subdirnames = dir.list();
		for (int i = 0; i < subdirnames.length; i = i + 1) {
			subdir = new File(dir, subdirnames[i]);
			if (subdir.exists() && subdir.isDirectory()) {
				// remove empty subfolders
				deleteEmptySubdirs(subdir, filesNotDeleted);
				if (subdir.delete()) {
					debug("Deleted directory " + subdir.getPath());
				} else {
					debug("Unable to delete directory " + subdir.getPath());
					filesNotDeleted.add(subdir);
				}
			}
		}
	}

	public static void setCleanupEnabled(boolean value) {
		cleanupEnabled = value;
	}

	public static boolean getCleanupEnabled() {
		return cleanupEnabled;
	}

	/**
	 * The log is created on first use.
	 */
	static void debug(String line) {
		// logging
		if (log == null) {
			log = new Log("tempFiles");
		}
		if (log != null) {
			log.write("TempFiles: " + line);
		}
	}
}
