/*
 * Reads, writes, deletes and lists Windows registry entries by handing each request to an external
 * helper program rather than calling the registry directly. runCommand writes one tab-separated
 * request line to a temp spec file and runs the helper, which is expected to leave a tab-separated
 * reply in a temp results file. resultsOk, getQueryResults and getEnumerateResults each parse that
 * reply and then delete it, and runCommand deletes any leftover reply first, so a request's reply
 * must be read before the next request starts. The public getters, setters and deleters are built
 * on these steps, while importEntries and exportEntries skip the helper and run the regedit
 * executable directly.
 */
package com.valbeza.runtime;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Interface wrapper for Windows registry functions
 */
public class WindowsRegistry {

	// TO DO: Add other formats? (HKEY_CLASSES_ROOT == HKCR, etc.)
	
    public static final String HKeyClassesRoot = "HKEY_CLASSES_ROOT";				// hkcr
    public static final String HKeyCurrentUser = "HKEY_CURRENT_USER";				// hkcu
    public static final String HKeyLocalMachine = "HKEY_LOCAL_MACHINE";				// hklm
    public static final String HKeyUsers = "HKEY_USERS";							// hku
    public static final String HKeyCurrentConfig = "HKEY_CURRENT_CONFIG";			// hkcc
    public static final String HKeyDynData = "HKEY_DYN_DATA";						// hkdd
    
	/**
	 * These verbs become the first field of the request line that runCommand writes, telling the
	 * helper which operation to run.
	 */
	private static final String AddKey = "add";
	private static final String ReplaceRegistryEntry = "replace";
	private static final String AppendRegistryEntry = "append";
	private static final String PrependRegistryEntry = "prepend";
	private static final String DeleteRegistryEntry = "delete";
	private static final String DeleteAttribute = "delattrib";
	private static final String ExistsRegistryEntry = "exists";
	private static final String ExistsAttribute = "existsattrib";
	private static final String QueryRegistryEntry = "query";
	private static final String EnumKeyRegistryEntry = "enumkey";
	private static final String EnumValueRegistryEntry = "enumvalue";

	// command and files for the registry helper program
	private static final String WindowsRegistryEditorCommand = "registry";
	/**
	 * The reply file name is passed through WindowsUtils.tempFilename at every use, so all
	 * requests share the same reply path.
	 */
	private static final String RegistryResultsFilename = "regstats.txt";
	/**
	 * Holds the single request line; runCommand deletes it once the helper has been run.
	 */
	private static final String RegistrySpecFilename = "specreg";

    // these are the types of strings we support replacing data for
	private static final String StringType = "String";
	/**
	 * These type tags are written as the type field of replace requests, and getQueryResults only
	 * accepts a data field whose preceding field matches one of them.
	 */
	private static final String ExpandedStringType = "ExString";

    // these are the types of integers we support replacing data for
	private static final String DWordType = "DWord";

	// this is the type of binary data we support replacing data for
	private static final String BinaryType = "Binary";

	/**
	 * When false, debug() logs nothing, so raw reply lines stay out of the log.
	 */
	private static boolean debugging = false;

	/**
	 * Get a string, expanding string, integer, or binary registry value.
	 */
	public static String getData(String key, String attrib) {
		// Each fallback sends the same query command again, so a value that cannot be read costs
		// four helper runs before the error is logged.
		String out = getStringData(key, attrib);
		if (out == null) {
			out = getExpandedData(key, attrib);
			if (out == null) {
				int intData = getIntData(key, attrib);
				// -1 is the value getIntData returns when it has no number.
				if (intData == -1) {
					byte[] binData = getBinaryData(key, attrib, 10000);
					if (binData == null) {
						WindowsUtils.log("Error getting data from " + key + " attribute: " + attrib);
					} else {
						out = toHex(binData);
					}
				} else {
					// The integer is returned as decimal text, so 42 becomes "42".
					out = (new Integer(intData)).toString();
				}
			}
		}
		return out;
	}

