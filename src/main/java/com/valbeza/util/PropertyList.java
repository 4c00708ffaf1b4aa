/*
 * A Properties table that also copies values to and from AWT and Swing widgets, and can pack a
 * whole table into one string so it can be stored as a single value. Reading widgets goes through
 * setProperties(Container, FieldAccess), which turns each Component field into a string. Writing
 * widgets goes through setContainer, which stores the FieldAccess in a field and then has run()
 * push each property into the field of the same name on the event dispatch thread. Nested tables
 * go through toString and fromString, built on StringArrayString. Most failures are caught,
 * written to a shared log, kept in lastError and reported by returning false; the two stream
 * methods rethrow.
 */
package com.valbeza.util;

import com.valbeza.io.LineEndingInputFilter;
import com.valbeza.io.Log;
import com.valbeza.lang.FieldAccess;
import com.valbeza.ui.UiLayoutUtilities;

import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.List;
import java.awt.TextArea;
import java.awt.TextField;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class PropertyList extends Properties implements Runnable {

	private static final String Blank = "";

	private static final boolean debugging = false;

	/**
	 * Shared by every instance; startLog creates it on the first message, so each log overload
	 * calls startLog before writing.
	 */
	private static Log propLog;

	/**
	 * Holds the most recent caught exception. A later success does not reset it; only
	 * clearLastError does.
	 */
	private Exception lastError;

	/**
	 * Carries run()'s outcome back to setContainer, since Runnable.run cannot return a value.
	 */
	private boolean setContainerOk;

	private String title;

	/**
	 * run() reads this, so setContainer must assign it before run() executes.
	 */
	private FieldAccess setContainerFieldAccess;

	public PropertyList (Properties properties) {
		super (properties);

		// Used as the header comment when save(File) writes the file.
		title = "Property List";
	}
	public PropertyList () {
		title = "Property List";
	}
	private static void log (String logItem) {
		startLog ();
		propLog.write (logItem);
	}
	private static void log (Exception logException) {
		startLog ();
		propLog.write (logException);
	}
	private static void startLog () {
		if (propLog == null) {
			propLog = new Log ("properties");
		}
	}
	public static void main (String args[]) {
		PropertyList pl = new PropertyList ();

		pl.setProperty ("test", "test value");
		System.out.println (pl.getProperty ("test"));
	}
	public synchronized boolean load (String filename) {
		return load (new File (filename));
	}
	public synchronized boolean load (File file) {

		boolean ok = true;
		FileInputStream in = null;

		try {

			in = new FileInputStream (file);
			// The wrapped stream goes to load(InputStream), which discards every current entry
			// before reading.
			load (new LineEndingInputFilter (file.getName(), in));
			log ("loaded properties from " + file.getPath());

		} catch (Exception e) {
			log (e);
			lastError = e;
			ok = false;
			log ("unable to load properties from " + file.getPath());
		}

		// Closing is kept apart from loading so the stream is closed after success or failure. A
		// close error is ignored and does not change the result.
		try {
			if (in != null)
				in.close ();
		} catch (IOException e) {}

		return ok;
	}
	/**
	 * Replaces, not merges. Every current name is removed first, so keys absent from the stream
	 * disappear. Parse errors are recorded in lastError and rethrown; a null stream, as for a
	 * missing resource, is only recorded.
	 */
	public synchronized void load (InputStream in) throws IOException {
		try {
			log ("removing old properties");
			Enumeration names = propertyNames ();

			while (names.hasMoreElements())
				remove ((String)names.nextElement());

			log ("loading new properties");
			super.load (in);
			log ("properties loaded");

		} catch (Exception e) {
			lastError = e;
			log (e);
			if (in != null)
				throw e;
		}
	}
	public synchronized boolean save (String filename) {
		return save (new File (filename));
	}
	public synchronized boolean save (File file) {
		boolean ok = true;

		try {
			log ("Saving properties to " + file.getPath());
			FileOutputStream out = new FileOutputStream (file);
			// save(OutputStream) wraps its failures in a RuntimeException, which the catch below
			// turns into a false result.
			save (out, title);
			out.close ();
		} catch (Exception e) {
			log (e);
			lastError = e;
			ok = false;
		}

		return ok;
	}
	public synchronized void save (OutputStream out, String header) {
		try {
			log ("saving properties");
			String version = System.getProperty ("java.version");
			// A 1.1 runtime has only save. Any other version string, such as "1.8.0", uses store,
			// which can report write errors.
			if ((version != null) && version.startsWith ("1.1"))
				super.save (out, header);
			else
				super.store (out, header);
			log ("saved properties");
		} catch (Exception e) {
			log (e);
			lastError = e;
			// Properties.save throws no IOException, so a write failure goes on unchecked
			throw new RuntimeException (e);
		}
	}
	public synchronized void setTitle (String title) {
		this.title = title;
	}
	public synchronized Object setProperty (String name, String value) {
		log (" set: " + name + " = " + value);
		// Returns the previous value for the name, or null if there was none.
		return put (name, value);
	}
	public Object setProperty (String name, Properties sub) {
		log (" set: " + name + " to a new properties");
		// sub becomes the defaults of a temporary PropertyList. Its toString enumerates defaults
		// through propertyNames and getProperty, so the result is sub's entries packed into one
		// string, which getPropertyListProperty can read back.
		return put (name, (new PropertyList (sub)).toString());
	}
	public Object setProperty (String name, Component comp) {
		log ("setProperty for ");
		Object old = null;

		String value = getValueAsString (comp);
		log (" named: " + name);
		log (" value: " + value);
		// A widget type that getValueAsString does not handle, or a combo box whose selection is
		// not a String, gives null. In that case nothing is stored and null is returned.
		if (value != null)
			old = setProperty (name, value);

		return old;
	}
	public Object setProperty (String name, int value) {
		return setProperty (name, (new Integer (value)).toString());
	}
	public Object setProperty (String name, long value) {
		return setProperty (name, (new Long (value)).toString());
	}
	public void setBooleanProperty (String name, boolean value) {
		setProperty (name, getBooleanString (value));
	}
	public void setIntProperty (String name, int value) {
		setProperty (name, (new Integer (value)).toString());
	}
	public void setLongProperty (String name, long value) {
		setProperty (name, (new Long (value)).toString());
	}
	public int getIntProperty (String name) {
		int value;

		try {
			// A missing key reads as "0" and gives 0. An unparsable value such as "abc" gives -1.
			// So 0 cannot tell a missing key from a stored "0".
			value = (new Integer(getProperty (name, "0"))).intValue ();
		} catch (Exception e) {
			value = -1;
		}

		return value;
	}
	public int getIntProperty (String name, int defaultValue) {
		int value;

		try {
			// Both a missing key and an unparsable value give defaultValue.
			value = (new Integer(getProperty (name, String.valueOf (defaultValue)))).intValue ();
		} catch (Exception e) {
			value = defaultValue;
		}

		return value;
	}
	public long getLongProperty (String name) {
		long value;

		try {
			value = (new Long(getProperty (name, "0"))).longValue ();
		} catch (Exception e) {
			value = -1;
		}

		return value;
	}
	public boolean getBooleanProperty (String name) {
		return getBooleanProperty (name, false);
	}
	public boolean getBooleanProperty (String name, boolean defaultValue) {

		// A missing key falls back to the default's string. A stored value counts as true only if
		// it is "true" in any letter case; "yes" gives false.
		return getBoolean (getProperty (name, getBooleanString (defaultValue)));
	}
	public PropertyList getPropertyListProperty (String name) {
		return getPropertyListProperty (name, new PropertyList ());
	}
	public PropertyList getPropertyListProperty (String name, PropertyList defaultValue) {
		PropertyList value;

		String pl = getProperty (name);

		// Only a missing key yields defaultValue. fromString's false result is ignored, so a
		// malformed string gives the entries parsed before the first bad item.
		if (pl == null)
			value = defaultValue;
		else {
			value = new PropertyList ();
			value.fromString (pl);
		}

		return value;
	}
	public void setPropertyListProperty (String name, PropertyList pl) {
		setProperty (name, pl.toString());
	}
	public Object removeProperty (String name) {
		return remove (name);
	}
	public synchronized void clear () {

		// Removes keys one at a time. Entries in a defaults table given to the constructor live
		// apart from this table, so getProperty still finds them afterwards.
		Enumeration aNames = propertyNames ();
		while (aNames.hasMoreElements()) {
			String key = (String)aNames.nextElement();
			removeProperty (key);
		}
	}
	public void setPropertyList (PropertyList props) {
		setProperties (props);
	}
	public void setProperties (Properties props) {

		clear ();
		addProperties (props);
	}
	public boolean setProperties (Container box, FieldAccess fields) {

		boolean ok = true;

		// Clearing first means the result holds only values read from the widgets.
		clear ();

		try {

			// boxClass serves only the log; the fields themselves come from the FieldAccess.
			Class boxClass = box.getClass();
			log ("class name is " + boxClass.getName());

			Field[] afields = fields.getDeclaredFields ();
			int nfields = afields.length;
			log ("# of fields is " + nfields);

			Field field;
			Object object;

			for (int i = 0; i < nfields; i++) {
				field = afields[i];

				object = fields.getFieldObject (field);
				// Fields that are not Components are skipped. Each property is named after its
				// field, which is the name run() looks up when writing values back.
				if (object instanceof Component) {
					log ("  field " + field.getName());
					setProperty (field.getName(), (Component)object);
                    Thread.yield ();
                }
			}

		} catch (Exception e) {
			log (e);
			lastError = e;
			ok = false;
		}

		return ok;
	}
	public boolean setContainer (FieldAccess fields) {
		setContainerFieldAccess = fields;

		// run() changes widgets, so it must execute on the event dispatch thread. It is called
		// directly here because invokeAndWait throws an Error when called from that thread.
		if (SwingUtilities.isEventDispatchThread ()) {

			run ();

		} else {

			try {
				SwingUtilities.invokeAndWait (this);
			} catch (Exception e) {
				// If invokeAndWait fails, run may not have set setContainerOk, so the previous
				// value is returned.
				log (e);
			}
		}

		return setContainerOk;
	}
	public void addPropertyList (PropertyList props) {
		addProperties (props);
	}
	public void addProperties (Properties props) {

		Enumeration e = props.propertyNames ();
		String key;

		while (e.hasMoreElements()) {
			key = (String)e.nextElement();
			// Values fetched from props include its defaults, and existing names here are
			// overwritten.
			setProperty (key, props.getProperty (key));
            Thread.yield ();
        }
	}
    public Properties getPropertyList () {
        // Returns this list itself, so changes made through the result change this list.
        return this;
    }
    public Properties getProperties () {
        return this;
    }
	public void run () {
		//  Should be in the event dispatch thread!

		boolean ok = true;
		try {

			Properties props = getProperties ();
			Enumeration keys = props.propertyNames ();
			String name;

			while (keys.hasMoreElements()) {
				name = (String)keys.nextElement();

				log ("getting value for " + name);

				Field f = null;
				try {

					// A name with no matching declared field is logged and skipped. Any other
					// exception leaves the loop, and ok becomes false.
					f = setContainerFieldAccess.getDeclaredField (name);

					Object o = setContainerFieldAccess.getFieldObject (f);
					// Each branch mirrors getValueAsString: text widgets receive the string, check
					// boxes and radio buttons receive it parsed as a boolean, lists receive it
					// split by StringArrayString, and a combo box gets it as its selection. Fields
					// of any other type are left alone.
					if (o instanceof TextField)
						((TextField)o).setText (getProperty (name, Blank));
					else if (o instanceof JTextField)
						UiLayoutUtilities.update ((JTextField)o, getProperty (name, Blank));
					else if (o instanceof TextArea)
						((TextArea)o).setText (getProperty (name, Blank));
					else if (o instanceof JTextArea)
						UiLayoutUtilities.update ((JTextArea)o, getProperty (name, Blank));
					else if (o instanceof Checkbox)
						((Checkbox)o).setState (getBooleanProperty (name));
					else if (o instanceof JCheckBox)
						UiLayoutUtilities.update ((JCheckBox)o, getBooleanProperty (name));
					else if (o instanceof List) {
						StringArrayString sas = new StringArrayString ();
						sas.fromString (getProperty (name, Blank));
						sas.showList ((List)o);
					} else if (o instanceof JList) {
						StringArrayString sas = new StringArrayString ();
						sas.fromString (getProperty (name, Blank));
						sas.showList ((JList)o);
					} else if (o instanceof JRadioButton)
						UiLayoutUtilities.update ((JRadioButton)o, getBooleanProperty (name));
					else if (o instanceof JComboBox)
                        ((JComboBox)o).setSelectedItem (getProperty (name, Blank));

				} catch (NoSuchFieldException e) {
					log ("No such field found for " + name);
					log (e);
				}
        		Thread.yield ();
			}
		} catch (Exception e) {
			log (e);
			lastError = e;
			ok = false;
		}

		setContainerOk = ok;
	}
	public synchronized String toString() {
		// Each entry becomes one "key=value" item. StringArrayString packs the items into one
		// string, which fromString splits again.
		StringArrayString ps = new StringArrayString ();
		String key, value;

		Enumeration keys = propertyNames ();
		while (keys.hasMoreElements()) {
			key = (String)keys.nextElement();
			value = getProperty (key);
			ps.addItem (key + "=" + value);
		}
		return ps.toString ();
	}
	public boolean fromString (String pl) {
		boolean ok = true;

		StringArrayString ps = new StringArrayString ();
		// Clearing happens before parsing, so even a string that fails leaves none of the old
		// entries.
		clear ();
		ps.fromString (pl);

		String s;
		int i;

		for (i = 0; i < ps.getCount() && ok; i++) {
			s = ps.getItem (i);
			// The split is at the first '='. For example, "url=x=1" gives the name "url" and the
			// value "x=1".
			int equalPos = s.indexOf ("=");
			// A position of 0 means an empty name, and -1 means no '='. Either sets ok false,
			// which also stops the loop and keeps only the items already read.
			if (equalPos > 0) {
				String name = s.substring (0, equalPos);
				String value = s.substring (equalPos + 1, s.length());
				setProperty (name, value);
                Thread.yield ();
            } else {
				ok = false;
			}
		}

		return ok;
	}
	public Exception getLastError() {
		return lastError;
	}
	public void clearLastError () {
		lastError = null;
	}
	private String getValueAsString (Component comp) {

		String value;
		value = null;

		if (comp instanceof TextField)
			value = ((TextField)comp).getText();
		else if (comp instanceof JTextField) {
			value = ((JTextField)comp).getText();
			log (" a JTextField");
		} else if (comp instanceof TextArea)
			value = ((TextArea)comp).getText();
		else if (comp instanceof JTextArea) {
			value = ((JTextArea)comp).getText();
			log (" a JTextArea");
		} else if (comp instanceof Checkbox)
			value = getBooleanString (((Checkbox)comp).getState());
		else if (comp instanceof JCheckBox)
			value = getBooleanString (((JCheckBox)comp).isSelected());
		else if (comp instanceof List) {
			StringArrayString sas = new StringArrayString ();
			sas.setItems ((List)comp);
			value = sas.toString();
		} else if (comp instanceof JList) {
			StringArrayString sas = new StringArrayString ();
			sas.setItems ((JList)comp);
			value = sas.toString();
		} else if (comp instanceof JRadioButton)
			value = getBooleanString (((JRadioButton)comp).isSelected());
		else if (comp instanceof JComboBox) {
			Object item = ((JComboBox)comp).getSelectedItem ();
			// Only a String selection is recorded; any other selection leaves value null.
			if  (item != null && item instanceof String)
				value = (String)item;
		}

		return value;
	}
	private boolean getBoolean (String value) {
		boolean b = false;

		try {
			// "true" in any letter case gives true. Everything else, including null, gives false.
			Boolean booleanObject = new Boolean (value);
			b = booleanObject.booleanValue();
		} catch (Exception e) {
			if (value.equalsIgnoreCase ("true"))
				b = true;
		}

		return b;
	}
	private String getBooleanString (boolean b) {
		// Always produces "true" or "false", which getBoolean reads back.
		String value = "false";

		try {
			Boolean booleanObject = new Boolean (b);
			value = booleanObject.toString();
		} catch (Exception e) {
			if (b)
				value = "true";
		}

		return value;
	}
    public Vector propertyNamesList () {

		Vector list = new Vector ();
		// propertyNames also yields the keys of any defaults table, so those names appear in the
		// Vector too.
		Enumeration names = propertyNames ();

		while (names.hasMoreElements())
			list.add (names.nextElement ().toString ());

		return (Vector)list.clone ();
	}
}
