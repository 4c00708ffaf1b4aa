/*
 * Runs the uninstall as a progress panel. entering it points FileSystem progress at this panel and
 * starts an UninstallSwinger. swingBefore reads the application directory and the instructions
 * filename from the property list. workInBackground then expands the path variables in each line
 * of the instructions file, turns the line into an UninstallCommand and runs the commands in file
 * order: internal commands run through the private helpers here, and the rest start as processes
 * through Exec. After the loop the JExpress subdirectory and the empty folders under appDir are
 * pruned, the result is stored under UninstallOk, and swingAfter shows the next panel. appDir must
 * be set before parsing because the parser substitutes it into each line.
 */
package com.valbeza.JExpress.Uninstaller;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.JExpress.JExpressConvertAPI;
import com.valbeza.JExpress.JExpressPropertyStore;
import com.valbeza.io.FileSystem;
import com.valbeza.io.JarManifest;
import com.valbeza.io.Log;
import com.valbeza.runtime.Exec;
import com.valbeza.runtime.JRE;
import com.valbeza.runtime.LinuxServices;
import com.valbeza.runtime.MacOS;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.UnixMenu;
import com.valbeza.ui.Swinger;
import com.valbeza.ui.TextDisplayable;
import com.valbeza.ui.UserNotices;
import com.valbeza.util.PropertyList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Implements TextDisplayable so FileSystem can report to this panel; text updates are dropped and
 * each progress report advances the bar by one step.
 */
public final class UninstallPanel extends StatusPanel implements JExpressConstants, UninstallPropertyNames, TextDisplayable {

    private static final Log uninstallLog = new Log("uninstall-panel");

    private static final boolean debugging = false;

    /**
     * Parsed UninstallCommand objects in instruction-file order; filled by parseUninstallCommand
     * and then walked once by uninstallApp.
     */
    private List commands = null;
    /**
     * Set in swingBefore from ApplicationDirectory, defaulting to an empty string; an empty value
     * makes cleanupDir skip all directory cleanup.
     */
    private String appDir = null;
    private String programName = null;
    private String instructionsFilename = null;
    /**
     * Counter for yield(): it counts up to 101, so the thread yields on the 102nd call and then
     * once every 102 calls after that.
     */
    private int yieldIndex = 0;

    /**
     * Substituted for [$UserHomeDir] in instruction lines; if user.home is unset the variable
     * expands to an empty string.
     */
    private final String userHomeDirname;
    /**
     * Substituted for [$JavaHomeDir] in instruction lines.
     */
    private final String javaHomeDirname;

    // true if we should be completely silent and do not display
    // user notices, including bad command notices.
    private boolean silentUninstall = false;

    public UninstallPanel(PropertyList properties) {
        super(properties);
        commands = new Vector();

        userHomeDirname = System.getProperty("user.home", "");
        javaHomeDirname = JRE.getActiveJavaHome();

        // Used in the preparing message and when scheduling a reboot-time delete of appDir on
        // Windows; defaults to "app".
        programName = getPropertyList().getProperty(ProgramName, "app");

        includeExtraClassFiles();
    }

    @Override
    public synchronized void enter() {
        // route FileSystem progress updates to this panel
        FileSystem.setTextDisplay(this);

        // Read on each entry before the worker starts, so every notice in that run follows the
        // same setting: printed to standard output when silent, otherwise shown in a dialog.
        silentUninstall = getPropertyList().getBooleanProperty(SilentUninstall, false);

        UninstallSwinger uninstaller = new UninstallSwinger();
        uninstaller.execute();
    }

    @Override
    public String getName() {
        return "UninstallPanel";
    }

    @Override
    public int getPanelProgressShares() {
        return 2;
    }

    @Override
    public int getEstimatedTime() {
        // two minutes
        return 120;
    }

    public void displayText(String text) {
        // ignore
    }

    // this method is used by FileSystem and will be called
    // whenever FileSystem updates the display's progress.
    public void displayProgress(int percent) {
        // ignore percentage and simply increment the progress bar
        incrementProgressBar();
    }