	public static String getStringData(String key, String attrib) {
		String out = null;
		WindowsUtils.log("getting data from: " + key + File.separator + attrib);
		boolean gotGoodResults = false;
		// A true result only means the request was written and the helper was invoked; whether the
		// entry was found is decided by parsing the reply.
		boolean ranOk = runCommand(QueryRegistryEntry, key, attrib);
		if (ranOk) {
			out = getQueryResults();
		}
		// The result is null when the run failed, the status field was not "ok", or the reply
		// could not be read; it is an empty string when the status was ok but the type tag is not
		// one of the four known tags.
		gotGoodResults = (out != null);
		if (gotGoodResults) {
			debug("results: " + out);
		}
		WindowsUtils.log("got good results: " + gotGoodResults);
		return out;
	}

	public static String getExpandedData(String key, String attrib) {
		WindowsUtils.log("getting expanded data from: " + key + File.separator + attrib);
		// Sends the same query as getStringData and returns the helper's text unchanged.
		return getStringData(key, attrib);
	}

	public static int getIntData(String key, String attrib) {
		int out = -1;
		try {
			WindowsUtils.log("getting int data from: " + key + File.separator + attrib);
			String data = getStringData(key, attrib);
			if (data != null) {
				// Integer.valueOf parses decimal text, so "42" gives 42, while text such as "0x2A"
				// throws NumberFormatException, which is caught below and reported as -1.
				Integer intObj = Integer.valueOf(data);
				out = intObj;
			}
		} catch (Exception e) {
			out = -1;
			WindowsUtils.log("Error getting integer data from " + key + " attribute: " + attrib);
			WindowsUtils.log(e);
		}
		return out;
	}

	public static byte[] getBinaryData(String key, String attrib, int maxLen) {
		byte[] out = null;
		try {
			WindowsUtils.log("getting binary data from: " + key + File.separator + attrib);
			String data = getStringData(key, attrib);
			if (data != null) {
				// Returns the reply text encoded with the platform default charset, not bytes
				// decoded from hex.
				out = data.getBytes();
			}
		} catch (Exception e) {
			WindowsUtils.log("Error getting binary data from " + key + " attribute: " + attrib);
			WindowsUtils.log(e);
		}
		return out;
	}

	public static boolean exists(String key) {
		boolean exists = false;
		WindowsUtils.log("key exists: " + key);
		// The existence check is reported through the status field of the reply, read by
		// resultsOk.
		boolean started = runCommand(ExistsRegistryEntry, key, null);
		if (started) {
			exists = resultsOk(ExistsRegistryEntry);
		}
		return exists;
	}

	public static boolean attributeExists(String key, String attrib) {
		boolean exists = false;
		WindowsUtils.log("attribute exists: " + key);
		// Same status-only check as exists, but the helper tests a value name under the key.
		boolean started = runCommand(ExistsAttribute, key, attrib);
		if (started) {
			exists = resultsOk(ExistsAttribute);
		}
		return exists;
	}

	public static boolean addKey(String key, String subkey) {
		// Succeeds only if the helper ran and its reply status is "ok".
		return runSimpleCommand(AddKey, key, subkey);
	}

	public static boolean addSubkey(String key, String subkey, String data) {
		boolean ok = false;
		// if they want a new subkey that has no subattributes, create a subkey
		if (data != null && data.length() > 0) {
			String fullKey = getFullKey(key, subkey);
			if (!exists(fullKey)) {
				ok = replaceData(key, subkey, data);
			} else {
				WindowsUtils.log("Unable to add subkey because it already exists: " + key);
			}
		} else {
			ok = addKey(key, subkey);
		}
		return ok;
	}

