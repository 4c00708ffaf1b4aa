package com.valbeza.io;

import com.valbeza.runtime.OS;
import com.valbeza.runtime.UnixCommands;
import com.valbeza.runtime.WindowsCommands;

import java.io.File;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Creates every missing directory along a path one level at a time, and records which ones it
 * actually created.
 */
public class MakeDirs {
	private Log log = new Log("makedirs");
	private List createdDirs = new Vector();

	public void mkdirs(String path) {
		File dir = new File(path);
		mkdirs(dir);
	}

	public void mkdirs(File dir) {
		logMessage("making any missing subdirectories: " + dir);

		String path = dir.getPath(),
			   subdirname;
		StringTokenizer pathTokens = new StringTokenizer(path, File.separator);
		if (pathTokens.hasMoreTokens()) {
			// make the necessary subdirectories
			subdirname = pathTokens.nextToken();
			// A leading separator is dropped by the tokenizer, so it is put back here to keep
			// absolute paths absolute.
			File subdir = new File(getDirPrefix(path) + subdirname);
			logMessage("initial subdir: " + subdir.getPath());
			boolean ok = createSubdir(subdir);
			// Stops at the first level that cannot be made, because every deeper level would fail
			// too.
			while (pathTokens.hasMoreTokens() && ok) {
				subdirname = pathTokens.nextToken();
				subdir = new File(subdir, subdirname);
				ok = createSubdir(subdir);
			}
		}
		logMessage("   ok: " + dir.exists());
	}

	public void mkdirs(File dir, String chmod) {
		mkdirs(dir.getAbsolutePath(), chmod);
	}

	public boolean mkdirs(String path, String chmod) {
		// make the directory
		mkdirs(path);
		boolean ok = false;
		// see if we still need to restrict access
		if (OS.isUnix()) {
			ok = UnixCommands.mkdirs(path, chmod);
		} else {
			File dir = new File(path);
			ok = dir.mkdirs();
			if (OS.isWindows()) {
				List options = new Vector();
				int perms;
				boolean writePerm = false;
				boolean readPerm = true;
				boolean is_dir = dir.isDirectory();
				// Only the last three octal digits are read, so "0755" is handled like "755".
				if (chmod.length() > 3) {
					// ignore the first octal digit: only use the last 3 for unix-style umask
					chmod = chmod.substring(1);
				}
				for (int i = 0; i < chmod.length() && readPerm; i = i + 1) {
					try {
						perms = Integer.valueOf(chmod.substring(i, i + 1)).intValue();
						// A digit of 6 or 7 includes the write bit, so "755" makes writePerm true,
						// while "444" leaves the path read-only.
						if (perms > 5) {
							writePerm = true;
						}
					} catch (Exception e) {
						// Any digit that does not parse stops the loop and skips the attribute
						// change completely.
						readPerm = false;
					}
				}
				// set the read-only attribute unless the permissions allow writing
				if (readPerm) {
					if (writePerm) {
						options.add("-r");
					} else {
						options.add("+r");
					}
					if (is_dir) {
						options.add("/s");
						options.add("/d");
					}
				}
				// When no options were collected, the result of dir.mkdirs() is returned as it is.
				if (options.size() > 0) {
					ok = WindowsCommands.changePermissions(path, options);
				}
			}
		}
		return ok;
	}

	/**
	 * @return a list of directories created, in the order that they were made
	 */
	public List getCreatedDirs() {
		return createdDirs;
	}

	/**
	 * Returns true when the directory already exists as well as when it was just created. Only the
	 * new ones are added to createdDirs.
	 */
	private boolean createSubdir(File subdir) {
		boolean ok = true;
		if (subdir.exists()) {
			// it already exists, so we're ok
			logMessage("exists: " + subdir.getPath());
		} else {
			subdir.mkdir();
			if (subdir.exists()) {
				ok = true;
				// we made it, so remember it
				createdDirs.add(subdir.getPath());
				logMessage("created: " + subdir.getPath());
			} else {
				ok = false;
				logMessage("unable to make " + subdir.getPath());
				// unable to make it
			}
		}
		return ok;
	}

	private String getDirPrefix(String path) {
		String prefix = "";
		if (path.startsWith(File.separator)) {
			prefix = File.separator;
		}
		return prefix;
	}	

	private void logMessage(String debugLine) {
		log.write(debugLine);
	}
}