    /*
    *	@param		commands	the uninstall commands to be executed
    */
    private boolean uninstallApp(List commands) {
        // Only an external command can clear this flag; internal commands return nothing, so their
        // failures are logged inside the helpers and the loop goes on.
        boolean uninstallOk = true;

        Iterator iterator = commands.iterator();
        // The loop stops after the first external command that fails, and the commands after it
        // are not run.
        while (uninstallOk && iterator.hasNext()) {
            UninstallCommand uninstallCommand = (UninstallCommand) iterator.next();

            // The internal check comes first, so names such as "delfile" or "deltree" are never
            // launched as processes.
            if (isInternalCommand(uninstallCommand.name, uninstallCommand.args)) {
                runInternalCommand(uninstallCommand.name, uninstallCommand.args);
            } else {
                uninstallOk = runExternalCommand(uninstallCommand.name, uninstallCommand.args);
            }

            yield();
        }

        // Called whether or not the commands succeeded; the flag decides inside cleanupDir whether
        // anything is removed.
        cleanupDir(uninstallOk);

        return uninstallOk;
    }

    /*
    *	@param	uninstallOk		true if we uninstalled ok
    */
    private void cleanupDir(boolean uninstallOk) {
    	// Cleanup needs a non-empty appDir and a fully successful run; after a failed command the
    	// install directory is left as it is.
    	if (appDir.length() > 0) {
    		if (uninstallOk) {
	    		boolean deleteExtraDirs = true;
	            File jexDir;
	            boolean more;

				if (deleteExtraDirs) {
		    		// try to remove self deleter subdirectory before it is emptied
		            jexDir = new File(appDir, "JExpress");
		            more = FileSystem.removeDirectory(jexDir);
		            log("remove JExpress subdirectory ok: " + more);
					if (!more) {
		            	more = FileSystem.removeSubdirectories(jexDir);
		           		log("remove JExpress subdirectories ok: " + more);
					}
				}

				// Runs after the JExpress subdirectory is handled, so that subdirectory no longer
				// blocks appDir from being empty.
				deleteAppDir();

			} else {
				log("not cleaning up dir because uninstall wasn't ok");
			}
		}
	}

    /**
     * Two passes are made: first empty subdirectories are pruned, then appDir itself is deleted
     * only if it has no entries left. Any files the user added stay put, along with appDir. On
     * Windows an empty appDir that cannot be deleted now is deleted at the next reboot.
     */
    private void deleteAppDir() {
        boolean exists;
    	File appDirFile = new File(appDir);

        // try to remove appDir if it's empty
        exists = appDirFile.exists();
        if (exists) {
        	deleteEmptyDirs(appDir);
        }

        exists = appDirFile.exists();
	    if (exists) {
			String[] files = appDirFile.list();
			if (files!=null && files.length > 0) {
				log(files.length + " files left in " + appDir);
			} else {
				// The return value is not used; the exists() checks that follow decide whether a
				// reboot-time delete is needed and what gets logged.
				appDirFile.delete();
				// couldn't delete it now, so delete the dir on reboot
				if (OS.isWindows() && appDirFile.exists()) {
					UninstallWindows.removeOnReboot(appDir, programName, uninstallLog);
				}
			}
	    }

		exists = appDirFile.exists();
		// Logs true when appDir is gone.
		log("deleted " + appDir + ": " + !exists);
	}

    /*
    *	@param		name		the command to be executed
    *	@param		args		the command's arguments
    */
    private boolean runExternalCommand(String name, Vector args) {
        boolean uninstallOk = true;

        try {
        	// The label is built and shown before the process starts, so the user sees which
        	// command is running.
        	String commandUpdate = getCommandMessage(name, args);

            // The command line has the command name in slot 0 and the arguments after it: name
            // "rm" with args ["-f", "x"] gives ["rm", "-f", "x"].
            String[] commandLine = new String[args.size() + 1];

            updateProgressBarLabel(commandUpdate);

            // package up the command line in a String[]
            int index = 0;
            commandLine[index] = name;
            for (Iterator i = args.iterator(); i.hasNext();) {
                // The pre-increment starts at slot 1, so the arguments never overwrite the command
                // name.
                commandLine[++index] = (String)i.next();
            }

            // tell Exec to run the command
            Exec.runCommand(commandLine);

            // Logged only after Exec returns without throwing; a failure logs the exception
            // instead.
            log(Arrays.toString(commandLine));

        } catch (Exception e) {
            log(e);

            uninstallOk = false;

            if (silentUninstall) {
                System.out.println(getLocalizedString("BadCommand") + " " + name + " " + e);
            } else {
                new UserNotices().note(getLocalizedString("BadCommand") + " " + name + " " + e, getLocalizedString("Ok"));
                e.printStackTrace();
            }
        }

        return uninstallOk;
    }