	public static boolean replaceData(String key, String attrib, String newData) {
		boolean success = false;
		try {
			// A null or empty newData switches to making sure key\attrib exists as a key, creating
			// it if absent.
			if (newData != null && newData.length() > 0) {
				if (exists(key)) {
					// For example "%TEMP%\logs" is written as ExString, while "50%" has only one
					// percent sign and is written as String.
					if (isExpandingString(newData)) { // does it contain two % signs?
						success = runSimpleCommand(ReplaceRegistryEntry, key, attrib, ExpandedStringType, newData);
					} else {
						success = runSimpleCommand(ReplaceRegistryEntry, key, attrib, StringType, newData);
					}
				} else {
					success = false;
					WindowsUtils.log("Unable to replace data because key doesn't exist (" + key + ")");
				}
			} else { // you pass newData == null if you want to create a new key
				String fullKey = getFullKey(key, attrib);
				if (exists(fullKey)) {
					success = true;
				} else {
					WindowsUtils.log("Creating key (" + key + "\\" + attrib + ")");
					success = addKey(key, attrib);
				}
				WindowsUtils.log("Key (" + key + "\\" + attrib + ") exists: " + success);
			}
			WindowsUtils.log("Replaced data (" + key + "\\" + attrib + ") ok: " + success);
		} catch (Exception e) {
			success = false;
			WindowsUtils.rememberError("Unable to replace data for " + key, e);
		}
		return success;
	}

	/**
	 * The Integer is joined into the request line as decimal text, so 42 is sent as "42"; unlike
	 * the String overload there is no empty-data branch.
	 */
	public static boolean replaceData(String key, String attrib, Integer newData) {
		boolean success = false;
		try {
			if (exists(key)) {
				success = runSimpleCommand(ReplaceRegistryEntry, key, attrib, DWordType, newData);
			} else {
				success = false;
				WindowsUtils.log("Unable to replace integer data because key doesn't exist (" + key + ")");
			}
			WindowsUtils.log("Replaced integer data (" + key + "\\" + attrib + ") ok: " + success);
		} catch (Exception e) {
			success = false;
			WindowsUtils.log(e);
		}
		WindowsUtils.log("Replaced integer data (" + key + "\\" + attrib + ") ok: " + success);
		return success;
	}

	public static boolean replaceBinaryData(String key, String attrib, String newData) {
		// The text is converted with the platform default charset, so a null newData throws here
		// before the byte overload's null check is reached.
		return replaceBinaryData(key, attrib, newData.getBytes());
	}

	public static boolean replaceBinaryData(String key, String attrib, byte[] newData) {
		boolean success = false;
		String fullKey = getFullKey(key, attrib);
		try {
			if (newData != null && newData.length > 0) {
				if (exists(key)) {
					// Written as text, the form getBinaryData reads back
					success = runSimpleCommand(ReplaceRegistryEntry, key, attrib, BinaryType, new String(newData));
				} else {
					success = false;
					WindowsUtils.log("Unable to replace binary data because key doesn't exist (" + key + ")");
				}
			} else { // you pass newData == null if you want to create a new key
				if (exists(fullKey)) {
					success = true;
				} else {
					WindowsUtils.log("Creating key (" + key + "\\" + attrib + ")");
					success = addKey(key, attrib);
				}
				WindowsUtils.log("Key (" + key + "\\" + attrib + ") exists: " + success);
			}
			WindowsUtils.log("Replaced binary data (" + key + "\\" + attrib + ") ok: " + success);
		} catch (Exception e) {
			success = false;
			WindowsUtils.log(e);
		}
		WindowsUtils.log("Replaced binary data (" + fullKey + ") ok: " + success);
		return success;
	}

	public static boolean appendData(String key, String attrib, String newData) {
		// A missing value counts as empty, so appending "x" to it stores "x"; replaceData still
		// requires the key to exist, and if both parts are empty it takes its key-creation branch
		// instead.
		String data = getStringData(key, attrib);
		if (data == null) {
			data = "";
		}
		boolean success = replaceData(key, attrib, data + newData);
		WindowsUtils.log("Append new data (" + key + "\\" + attrib + ") ok: " + success);
		return success;
	}

