package com.valbeza.util;

import com.valbeza.io.Log;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.WindowsCommands;
import com.valbeza.runtime.WindowsDirs;
import com.valbeza.runtime.WindowsRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Keeps a named property set in one place per platform. On Windows each property is a registry
 * value under HKEY_LOCAL_MACHINE\SOFTWARE\<subdir>\<label>. On Mac and Unix it is a file
 * <storeDir>/<subdir>/<label>.
 */
public class PropertyStore extends PropertyList {

    private static final Log log = new Log ("propstore.log");

    private static final String PrimaryWindowsKey = "HKEY_LOCAL_MACHINE\\SOFTWARE";

	private static final String ValbeZaDataStoreSubdir = "valbeza";

    //  Subdirectory of store where property list files are saved.
	private static String dataStoreSubdir = ValbeZaDataStoreSubdir;

    private static final String UnixStoreDir = "/var/local/";
    private static final String MacStoreDir = "/Library/Application Support/";
	private static final long serialVersionUID = -1;

    public PropertyStore (Properties defaults) {
        super (defaults);
    }

	public PropertyStore () {
	}
    public static void main (String args[]) {
        Log.setLogDir (System.getProperty ("user.dir"));

        PropertyStore ps = new PropertyStore();
        ps.setProperty ("test", "testvalue");

        ps.store ("test store");

        PropertyStore psLoaded = new PropertyStore();
        psLoaded.load ("test store");

        String loadedValue = psLoaded.getProperty ("test");
        if ("testvalue".equals (loadedValue))
            System.out.println ("passed");
        else
            System.out.println ("stored testvalue, loaded " + loadedValue);
   }
	/**
	 * Replaces PropertyList.load(String), which took a file path. Here the argument is a store
	 * label, and an unrecognised OS gives false.
	 */
	public synchronized boolean load (String name) {

        boolean ok;
        if (OS.isWindows())
            ok = loadWindows (name);
        else if (OS.isMac())
            ok = loadMac (name);
        else if (OS.isUnix())
            ok = loadUnix (name);
        else
            ok = false;

        return ok;
	}
	public synchronized boolean store (String label) {

        boolean ok;
        if (OS.isWindows())
            ok = storeWindows (label);
        else if (OS.isMac())
            ok = storeMac (label);
        else if (OS.isUnix())
            ok = storeUnix (label);
        else
            ok = false;

        return ok;
    }
	/**
	 * Overloads Hashtable.remove(Object). A String argument deletes the whole stored set for that
	 * label, not one key.
	 */
	public synchronized boolean remove (String label) {

        boolean ok;
        if (OS.isWindows())
            ok = removeWindows (label);
        else if (OS.isMac())
            ok = removeMac (label);
        else if (OS.isUnix())
            ok = removeUnix (label);
        else
            ok = false;

        return ok;
	}
    public synchronized void setDataStoreSubdir (String dirName) {
    	//  Outside Windows and Mac, the subdirectory name is lowercased.
    	dataStoreSubdir = dirName;

        if (OS.isWindows() || OS.isMac())
        	dataStoreSubdir = dirName;
		else
        	dataStoreSubdir = dirName.toLowerCase();
    }
    /**
     * Returns true whenever the key exists, even with no values in it. Values are added to the
     * current properties, not swapped in.
     */
    private synchronized boolean loadWindows (String label) {

		boolean ok = false;

        //  Registry path for this product
        String key = getWindowsStoreKey (label);

        //  If it exists, load the properties from it
        if (WindowsRegistry.exists (key)) {
            ok = true;

            //  Get the list of names in key and load each one
            List names = WindowsRegistry.enumerate (getWindowsStoreParentKey(), label);

            // A null or empty listing is only logged, and the result stays true.
            if (names == null || names.isEmpty()) {
                log.write ("no attributes in " + key);
            } else {

                String name, value;
                Iterator keyNames = names.iterator();

                while (keyNames.hasNext()) {
                    name = (String)keyNames.next();
                    value = WindowsRegistry.getStringData (key, name);
                    setProperty (name, value);
                    log.write (name + "=" + value);
                }

                log.write ("saved properties from " + key);
            }
        }

        return ok;
    }
    private synchronized boolean loadMac (String label) {
        return loadFromFile (getMacStoreDir(), label);
    }
    private synchronized boolean loadUnix (String label) {
        return loadFromFile (UnixStoreDir, label);
    }
    private synchronized boolean loadFromFile (String dir, String label) {

        //  Create path to dir
        File propFile = new File (new File (dir, dataStoreSubdir), label);

        return super.load (propFile);
    }
    private synchronized boolean storeWindows (String label) {

		boolean ok = true;

		// propertyNamesList never returns null, so this block always runs. The result is false when
		// the key cannot be added or a value cannot be written.
		Iterator allNames = propertyNamesList().iterator();
		if (allNames != null) {
            //  The key we'll store these values in
			String key = getWindowsStoreKey (label);

            //  Add the key to Windows registry if necessary
            ok = addWindowsStoreKey (label);

            //  For each property, store its value
			String name, value;
			while (allNames.hasNext()) {
				name = (String)allNames.next();
				// Every value is written as a string, and a missing value becomes empty.
				value = getProperty (name, "");

                if (!WindowsRegistry.replaceData (key, name, value))
                    ok = false;
                log.write ("set " + name + "= " + value);
			}
            log.write ("saved properties in " + key);
		}

        return ok;
    }
    private synchronized boolean storeMac (String label) {
        return storeToFile (getMacStoreDir(), label);
   }
    private synchronized boolean storeUnix (String label) {
        return storeToFile (UnixStoreDir, label);
    }
    private synchronized boolean storeToFile (String dir, String label) {
        return storeToFile (new File (dir, dataStoreSubdir), label);
    }
    /**
     * The parent directory is created on demand. The test file written by isDirWritable also goes
     * through here, so probing a directory leaves a file there briefly.
     */
    private synchronized boolean storeToFile (File storeDir, String label) {

        boolean ok;

        try {
            if (!storeDir.exists())
                storeDir.mkdirs();

            //  Save file to store dir
            File propFile = new File (storeDir, label);
            FileOutputStream out = new FileOutputStream (propFile);
            // Written with store, so the header is the label rather than the title used by
            // PropertyList.save.
            try {
                super.store (out, label);
            } finally {
                out.close ();
            }

            //  Hide file
            hideFile (propFile.getPath());

            ok = true;

        } catch (Exception e) {
            ok = false;
        }

        return ok;
    }
    private synchronized boolean removeWindows (String label) {
        //  Delete attributes from key
		List names = WindowsRegistry.enumerate (getWindowsStoreParentKey(), label);
		if (names != null) {
            String name;
			for (int i = 0; i < names.size(); i++) {
                name = (String)names.get (i);
				// Each value is deleted before the key itself, because the key is deleted as a
				// separate step afterwards.
				WindowsRegistry.deleteAttribute (getWindowsStoreKey (label), name);
                log.write ("deleted " + name);
            }
		}

        //  Delete key
        boolean ok = WindowsRegistry.deleteKey (getWindowsStoreParentKey(), label);
        log.write ("deleted " + getWindowsStoreKey (label));
        log.write ("remove ok " + ok);

        //  Is there anything else stored using the store dir subkey?
		names = WindowsRegistry.enumerate (PrimaryWindowsKey, dataStoreSubdir);

        if (names == null || names.isEmpty()) {
            WindowsRegistry.deleteKey (PrimaryWindowsKey, dataStoreSubdir);
            log.write ("deleted " + getWindowsStoreParentKey());
        }

        return ok;
    }
    private synchronized boolean removeMac (String label) {
        return removeStoreFile (getMacStoreDir(), label);
    }
    private synchronized boolean removeUnix (String label) {
        return removeStoreFile (UnixStoreDir, label);
    }
    private synchronized boolean removeStoreFile (String dir, String label) {
		File storeDir = new File (dir, dataStoreSubdir);
        File propFile = new File (storeDir, label);
        boolean ok = propFile.delete();

        //  Remove directory if it's empty
        String[] remaining = storeDir.list();
        // A null listing, such as a missing directory, also triggers the delete attempt.
        if (remaining == null || remaining.length <= 0)
            storeDir.delete();

        return ok;
    }
    /**
     * Prefers the all-users directory, then the user's own, if either exists and a test write
     * succeeds.
     */
    private synchronized String getMacStoreDir () {
        String homeDir = System.getProperty ("user.home", "");
        String allUsersStoreDir = "/Library/Application Support/";
        String allUsersStoreDirPath = allUsersStoreDir;
        String userStoreDir = homeDir + "/Library/Application Support/";
        String userStoreDirPath = userStoreDir;
        String storeDir;

        //  Try saving properties to the 'all users' location.
        //  If we can't, try saving to user dir. Else punt and use home dir.

        File storeDirFile = new File (allUsersStoreDir);
        if (storeDirFile.exists() && isDirWritable (storeDirFile)) {
            storeDir = allUsersStoreDirPath;
        } else {
            storeDirFile = new File (userStoreDir);
            if (storeDirFile.exists() && isDirWritable (storeDirFile)) {
                storeDir = userStoreDirPath;
            } else { 
                storeDir = null;
            }
        }

        //  If neither dir exists, try to create the all users dir.
        if (storeDir == null) {
            try {
                // mkdirs reports failure by returning false, not by throwing, so this branch
                // practically always picks the all-users path.
                new File (allUsersStoreDir).mkdirs();
                storeDir = allUsersStoreDirPath;
            } catch (Exception e) {

                //  If we can't, try user dir.
                try {
                    new File (userStoreDir).mkdirs();
                    storeDir = userStoreDirPath;
                } catch (Exception e1) {

                    //  If we can't create user dir, just use home dir,
                    //  which we know exists.
                    storeDir = homeDir;
                    new File (storeDir, dataStoreSubdir).mkdirs();
                }
            }
        }

        log.write ("mac storage dir: " + storeDir);

        return storeDir;
    }
    /**
     * Not called by the methods in this class.
     */
    private synchronized String getWinStoreDir () {
        String homeDir = System.getProperty ("user.home", "");
        String allUsersStoreDir;
        String userStoreDir;
        String storeDir;

        //  Try saving properties to the 'all users' location.
        //  If we can't, try saving to user dir. Else punt and use home dir.

        allUsersStoreDir = WindowsDirs.getDocumentsDirectory ("allUsers");

        //  If we don't find either store dir, pick a dir.
        //  We also hide it if its not the current user home.

        storeDir = null;

        if (allUsersStoreDir != null) {
            File storeDirFile = new File (allUsersStoreDir, dataStoreSubdir);
            if (storeDirFile.exists() && isDirWritable (storeDirFile)) {
                storeDir = allUsersStoreDir;
                hideFile (storeDir);
            }
        } 

        if (storeDir == null) {
            //  Create dir in all users profile
            try {
                new File (allUsersStoreDir, dataStoreSubdir).mkdirs();
                storeDir = allUsersStoreDir;
                hideFile (storeDir);
            } catch (Exception e) {

                //  Create dir in current user profile
                try {
                    userStoreDir = WindowsDirs.getDocumentsDirectory ("currentUser");
                    new File (userStoreDir, dataStoreSubdir).mkdirs();
                    storeDir = userStoreDir;
                    hideFile (storeDir);
                } catch (Exception e1) {

                    //  If we can't create user dir, just use home dir,
                    //  which we know exists.
                    storeDir = homeDir;
                    new File (storeDir, dataStoreSubdir).mkdirs();
                }
            }
        }

        log.write ("win storage dir: " + storeDir);

        return storeDir;
    }
    /**
     * Hiding only happens on Windows. Any failure is logged and ignored.
     */
    private void hideFile (String filepath) {
        try {
            if (OS.isWindows())
                WindowsCommands.hideFile (filepath);
        } catch (Exception e) {
            log.write (e);
        }
    }
	private synchronized String getWindowsStoreParentKey () {
        return PrimaryWindowsKey + "\\" + dataStoreSubdir;
    }
	private synchronized String getWindowsStoreKey (String label) {
        return getWindowsStoreParentKey() + "\\" + label;
    }
    private synchronized boolean addWindowsStoreKey (String label) {

        //  If the product key doesn't exist, add it
        String key = getWindowsStoreKey (label);
        if (!WindowsRegistry.exists (key)) {

            //  If the parent key doesn't exist, add it
            if (!WindowsRegistry.exists (getWindowsStoreParentKey())) {
                WindowsRegistry.addKey (PrimaryWindowsKey, dataStoreSubdir);
            }

            //  Add key
            WindowsRegistry.addKey (getWindowsStoreParentKey(), label);
        }

        return WindowsRegistry.exists (getWindowsStoreKey (label));
    }
    /**
     * Tests by writing a real file of the current properties and deleting it. Success means the
     * full store path worked, not just that the directory exists.
     */
    private synchronized boolean isDirWritable (File dir) {

        String testFilename = "__delete_me_test__.properties";
        boolean ok;

        ok = storeToFile (dir, testFilename);

        if (ok) {
            File propFile = new File (dir, testFilename);
            propFile.delete();
        }

        return ok;
    }
}