    /**
     * Command names match without regard to case. "registry" and "programsMenu" count as internal
     * only when isWindows() is true; on other systems those lines are passed to
     * runExternalCommand.
     */
    boolean isInternalCommand(String name, List args) {
        boolean is = false;
        if ((name.equalsIgnoreCase("title")) || (name.equalsIgnoreCase("delmanifest")) || (name.equalsIgnoreCase("delpropstorage")) || (name.equalsIgnoreCase("deltree")) || (name.equalsIgnoreCase("deldirifempty")) ||
            (name.equalsIgnoreCase("delfile")) || (name.equalsIgnoreCase("customclasses")) || (name.equalsIgnoreCase("renfile")) || (name.equalsIgnoreCase("copyfile")) || (name.equalsIgnoreCase("overwritefile")) ||
            (name.equalsIgnoreCase("delwinservice")) || (name.equalsIgnoreCase("dellinuxservice")) || (name.equalsIgnoreCase("trackUninstall")))
        {
            is = true;
        } else if (isWindows() && isInternalWindowsCommand(name, args)) {
            is = true;
        }
        return is;
    }

    private boolean isInternalWindowsCommand(String name, List args) {
        boolean is = false;
        if (name.equalsIgnoreCase("registry") || name.equalsIgnoreCase("programsMenu")) {
            is = true;
        } else if (args.size() > 0) {
        	// 'registry' or 'programsMenu' may also appear as the first argument
            String arg0 = (String) args.get(0);
            // Unlike the command name, the first argument is compared case-sensitively, so
            // "Registry" as arg0 does not match.
            if (arg0.equals("registry") || arg0.equals("programsMenu")) {
                is = true;
            }
        }

        return is;
    }

    /*
    *	@param		name		the command
    *	@param		args		the command's arguments
    */
    private void runInternalCommand(String name, List args) {
        // Only the first two arguments are used and any others are ignored; a null argument
        // becomes an empty string. All dispatch happens inside this branch, so an internal command
        // with no arguments, "registry" included, only writes a log line.
        Iterator iterator = args.iterator();
        if (iterator.hasNext()) {
            // extract the two possible arguments
            String arg0 = (String)iterator.next();
            if (arg0 == null) {
                arg0 = "";
            }

            String arg1 = "";
            if (iterator.hasNext()) {
                arg1 = (String)iterator.next();
                if (arg1 == null) {
                    arg1 = "";
                }
            }

            // "title" is accepted as internal but has no branch here, so a title line passes
            // through without effect.
            if (name.equalsIgnoreCase("delmanifest")) {
                deleteManifest(arg0);

            } else if (name.equalsIgnoreCase("delpropstorage")) {
                deletePropertyStorage(arg0);

            } else if (name.equalsIgnoreCase("deltree")) {
                deleteTree(arg0);

            } else if (name.equalsIgnoreCase("deldirifempty")) {
                delDirIfEmpty(arg0);

			} else if (name.equalsIgnoreCase("delfile")) {
                deleteFile(arg0);

            } else if (name.equalsIgnoreCase("renfile")) {
                renameFile(arg0, arg1);

            } else if (name.equalsIgnoreCase("copyfile")) {
                copyFile(arg0, arg1);

            } else if (name.equalsIgnoreCase("overwritefile")) {
                overwriteFile(arg0, arg1);

            } else if (name.equalsIgnoreCase("delwinservice")) {
                removeWindowsService(arg0, arg1);

            } else if (name.equalsIgnoreCase("dellinuxservice")) {
                removeLinuxService(arg0);

            } else if (name.equalsIgnoreCase("trackUninstall")) {
                trackUninstall(arg0, arg1);

            } else if (name.equalsIgnoreCase("customclasses")) {
                log("ignoring command: " + name);

            } else if (name.equalsIgnoreCase("registry") || arg0.equals("registry")) {
                reconfigureWindowsRegistry();

            } else if (name.equalsIgnoreCase("programsMenu") || arg0.equals("programsMenu")) {
                removeWindowsMenus();

            }

        } else if ((name.equalsIgnoreCase("customclasses"))) {
            log("no custom uninstaller commands");

        } else {
            log("internal command doesn't have any arguments: " + name);
        }
    }