	public static boolean prependData(String key, String attrib, String newData) {
		// The new text goes in front, so prepending "C:\bin;" to "C:\tools" stores
		// "C:\bin;C:\tools".
		String data = getStringData(key, attrib);
		if (data == null) {
			data = "";
		}
		boolean success = replaceData(key, attrib, newData + data);
		WindowsUtils.log("Prepended new data (" + key + "\\" + attrib + ") ok: " + success);
		return success;
	}

	/**
	 * Delete a subkey which may or may not be a key with subkeys.
	 * In other words, this method can be different from deleteKey:
	 * if subkey is a regular subkey, you get what you ask for, if it
	 * is a key (and subkeys) then the WHOLE DARNED THING IS GONE!
	 */
	public static boolean deleteSubkey(String key, String subkey) {
		boolean gone = false;
		String fullKey = getFullKey(key, subkey);

		try {
			// If key\subkey is itself a key, the whole key is deleted; otherwise subkey is treated
			// as a value name and only that value is removed.
			if (exists(fullKey)) {
				gone = deleteKey(key, subkey);
			} else {
				gone = deleteAttribute(key, subkey);
			}
		} catch (Exception e) {
			WindowsUtils.log(e);
		}
		WindowsUtils.log("Deleted subkey (" + fullKey + ") ok: " + gone);
		return gone;
	}

	/**
	 * Deleting a key may delete the whole key out from under you.
	 */
	public static boolean deleteKey(String key, String subkey) {
		boolean gone = false;

		try {
			// Status comes from the helper reply, so a failed helper run and a refused delete both
			// give false.
			gone = runSimpleCommand(DeleteRegistryEntry, key, subkey);
		} catch (Exception e) {
			WindowsUtils.log(e);
		}
		WindowsUtils.log("Key deleted (" + key + "\\" + subkey + ") ok: " + gone);
		return gone;
	}

	public static boolean deleteAttribute(String key, String attrib) {

		boolean gone = false;
		try {
			// Removes a single value under key, leaving the key and its other values in place.
			gone = runSimpleCommand(DeleteAttribute, key, attrib);
			WindowsUtils.log("Deleted attribute (" + key + "\\" + attrib + ") ok: " + gone);
		} catch (Exception e) {
			WindowsUtils.log(e);
		}
		return gone;
	}

	public static List enumerate(String key, String attrib) {
		List keys = null;
		// Returns null when the helper could not be run or the status was not "ok"; otherwise each
		// reply line after the first is one entry, so the list may be empty.
		boolean started = runCommand(EnumKeyRegistryEntry, key, attrib);
		if (started) {
			keys = getEnumerateResults();
		}
		return keys;
	}

	public static List enumerateData(String key, String attrib) {
		List keys = null;
		// Same reply handling as enumerate, but the helper is asked for the values under the key
		// instead of its subkeys.
		boolean started = runCommand(EnumValueRegistryEntry, key, attrib);
		if (started) {
			keys = getEnumerateResults();
		}
		return keys;
	}

	public static boolean importEntries(String regFilename) {

		boolean import_ok = false;

		// use regedit /s to install it.  /s means silently
		if (OS.isWindows()) {
			// The 1st argument is the command (/s installs the regedit file
			// and supresses any message).  The 2nd argument is the name of
			// the regedit (.reg) file to install.

			File regedit = new File(regFilename);
			// Returns false without logging when not on Windows, when the .reg file is missing, or
			// when no regedit executable is found.
			if (regedit.exists()) {

				String winRoot = WindowsDirs.getWindowsDirectory();

				File regedit32 = new File(winRoot, "Regedit.exe");
				if (!regedit32.exists())
					regedit32 = new File(winRoot, "Regedit32.exe");
				// The search runs Regedit.exe then Regedit32.exe in the Windows directory, then
				// Regedit32.exe in System32.
				if (!regedit32.exists()) {
					File windir = new File(winRoot, "System32");
					regedit32 = new File(windir, "Regedit32.exe");
				}

				if (regedit32.exists()) {
					try {
						String regeditPath = regedit32.getPath();
						String[] command = { regeditPath, "/s", regFilename };
						WindowsUtils.log("starting to import: " + regFilename);
						Exec.runCommand(command);
						WindowsUtils.log("finished importing");
						// True means Exec.runCommand returned without an exception; regedit's own
						// outcome is not checked.
						import_ok = true;
					} catch (Exception e) {
						WindowsUtils.rememberError("Unable to import registry entries", e);
					}
				}
			}
		}

		return import_ok;
	}