    /*
    *	@param		baseName	the base name of the property storage to delete
    */
    private void deletePropertyStorage(String baseName) {
    	JExpressPropertyStore propertyStore;
    	boolean deleted;

        // The store is looked up by base name alone; remove() reports whether its file or files
        // went away.
        propertyStore = new JExpressPropertyStore(baseName);

        // delete the property store file(s)
        deleted = propertyStore.remove();
        log("deleted property storage: " + deleted);
    }

    /*
    *	@param		from		from name
    *	@param		to			to name
    */
    private void renameFile(String from, String to) {
        // The bar advances even when nothing is renamed. The rename happens only if the source
        // exists and the destination does not, so an existing file is never replaced; the renameTo
        // result is not checked and the log line is always written.
        incrementProgressBar();

        File fromFile = new File(from);
        if ((fromFile != null) && (fromFile.exists())) {
            File toFile = new File(to);
            if ((toFile != null) && (!toFile.exists())) {
                fromFile.renameTo(toFile);
            }
        }
        log("renamed " + from + " to " + to);
    }

    /*
    *	@param		from		source name
    *	@param		to			destination name
    */
    private void copyFile(String from, String to) {
        // The copy is skipped when the source is missing or the destination already exists. Copy
        // errors are only logged, and the "copied" line is logged even after an error.
        File fromFile = new File(from);
        if ((fromFile != null) && (fromFile.exists())) {
            File toFile = new File(to);
            if ((toFile != null) && (!toFile.exists())) {
				try {
                	FileSystem.copyFile(from, to);
				} catch (Exception e) {
					log(e);
				}
            }
            log("copied " + from + " to " + to);
        }
    }

    /*
    *	@param		from		source name
    *	@param		to			destination name
    */
    private void overwriteFile(String from, String to) {
        // The destination is deleted and then copied over from the source. If the source is
        // missing nothing happens and the destination is kept.
        File fromFile = new File(from);
        if ((fromFile != null) && (fromFile.exists())) {
            File toFile = new File(to);
			try {
				toFile.delete();
            	FileSystem.copyFile(from, to);
			} catch (Exception e) {
				log(e);
			}
            log("overwrote " + from + " to " + to);
        }
    }

    /*
    *	@param		serviceName		service name
    *	@param		cmdFile			command file
    */
    private void removeWindowsService(String serviceName, String cmdFile) {
        // The second argument of the delwinservice line is passed on as the command file.
        UninstallWindows.removeService(serviceName, cmdFile, uninstallLog);
    }

    /*
    *	@param		serviceName		service name
    */
    private void removeLinuxService(String serviceName) {
        LinuxServices services = new LinuxServices();
        services.removeService(serviceName);
    }

    private void reconfigureWindowsRegistry() {
        log("reconfiguring registry");
        updateProgressBarLabel(getLocalizedString("UpdatingRegistry"));
        UninstallWindows.reconfigureRegistry(getPropertyList(), uninstallLog);
    }

    private void removeWindowsMenus() {
        log("removing shortcuts and desktop icons");
        updateProgressBarLabel(getLocalizedString("RemovingMenus"));
        UninstallWindows.removeMenus(getPropertyList(), uninstallLog);
    }

    private void trackUninstall(String appName, String website) {
        try {
        	// constructor does the work for us
        	new JExpressConvertAPI(appName, website, "uninstall");
        	log("recorded uninstall of " + appName);
        } catch (Exception e) {
        	log(e);
        }
    }

    /*
    *	@param		name		the name of the file to delete
    */
    private void deleteFile(String name) {
        // The bar advances once per delfile command, even when the file is already missing.
        incrementProgressBar();

        File file = new File(name);
        if ((file != null) && (file.exists())) {
            file.delete();

            boolean exists = file.exists();
            // The logged boolean is the result of exists() after the delete, so true means the
            // file is still there.
            log("deleted " + file.getPath() +": " + exists);
        }
    }

    /*
    *	@param		name		the name of the directory tree
    */
    private void deleteTree(String name) {
        if (name != null) {
            // The result of removeDirectory is not checked; the log line is written either way.
            FileSystem.removeDirectory(name);
            log("deleted dir: " + name);
        }
    }

   	/*
    *	@param		name		the name of the directory
    */
    private void delDirIfEmpty(String name) {
	    // Wraps deleteDirIfEmpty for the deldirifempty command; the logged value is its return
	    // value.
	    boolean deleted = deleteDirIfEmpty(name);
        log(name + " empty: " + deleted);
    }

    /**
    *	Delete empty subdirectories below the given dir
    *
    * @param dirName the dir to delete all empty subdirectories from
    */

    private void deleteEmptyDirs(String dirName) {
    	deleteEmptyDir(dirName);
    }

    /**
     * Works depth first. It recurses into each non-empty child directory, deletes each child
     * directory that is now empty, and then deletes dirName itself if nothing is left. Example:
     * with appDir/a/b empty and appDir/c/f.txt, b and then a are deleted, while c and appDir stay.
     * A filesystem root is never touched.
     */
    private void deleteEmptyDir(String dirName) {
       	String[] children;
       	String[] subDirFiles;
    	String[] remainingFiles;

    	File rootDir = new File(dirName);
    	boolean isDir = rootDir.isDirectory();

	    if (isDir && !FileSystem.isRootDirectory(rootDir)) {
	        // delete all empty sub dirs
	        children = rootDir.list();
	        for (int index=0; children!=null && index < children.length; index++) {
	        	if ((children[index].equals(".")) || (children[index].equals(".."))) {
	        		continue;
	        	}

	        	File child = new File(rootDir, children[index]);
	            if (child.isDirectory()) {

	            	// try to delete dir's children
	                subDirFiles = child.list();
	                // A child that is already empty skips the recursion and goes straight to the
	                // delete below.
	                if ((subDirFiles != null) && (subDirFiles.length>0)) {
			       	 	deleteEmptyDir(child.getPath());
			        }

		            // The child may be gone already, because the recursive call deletes its own
		            // root once it is empty.
		            if (child.exists()) {
		            	String[] remainingSubDirFiles = child.list();
		                if ((remainingSubDirFiles == null) || (remainingSubDirFiles.length<=0)) {
		            		child.delete();
			           		boolean exists = child.exists();
	        				log("deleted " + child.getPath() + ": " + exists);
		                }

		            }
		        }
		    }

	        // remove rootDir if empty
	        remainingFiles = rootDir.list();
	        if ((remainingFiles == null) || (remainingFiles.length<=0)) {
				boolean deleted = rootDir.delete();
				boolean exists = rootDir.exists();
				log("removed empty dir: " + rootDir.getPath());
				log("   result from delete: " + deleted);
				log("   dir exists: " + exists);
			}
		 }
   }