	public static boolean exportEntries(String regFilename, String key) {

		boolean exported = false;

		if (OS.isWindows()) {
			File f = new File(regFilename);
			// Any earlier file at this path is removed before regedit writes the export.
			if (f.exists()) {
				f.delete();
			}
			try {
				// When the Windows directory is null this returns null, and the exception from
				// calling exists on it is caught and reported below.
				File regedit = getRegEditFile();
				if (regedit.exists()) {
					// A key such as HKEY_CURRENT_USER\My App is wrapped in double quotes, but not
					// when it already starts or ends with a quote.
					if (key.indexOf(" ") != -1 && !key.startsWith("\"") && !key.endsWith("\"")) { // a space in the name?
						key = "\"" + key + "\"";
					}
					// Command syntax:
					// /e output_source [key_path]
					WindowsUtils.log("exporting: " + key + " to " + regFilename);
					Exec.runCommand(new String[] {
						regedit.getPath(),
						"/e",
						regFilename,
						key });
					WindowsUtils.log("finished exporting");
					exported = true;
				}
			} catch (Exception e) {
				WindowsUtils.rememberError("Unable to export registry entries", e);
			}
		}

		return exported;
	}

	public static String toUnicode(String in) {
		String out = in;
		if (out != null && out.length() > 0) {
			WindowsUtils.log("input: \"" + out + "\"");
			try {
				// Each byte becomes two hex digits followed by "00", then "0000" is appended, so
				// "AB" gives "410042000000"; for ASCII text this is the UTF-16LE hex form with a
				// two-byte terminator. Null or empty input is returned unchanged.
				byte[] bytes = out.getBytes();
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < bytes.length; i++) {
					String s = Integer.toHexString(bytes[i] & 0xff);
					while (s.length() < 2) {
						s = "0" + s;
					}
					sb.append(s);
					sb.append("00");
				}
				sb.append("0000");
				out = sb.toString();
			} catch (Exception e) {
				WindowsUtils.log(e);
			}
			WindowsUtils.log("output: \"" + out + "\"");
		}
		return out;
	}

	public static String toHex(byte[] bytes) {
		String out = "";
		if (bytes != null && bytes.length > 0) {
			try {
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < bytes.length; i++) {
					// Masking with 0xff maps the signed byte to 0..255, so byte -1 gives "ff"
					// rather than "ffffffff", and the loop below pads 0x0a from "a" to "0a".
					String s = Integer.toHexString(bytes[i] & 0xff);
					while (s.length() < 2) {
						s = "0" + s;
					}
					sb.append(s);
				}
				out = sb.toString();
			} catch (Exception e) {
				WindowsUtils.log(e);
			}
		}
		return out;
	}

	///////////////////////////////////////////////////////////////////////
	// Internal methods
	///////////////////////////////////////////////////////////////////////

	private static String getFullKey(String key, String subkey) {
		// ("HKEY_CURRENT_USER\Software", "App") gives "HKEY_CURRENT_USER\Software\App"; a key
		// already ending in a backslash gets no second one, and a null or empty subkey returns key
		// as is.
		String fullKey = key;
		if (subkey != null && subkey.length() > 0) {
			if (!fullKey.endsWith("\\")) {
				fullKey += "\\";
			}
			fullKey += subkey;
		}
		return fullKey;
	}

	private static boolean isExpandingString(String s) {
		boolean expand = false;
		// does it contain two % signs?
		int index = s.indexOf("%");
		if (index >= 0) {
			// For "%TEMP%\x" the first % is at 0 and the rest "TEMP%\x" contains another, so this
			// is true; "100%" gives false.
			expand = 0 <= s.substring(index + 1).indexOf("%");
		}
		return expand;
	}

	private static String getQueryResults() {
		String out = null;

		String statsFilename = WindowsUtils.tempFilename(RegistryResultsFilename);
		File f = new File(statsFilename);
		WindowsUtils.log("  query results filename: " + statsFilename);
		try {
			FileReader reader = new FileReader(f);
			BufferedReader bufReader = new BufferedReader(reader);

			// read the first line in format of: QUERY<tab>STATUS<tab>KEY<tab>TYPE<tab>DATA
			String line = bufReader.readLine();
			int field = 0;
			String type = "";
			String s = "";
			String status = "";
			// After the loop s holds the last field, type the one before it and status the second;
			// "query\tok\tHKCU\App\tDWord\t42" yields status ok, type DWord and data 42. A reply
			// of just "query\tok\tkey" leaves type as "ok", so the result is an empty string. An
			// empty reply file makes readLine return null, the tokenizer throws, and the result
			// stays null.
			StringTokenizer st = new StringTokenizer(line, "\t");
			while (st.hasMoreTokens()) {
				type = s; // the type is 1 token before the data
				s = st.nextToken();
				if (field == 1) {
					status = s;
				}
				field++;
			}
			if (status.equalsIgnoreCase("ok")) {
				if (type.equalsIgnoreCase(StringType) ||
					type.equalsIgnoreCase(ExpandedStringType) ||
					type.equalsIgnoreCase(DWordType) ||
					type.equalsIgnoreCase(BinaryType)) {
					out = s;
				} else {
					out = "";
				}
			}
			bufReader.close();
			reader.close();
		} catch (Exception e) {
			WindowsUtils.rememberError("Unable to query registry entries", e);
		}

		// The reply is deleted whether or not it parsed, so the next request starts with no
		// results file.
		f.delete();

		return out;
	}

	private static List getEnumerateResults() {
		Vector<String> out = null;

		String statsFilename = WindowsUtils.tempFilename(RegistryResultsFilename);
		File f = new File(statsFilename);
		WindowsUtils.log("  enumerate results filename: " + statsFilename);
		try {
			FileReader reader = new FileReader(f);
			BufferedReader bufReader = new BufferedReader(reader);

			// read the first line in format of: QUERY<tab>STATUS<tab>KEY
			String line = bufReader.readLine();
			int field = 0;
			String status = "";
			StringTokenizer st = new StringTokenizer(line, "\t");
			while (st.hasMoreTokens()) {
				String s = st.nextToken();
				// Only the second field, the status, is used; the echoed command and key are
				// skipped.
				if (field != 0) { // didn't care about first one
					if (field == 1) {
						status = s;
					}
				}
				field++;
			}
			if (status.equalsIgnoreCase("ok")) {
				// add subsequent lines until they run out
				out = new Vector<>();
				line = bufReader.readLine();
				while (line != null) {
					out.add(line);
					line = bufReader.readLine();
				}
			}
			bufReader.close();
			reader.close();
		} catch (Exception e) {
			WindowsUtils.log("Unable to enumerate registry entries");
			WindowsUtils.log(e);
		}

		f.delete();

		return out;
	}

	private static boolean runSimpleCommand(String command, String key) {
		return runSimpleCommand(command, key, null, null, null);
	}

	private static boolean runSimpleCommand(String command, String key, String subkey) {
		return runSimpleCommand(command, key, subkey, null, null);
	}

	/**
	 * Used for commands whose only outcome is the status field: first the helper is run, then its
	 * reply status is checked.
	 */
	private static boolean runSimpleCommand(String command, String key, String subkey, String valueType, Object value) {
		boolean ok = runCommand(command, key, subkey, valueType, value);
		if (ok) {
			ok = resultsOk(command);
		}
		return ok;
	}

	private static boolean runCommand(String command, String key, String subkey) {
		return runCommand(command, key, subkey, null, null);
	}

	private static boolean runCommand(String command, String key, String subkey, String valueType, Object value) {

		boolean ok = true;

		WindowsUtils.log(command + ": " + key);
		WindowsUtils.log("  subkey: " + subkey);
		WindowsUtils.log("  type: " + valueType);
		WindowsUtils.log("  data: " + value);

		String statsFilename = WindowsUtils.tempFilename(RegistryResultsFilename);
		File statsFile = new File(statsFilename);
		// Clears any reply left from an earlier request so the readers cannot parse an old line.
		statsFile.delete(); // nuke it just in case one is there already
		WindowsUtils.log("  command results filename: " + statsFilename);

		String specFilename = WindowsUtils.tempFilename(RegistrySpecFilename);
		File f = new File(specFilename);

		try {
			FileOutputStream fos = new FileOutputStream(f);
			PrintWriter writer = new PrintWriter(fos);

			// command<tab>key<tab>subkey<tab>type<tab>newdata
			String text = command + "\t" + key;
			if (subkey != null) {
				text += "\t" + subkey;
			}
			if (valueType != null) {
				text += "\t" + valueType;
				if (value != null) {
					text += "\t" + value;
				}
			}

			writer.println(text);
			writer.close();
			fos.close();

			String programName = WindowsUtils.getCommandProgramFilename();
			String commandLine[] = { programName, WindowsRegistryEditorCommand, specFilename };

			WindowsUtils.log("Command program name: " + programName);
			WindowsUtils.log("Command filename: " + specFilename);

			// The helper is expected to write its reply to the shared results file; ok stays true
			// unless an exception is thrown, because the reply status is judged later by the
			// caller.
			WindowsUtils.runCommand(commandLine);

			f.delete(); // remove the spec file
		} catch (Exception e) {
			ok = false;
			WindowsUtils.log("Unable to " + command);
			WindowsUtils.log(e);
		}
		WindowsUtils.log(command + " started ok: " + ok);
		WindowsUtils.log("  results file exists: " + statsFile.exists());

		return ok;
	}

	private static boolean resultsOk(String command) {
		boolean ok = false;

		String statsFilename = WindowsUtils.tempFilename(RegistryResultsFilename);
		File f = new File(statsFilename);
		WindowsUtils.log("  results ok filename: " + statsFilename);
		try {
			FileReader reader = new FileReader(f);
			BufferedReader bufReader = new BufferedReader(reader);

			String line = bufReader.readLine();
			debug("results: " + line);
			String state = "";
			StringTokenizer st = new StringTokenizer(line, "\t");
			// At most two fields are read, so state ends as the status field: "delete\tok" gives
			// ok. A one-field line leaves state as that field.
			for (int i = 0; st.hasMoreTokens() && i < 2; i++) {
				state = st.nextToken();
			}
			if (state.equalsIgnoreCase("ok")) {
				ok = true;
			}
			bufReader.close();
			reader.close();
		} catch (Exception e) {
			WindowsUtils.log(e);
		}

		f.delete(); // nuke the results file

		WindowsUtils.log(command + " finished ok: " + ok);

		return ok;
	}

	private static File getRegEditFile() {
		File regedit = null;
		String winDir = WindowsDirs.getWindowsDirectory();
		if (winDir != null) {
			// first look in Windows
			regedit = getRegEditFile(new File(winDir));
			// Tries the Windows directory, then System32, each with Regedit.exe then
			// Regedit32.exe; the last candidate is returned even if absent, so callers must check
			// exists().
			if (!regedit.exists()) {
				// then try to find it in Windows\System32
				File realDir = new File(winDir, "System32");
				regedit = getRegEditFile(realDir);
			}
		}
		return regedit;
	}

	private static File getRegEditFile(File dir) {
		// look for Regedit.exe, then Regedit32.exe
		File regedit = new File(dir, "Regedit.exe");
		if (!regedit.exists()) {
			regedit = new File(dir, "Regedit32.exe");
		}
		return regedit;
	}

	private static void debug(String s) {
		// Sends the message to the log only while debugging is on.
		if (debugging) {
			WindowsUtils.log(s);
		}
	}

}