    /*
    *	@param		installDir		the name of the install directory
    */
    private void deleteManifest(String installDir) {
        // The manifest is read from installDir/JExpress/<manifest path>. If it is missing or
        // unreadable the user gets a ManifestMissing notice, but the manifest-file delete and the
        // empty-directory pruning below still run.
        updateProgressBarLabel(getLocalizedString("DeletingManifest"));

        String manifestFilename = JarManifest.getManifestPathname().replace('/', File.separatorChar);

        // open the manifest file
        File jexDir = new File(installDir, "JExpress");
        File manifestFile = new File(jexDir, manifestFilename);
        FileInputStream manifestStream = null;
        try {
            manifestStream = new FileInputStream(manifestFile);

            // read the manifest file
            JarManifest manifest = new JarManifest(manifestStream);
            // Errors while deleting the listed files are only logged here, so they do not raise
            // the ManifestMissing notice.
            try {
                deleteManifestFiles(installDir, manifest);
            } catch (Exception e) {
                log(e);
            }

            manifestStream.close();
        } catch (Exception e) {
        	log(e);
            try { if (manifestStream != null) manifestStream.close(); } catch (IOException ignore) {}

            String errorMessage = getLocalizedString("ManifestMissing") + " " + manifestFile.getPath();

            if (silentUninstall) {
                System.out.println(errorMessage);
            } else {
                new UserNotices().note(errorMessage, getLocalizedString("Ok"));
            }
        }

        // delete the manifest file itself
        String manifestPathname = JarManifest.getManifestPathname().replace('/', File.separatorChar);
		File file = new File(installDir, manifestPathname);
		file.delete();

        // attempt to delete dir's if they're empty
        deleteDirIfEmpty(new File(installDir, JarManifest.getManifestDirname()).getPath());
        deleteDirIfEmpty(installDir);
    }

    /*
    *	@param		installDir		the name of the install directory
    */
    private void deleteManifestFiles(String installDir, JarManifest manifest) {
        // start reading the manifest
		Iterator iterator = manifest.getItems().iterator();
        // Used only for the starting log line; the progress bar advances once per item.
        int totalFiles = manifest.getItems().size();

        log ("starting to delete " + totalFiles + " manifest files");

        // for each item in the manifest list...
        while (iterator.hasNext()) {
            String filename;
			File file, installDirFile;
            //  (each item in the manifest's item list is a Property  list)
            Properties itemProperties = (Properties)iterator.next();
			String filenameInHeader = itemProperties.getProperty("Name");
			log("property filename: " + filenameInHeader);
			// An item without a Name property throws here, which ends the loop; the exception is
			// logged by deleteManifest.
			filename = filenameInHeader.replace('/', File.separatorChar);
			log("filename: " + filename);
			// Compressed entries are stored under the name without the suffix:
			// "lib/app.jar.jex.gz" becomes "lib/app.jar" under installDir.
			if (filename.endsWith(".jex.gz")) {
				filename = filename.substring(0, filename.indexOf(".jex.gz"));
			}
			file = new File(installDir, filename);
			file.delete();

			if (file.exists()) {
				log("unsuccessful deleting: " + file.getPath());
			}

            incrementProgressBar();

			// try to delete parent dir if it's empty
			installDirFile = new File(installDir);
			// Canonical paths are compared so that the upward walk stops at installDir even when
			// the manifest path has "..", symlinks or different case.
			String installDirPath = getFullPath(installDirFile);

			String parentPath;
			File parentFile;
			boolean deleted = true;

			try {

				// for every parent of the file, delete an empty folder
				parentPath = null;
				parentFile = new File(getFullPath(file));
				if (parentFile != null) {
					parentPath = parentFile.getParent();
				}
				// Walks up from the file's folder, deleting each empty parent, and stops at
				// installDir, at the first non-empty folder or at the top. Example: for
				// /opt/app/lib/ext/x.jar it tries /opt/app/lib/ext, then /opt/app/lib, and stops
				// at /opt/app.
				while (deleted && (parentPath!=null) && !parentPath.equalsIgnoreCase(installDirPath)) {
					deleted = deleteDirIfEmpty(parentPath);
					parentFile = new File(parentPath);
					parentPath = parentFile.getParent();
				}

			} catch (Exception e) {
				log(e);
			}
            yield();
        }

		log("deleted manifest files");
    }

    /*
    *	@param		name	the name of the directory to delete if empty
    */
    private boolean deleteDirIfEmpty(String name) {
		boolean deleted = false;
		log("deleting dir if emtpy: " + name);

        File dir = new File(name);

        if ((dir.exists()) && (dir.isDirectory())) {
            String[] files = dir.list();

			// delete hidden OS-X files (for example ".DS_Store")
			if (isMacOsX() && (files!=null) && (files.length==1) && files[0].equals(".DS_Store")) {
				File hiddenFile = new File(dir, files[0]);
				hiddenFile.delete();
				log("deleted " + hiddenFile.getPath());
				files = dir.list();
			}
            if ((files == null) || (files.length <= 0)) {
                dir.delete();
                deleted = true;
            }
            boolean exists = dir.exists();
            if (exists) {
                if (deleted) {
                    log("unsuccessful deleting empty dir");
                } else {
                	log("unable to delete dir because it contains " + files.length + " files ");
                }
            } else {
            	log("deleted empty dir");
            }
        } else {
        	deleted = true;
			log("exists: " + dir.exists());
			log("is dir: " + dir.isDirectory());
        }

		log("finished deleting empty dir: " + deleted);
        return deleted;
    }

    private void deleteDirTreeIfEmpty(String name) {
        File dir = new File(name);
        String[] files = dir.list();

        if (files != null) {
            for (int index = 0; index < files.length; ++index) {
                deleteDirIfEmpty(files[index]);
            }
        }
    }

    /**
     * For a command whose name contains "java", the label shows the short class name instead of
     * the full command. The class is taken as the argument two places after the classpath switch,
     * which skips the switch and its value. Example: args ["-cp", "lib/a.jar", "com.x.Main"] give
     * "Main".
     */
    private String getCommandMessage(String commandName, List args) {
    	String message = null;
    	String name = null;
		boolean foundClasspath = false;

		message = getLocalizedString("ExecutingCommand") + " ";

		// for java commands, show a simpler classname instead of
		// the full command with all its arguments
		name = commandName;
		if (name.indexOf("java") != -1) {

			// find classpath
			int index=0;
			while ((index<args.size()) && !foundClasspath) {
				String arg = (String) args.get(index);
				if (arg.equalsIgnoreCase(JRE.getClasspathSwitch()) || arg.equalsIgnoreCase("-classpath")) {
					foundClasspath = true;
					break;
				}
				index++;
			}
			if (foundClasspath) {
				// If the switch has no class after its value, or no switch is found, the command
				// name itself is cut after its last dot below.
				if (index+2 < args.size()) {
					name = (String) args.get(index + 2);
				}
			}

			if (name != null && name.lastIndexOf('.') != -1) {
				name = name.substring(name.lastIndexOf('.')+1);
			}
		}

		// append the name of the command to the message
		message += name;

    	return message;
    }

    /*
    *       @return true if the instructions file was read successfully
    */
    private boolean parseUninstallCommands() {
        boolean ok = true;

        try {
            BufferedReader reader = new BufferedReader(new FileReader(instructionsFilename));
            try {
                for (String line=reader.readLine(); line!=null; line=reader.readLine()) {
                    parseUninstallCommand(line);
                }
            } catch (IOException e) {
                log(e);

                if (silentUninstall) {
                    System.out.println(getLocalizedString("ErrorReadingFile") + " " + instructionsFilename);
                } else {
                    new UserNotices().note(getLocalizedString("ErrorReadingFile") + " " + instructionsFilename, getLocalizedString("Ok"));
                }

                ok = false;
            }

            reader.close();

        } catch (Exception e) {
            log(e);

            if (silentUninstall) {
                System.out.println(getLocalizedString("NoInstructionsFile") + " " + instructionsFilename);
            } else {
                new UserNotices().note(getLocalizedString("NoInstructionsFile") + " " + instructionsFilename, getLocalizedString("Ok"));
            }

            ok = false;
        }

        return ok;
    }

    /**
     * Variables are expanded before the line is split on tabs. StringTokenizer skips empty fields,
     * so repeated tabs give no empty arguments. Example: "delfile\t[$AppDir]/x.txt" with appDir
     * /opt/app gives name "delfile" and args ["/opt/app/x.txt"]. A blank line, or a line of only
     * tabs, is logged as BadCommand.
     */
    private void parseUninstallCommand(String line) {
        String token;
        StringTokenizer tokenizer;
        Vector args;

        String expandedLine = replaceVariable(line, "[$JavaHomeDir]", javaHomeDirname);
        expandedLine = replaceVariable(expandedLine, "[$AppDir]", appDir);
        expandedLine = replaceVariable(expandedLine, "[$UserHomeDir]", userHomeDirname);

        tokenizer = new StringTokenizer(expandedLine, "\t");
        if (tokenizer.hasMoreTokens()) {
            // the first token is the command
            String name = tokenizer.nextToken();
            args = new Vector();

            // have at it
            while (tokenizer.hasMoreTokens()) {
                token = tokenizer.nextToken();
                args.add(token);
            }

            try {
                commands.add(new UninstallCommand(name, args));
            } catch (Exception e) {
                log("BadCommand:  \"" + line + "\"");
                log(e);
            }

        } else {
        	log("BadCommand:  \"" + line + "\"");
        }
    }

    private String replaceVariable(String line, String name, String value) {
        String newLine = line;

        int index = newLine.indexOf(name);
        while (index != -1) {
            // Searches again from the start after each replacement, so every occurrence is
            // replaced: "[$AppDir]/a;[$AppDir]/b" with /opt gives "/opt/a;/opt/b".
            newLine = newLine.substring(0, index) + value + newLine.substring(index + name.length());
            index = newLine.indexOf(name);
        }

        return newLine;
    }

    private String getLocalizedString(String key) {
        return Localize.strings().getString(key);
    }

    /**
     * Returns null for null. The canonical path is used when it can be resolved, and the absolute
     * path otherwise.
     */
    private String getFullPath(File file) {
        String path = null;
        if (file != null) {
            try {
                path = file.getCanonicalPath();
            } catch (Exception e) {
                path = file.getAbsolutePath();
            }
        }
        return path;
    }

    private void yield() {
        try {
            if (yieldIndex > 100) {
                Thread.yield();
                yieldIndex = 0;
            } else {
                ++yieldIndex;
            }
        } catch (Exception e) {
            log(e);
        }
    }

    private void log(String message) {
        uninstallLog.write(message);
    }

    private void log(Exception e) {
        uninstallLog.write(e);
    }

    /**
    *	This method does nothing useful.  It references classes
    *	so that they are included in the uninstaller jar file.
    */
    private void includeExtraClassFiles() {
        // Creating these objects gives the uninstaller a direct reference to MacOS and UnixMenu.
        new MacOS();
        new UnixMenu();
    }

    /**
     * Reads its settings in swingBefore, does the parsing and uninstalling in workInBackground,
     * and moves to the next panel in swingAfter.
     */
    private class UninstallSwinger extends Swinger {

        // remains false if anything fails, and is set true if we get all the way to the end
        boolean ok = false;

        @Override
        public void swingBefore() {
            // set up the progress bar
            String message = Localize.strings().getString("PreparingToUninstall") + " " + programName;
            updateProgressBarLabel(message);

            // These must be set before workInBackground, because parseUninstallCommand substitutes
            // appDir into each line.
            appDir = getPropertyList().getProperty(ApplicationDirectory, "");
            instructionsFilename = getPropertyList().getProperty(InstructionsFullName, "");

            updateProgressBarLabel(getLocalizedString("ParsingCommands"));
        }

        @Override
        public void workInBackground() {
            try {
                // read file and parse commands
                ok = parseUninstallCommands();
               	if (ok) {
                	ok = uninstallApp(commands);
                }
            } catch (Exception e) {
            	ok = false;
            	log(e);
            }

            // Called outside the try, so a result is stored even when an exception escapes the
            // parse or uninstall.
            setUninstallStatus(ok);
        }

        @Override
        public void swingAfter() {
            showNextPanel();
        }

        private void setUninstallStatus(boolean ok) {

        	// log how many files remain in the install dir
        	if (ok && OS.isSecureWindows()) {
        		File appFile = new File(appDir);
        		if (appFile.exists()) {
	        		String[] appFiles = appFile.list();
	        		log("# files still in install dir: " + appFiles.length);
	        	}
        	}

            // record the result of the uninstall
            getPropertyList().setBooleanProperty(UninstallOk, ok);
            log("uninstall ok: " + ok);
        }
    }

}
