/*
 * Picks and installs a Swing look and feel from short names such as Native, Metal, Nimbus, Synth
 * and NimROD. Each name is mapped to a class name, and when a choice cannot be installed the code
 * falls back to a default name, to the cross-platform look, or to Native with Metal. Optional
 * look-and-feel and theme classes are loaded by reflection, so when they are absent the result is
 * a null constructor or a caught exception, not a link error. The static activeLookAndFeel records
 * the chosen short name and is shared by every set path. It also sets a frame's minimized icon
 * from an icon resource, a file path or a URL.
 */
package com.valbeza.ui;

import com.valbeza.io.FileSystem;
import com.valbeza.io.Log;
import com.valbeza.io.TempFiles;
import com.valbeza.runtime.OS;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.lang.reflect.Constructor;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.UIManager;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.OceanTheme;
import javax.swing.plaf.synth.SynthLookAndFeel;

/**
 * LookAndFeel class for setting the appearance and theme of the user interface.
 */
public class LookAndFeel {

	/**
	 * Nimbus class names in their different packages; getNimbusClassname picks one by Java
	 * version, and set(String, Class) pairs each with its own xml theme file.
	 */
	private static final String NimbusOrgLookAndFeel = "org.jdesktop.swingx.plaf.nimbus.NimbusLookAndFeel";
	private static final String NimbusComLookAndFeel = "com.sun.java.swing.plaf.nimbus.NimbusLookAndFeel";
	private static final String NimbusJavaxLookAndFeel = "javax.swing.plaf.nimbus.NimbusLookAndFeel";

	private static final String CrossPlatformLookAndFeel = "javax.swing.plaf.multi.MultiLookAndFeel";
	private static final String MetalLookAndFeel = "javax.swing.plaf.metal.MetalLookAndFeel";
	/**
	 * Used directly as the native look on Windows instead of asking UIManager.
	 */
	private static final String WindowsLookAndFeel = "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";

	// L&Fs supplied by others
	private static final String NimRODLookAndFeel = "com.nilo.plaf.nimrod.NimRODLookAndFeel";
	private static final String NimRODTheme = "com.nilo.plaf.nimrod.NimRODTheme";

	// Look and feels
	public static final String Native = "Native";
	public static final String Metal = "Metal";
	public static final String Nimbus = "Nimbus";
	public static final String Synth = "Synth";
	public static final String NimROD = "NimROD"; // a 3rd-party Metal-based look

	// Names of sub-themes
	public static final String OceanMetalLook = "Ocean";
	public static final String DefaultMetalLook = "DefaultMetal";
	public static final String DefaultNimbusLook = "Default";
	public static final String DefaultSynthLook = "Blue gradient";
	public static final String DefaultNimRODLook = "Default";

	// File names for themes
	public static final String NimbusXmlName = "nimbus.xml";
	public static final String NimbusComXmlName = "nimbuscom.xml";
	public static final String NimbusOrgXmlName = "nimbusorg.xml";
	public static final String SynthXmlName = "synth.xml";

	private static final Log log = new Log("lf.log");

	/**
	 * Short name of the chosen look; starts as Native and is reassigned by the set and changeLF
	 * paths below.
	 */
	private static String activeLookAndFeel = Native;

	public static String getActiveLookAndFeel() {
		log.write("active look and feel: " + activeLookAndFeel);
		return activeLookAndFeel;
	}

	/**
	 * Tries the native look first. If that reports failure or throws, it installs the
	 * cross-platform look and records Metal. Only when both fail is the startup error popup shown
	 * and false returned.
	 */
	public static boolean set() {
		boolean setOK = false;
		try {
			try {
				setOK = changeLF(Native);
			}
			catch (Exception e) {
				log.write(e);
			}
			if (!setOK) {
				try {
					// fall back to the cross platform look and feel
					UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
					activeLookAndFeel = Metal;
					setOK = true;
					log.write("setting cross platform look and feel");
				}
				catch (Exception e) {
					setOK = false;
					unexpectedStartupError();
					log.write(e);
				}
			}
		}
		catch (Exception e) {
			setOK = false;
			unexpectedStartupError();
			log.write(e);
		}
		return setOK;
	}

	/**
	 * A null or empty name is skipped; the default is tried only when the preferred look was
	 * absent or did not install.
	 */
	public static boolean set(String preferredLookAndFeel, String defaultLookAndFeel) {
		boolean changedOK = false;
		if ((preferredLookAndFeel != null) && (preferredLookAndFeel.length() > 0)) {
			changedOK = changeLF(preferredLookAndFeel);
		}
		if (!changedOK) {
			if ((defaultLookAndFeel != null) && (defaultLookAndFeel.length() > 0)) {
				log.write("setting look and feel to default: " + defaultLookAndFeel);
				changedOK = changeLF(defaultLookAndFeel);
			}
			else {
				log.write("no default look and feel defined");
			}
		}
		return changedOK;
	}

	public static boolean set(String preferredLookAndFeel, String preferredTheme, String defaultLookAndFeel) {
		boolean changedOK = false;
		if ((preferredLookAndFeel != null) && (preferredLookAndFeel.length() > 0)) {
			// A theme is applied only when one is given; otherwise the preferred look installs
			// with its own defaults.
			if ((preferredTheme != null) && (preferredTheme.length() > 0)) {
				changedOK = changeLF(preferredLookAndFeel, preferredTheme);
			}
			else {
				changedOK = changeLF(preferredLookAndFeel);
			}
		}
		if (!changedOK) {
			if ((defaultLookAndFeel != null) && (defaultLookAndFeel.length() > 0)) {
				log.write("setting look and feel to default: " + defaultLookAndFeel);
				changedOK = changeLF(defaultLookAndFeel);
			}
			else {
				log.write("no default look and feel defined");
			}
		}
		return changedOK;
	}

	/**
	 * Set a non-standard look and feel that uses a theme.
	 * <br/>
	 * Nimbus and Synth load their theme from an xml resource
	 * of the given class; any other look and feel is set
	 * with Metal as the default.
	 */
	public static boolean set(String lookAndFeel, Class resourceClass) {
		boolean setOK = false;
		try {
			// A null name throws inside the try and ends in set(Native, Metal).
			if (lookAndFeel.equals(Nimbus)) {
				String nimbusClassname = getNimbusClassname();
				// A missing java.version property yields no Nimbus class, so Native is tried with
				// Metal as the default.
				if (nimbusClassname == null) {
					setOK = LookAndFeel.set(Native, Metal);
				}
				else {
					String nimbusXmlName = NimbusXmlName;
					// Each Nimbus class reads its own xml file: the com class uses nimbuscom.xml,
					// the org class uses nimbusorg.xml, and any other uses nimbus.xml.
					if (nimbusClassname.equals(NimbusComLookAndFeel)) {
						nimbusXmlName = NimbusComXmlName;
					}
					else if (nimbusClassname.equals(NimbusOrgLookAndFeel)) {
						nimbusXmlName = NimbusOrgXmlName;
					}
					log.write("trying to set nimbus l&f with " + nimbusXmlName);

					// If the class is absent the constructor is null, the newInstance call throws,
					// and the catch below falls back to Native and then Metal.
					Constructor lfConstructor = getNoParamConstructor(nimbusClassname);
					SynthLookAndFeel nim = (SynthLookAndFeel)lfConstructor.newInstance();
					// load takes the xml stream and the class that relative resource paths resolve
					// against; the look is installed only after the theme has loaded.
					nim.load(resourceClass.getResourceAsStream(nimbusXmlName), resourceClass);
					UIManager.setLookAndFeel(nim);
					setOK = true;
					activeLookAndFeel = Nimbus;
					log.write("set nimbus l&f");
				}
			}
			else if (lookAndFeel.equals(Synth)) {
				log.write("trying to set synth l&f");
				SynthLookAndFeel synth;
				synth = new SynthLookAndFeel();
				synth.load(resourceClass.getResourceAsStream(SynthXmlName), resourceClass);
				UIManager.setLookAndFeel(synth);
				setOK = true;
				activeLookAndFeel = Synth;
				log.write("set synth l&f");
			}
			else {
				// Names other than Nimbus and Synth take the plain route, with Metal as the
				// default.
				setOK = set(lookAndFeel, Metal);
			}
		}
		catch (Exception e) {
			log.write(e);
			setOK = set(Native, Metal);
		}
		return setOK;
	}

	/**
	 * Set the minimized icon for a frame, from an icon resource
	 * or, failing that, from an image file.
	 */
	public static void setMinimizedIcon(final JFrame frame, String iconLocation) {
		try {
			boolean iconSet = false;
			Image iconImage = null;
			ButtonsIcons buttonsIcons = new ButtonsIcons();
			// First tries the location as an icon resource. If no icon comes back or the frame
			// does not take its image, the same string is read as a file path through the Toolkit.
			ImageIcon icon = buttonsIcons.getIcon(iconLocation);
			if (icon == null) {
				log.write("unable to get icon from " + iconLocation);
			}
			else {
				log.write("got icon");
				iconImage =  icon.getImage();
				log.write("got image");
				iconSet = setMinimizedImage(frame, iconImage);
			}
			if ((!iconSet) || (iconImage == null)) {
				iconImage = Toolkit.getDefaultToolkit().getImage(iconLocation);
				setMinimizedImage(frame, iconImage);
			}
		}
		catch (Exception e) {
			log.write(e);
		}
	}

	/**
	 * Set the minimized icon for a frame from an image url.
	 */
	public static void setMinimizedIcon(final JFrame frame, URL iconLocationURL) {
		try {
			Image iconImage = null;
			log.write("getting image from url: " + iconLocationURL.toString());
			iconImage = Toolkit.getDefaultToolkit().getImage(iconLocationURL);
			setMinimizedImage(frame, iconImage);
		}
		catch (Exception e) {
			log.write(e);
		}
	}

	/**
	 * Returns true only when a non-null image was handed to the frame; errors are logged, not
	 * thrown.
	 */
	public static boolean setMinimizedImage(final JFrame frame, Image iconImage) {
		boolean setOK = false;
		try {
			if (iconImage == null) {
				log.write("image undefined in setMinimizedIcon");
			}
			else {
				frame.setIconImage(iconImage);
				setOK = true;
			}
		}
		catch (Exception e) {
			log.write(e);
		}
		log.write("set icon image: " + setOK);
		return setOK;
	}

	/**
	 * Exact, case-sensitive match on the short names; Synth, NimROD and unknown names report
	 * false.
	 */
	public static boolean lafSupportsChangingColors(String lafName) {
		boolean changeColors = false;
		if (lafName.equals(Native)
				|| lafName.equals(Metal)
				|| lafName.equals(Nimbus))
		{
			changeColors = true;
		}
		return changeColors;
	}

	/**
	 * Native and any unknown name report false.
	 */
	public static boolean lafSupportsThemes(String lafName) {
		boolean supportsThemes = false;
		if (lafName.equals(Nimbus)
				|| lafName.equals(Synth)
				|| lafName.equals(Metal)
				|| lafName.equals(NimROD))
		{
			supportsThemes = true;
		}
		return supportsThemes;
	}

	/**
	 * Load a basic look and feel like Metal or NimROD with a theme.
	 *
	 * Any SynthLookAndFeel should be loaded using set(name, resourceClass)
	 */
	private static boolean changeLF(String preferredLookAndFeel, String preferredTheme) {
		boolean changedOK = false;
		try {
			// The Metal theme is set before the look is installed so the new look reads it;
			// unknown theme names get DefaultMetalTheme.
			if (preferredLookAndFeel.equals(Metal)) {
				DefaultMetalTheme metalTheme = null;
				if (preferredTheme.equals(DefaultMetalLook)) {
					metalTheme = new DefaultMetalTheme();
					javax.swing.plaf.metal.MetalLookAndFeel.setCurrentTheme(metalTheme);
				}
				else if (preferredTheme.equals(OceanMetalLook)) {
					metalTheme = new OceanTheme();
					javax.swing.plaf.metal.MetalLookAndFeel.setCurrentTheme(metalTheme);
				}
				else  {
					metalTheme = new DefaultMetalTheme();
					javax.swing.plaf.metal.MetalLookAndFeel.setCurrentTheme(metalTheme);
				}
				UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
				activeLookAndFeel = Metal;
				changedOK = true;
			}
			else if (preferredLookAndFeel.equals(NimROD)) {
				// this is a 3rd-party look and feel that's based
				// on the javax Metal look
				Constructor lfConstructor = getNoParamConstructor(NimRODLookAndFeel);
				MetalLookAndFeel nimROD = (MetalLookAndFeel)lfConstructor.newInstance();
				// The Default theme keeps whatever Metal theme is current.
				if (preferredTheme.equals(DefaultNimRODLook)) {
					// just use the java defaults
				}
				else {
					// Other themes are extracted to a temp file and passed by path to the NimROD
					// theme's String constructor; if extraction fails, the look is installed with
					// the current theme.
					File themeFile = getNimRODThemeFile(preferredTheme);
					if (themeFile != null) {
						// need to use reflection because the class isn't necessarily available
						Constructor themeConstructor = getNimRODThemeConstructor();
						DefaultMetalTheme lfTheme = (DefaultMetalTheme)themeConstructor.newInstance(new Object[]{themeFile.getPath()});
						javax.swing.plaf.metal.MetalLookAndFeel.setCurrentTheme(lfTheme);
					}
				}
				UIManager.setLookAndFeel(nimROD);
				activeLookAndFeel = NimROD;
				changedOK = true;
			}
			// don't bother trying to support Synth or Nimbus here
			else {
				// Synth, Nimbus, Native and any other name are handled without a theme.
				changedOK = changeLF(preferredLookAndFeel);
			}
		}
		catch (Exception e) {
			// Failures are not logged here; callers see only false.
			changedOK = false;
		}
		return changedOK;
	}

	/**
	 * Maps a short name to a class name, then installs it unless it is already the current look,
	 * which also counts as success. A null or empty name returns false and changes nothing.
	 */
	private static boolean changeLF(String preferredLookAndFeel) {
		boolean changedOK = false;
		if ((preferredLookAndFeel != null) && (preferredLookAndFeel.length() > 0)) {
			String lfClassName = null;
			if (preferredLookAndFeel.equals(LookAndFeel.Native)) {
				lfClassName = getNativeLF();
				activeLookAndFeel = Native;
			}
			else if (preferredLookAndFeel.equals(LookAndFeel.Metal)) {
				lfClassName = MetalLookAndFeel;
				activeLookAndFeel = Metal;
			}
			else if (preferredLookAndFeel.equals(LookAndFeel.Nimbus)) {
				lfClassName = getNimbusClassname();
				if (lfClassName == null) {
					lfClassName = LookAndFeel.Native;
					activeLookAndFeel = Native;
					log.write("nimbus laf not available; using native");
				}
				else {
					activeLookAndFeel = Nimbus;
				}
			}
			else if (preferredLookAndFeel.equals(LookAndFeel.NimROD)) {
				lfClassName = NimRODLookAndFeel;
				String javaVersion = System.getProperty("java.version");
				// java.version is compared as a string: "1.5.0_22" sorts before "1.6", while
				// "11.0.2" sorts after it because '1' follows '.'.
				if ((javaVersion == null) || (javaVersion.compareTo("1.6") < 0)) {
					// java version unknown or older than 1.6
					lfClassName = Native;
					activeLookAndFeel = Native;
				}
				else {
					activeLookAndFeel = NimROD;
				}
			}
			else {
				// Any unrecognized name becomes the cross-platform look, recorded as Metal.
				lfClassName = UIManager.getCrossPlatformLookAndFeelClassName();
				activeLookAndFeel = Metal;
			}
			if (lfClassName != null) {
				String currentLFClass = null;
				try {
					currentLFClass = UIManager.getLookAndFeel().getClass().getName();
				}
				catch (Exception e) {
					log.write(e);
				}
				// A matching class name skips the call to UIManager and reports success.
				if (currentLFClass.equals(lfClassName)) {
					log.write("look and feel already set to " + currentLFClass);
					changedOK = true;
				}
				else {
					try {
						log.write("current look and feel: " + currentLFClass);
						// A failed install is logged and returns false.
						UIManager.setLookAndFeel(lfClassName);
						changedOK = true;
						log.write("look and feel changed to " + lfClassName);
					}
					catch (Exception e) {
						changedOK = false;
						log.write("unable to use " + lfClassName + " look and feel");
						log.write(e);
					}
				}
			}
		}
		return changedOK;
	}

	private static String getNativeLF() {
		String lfClassName = null;
		try {
			// On Windows the Windows class is chosen directly and the system class name is only
			// logged. Elsewhere the system look is used, and the result is null if that lookup
			// throws.
			if (OS.isWindows()) {
				lfClassName = WindowsLookAndFeel;
				log.write("windows look and feel: " + WindowsLookAndFeel);
				log.write("system look and feel: " + UIManager.getSystemLookAndFeelClassName());
			}
			else {
				try {
					lfClassName = UIManager.getSystemLookAndFeelClassName();
					log.write("system look and feel: " + lfClassName);
				}
				catch (Exception e) {
					log.write(e);
				}
			}
		}
		catch (Exception e) {
			log.write(e);
		}
		return lfClassName;
	}

	/**
	 * Get the Nimbus look and feel class name for the running java version.
	 */
	private static String getNimbusClassname() {
		String lfClass = null;
		String javaVersion = System.getProperty("java.version");
		if (javaVersion == null) {
			log.write("unknown version of java");
		}
		else if (javaVersion.compareTo("1.7") >= 0) {
			// Java SE 7 and later use the javax class
			lfClass = NimbusJavaxLookAndFeel;
		}
		else {
			// older versions use the com class
			lfClass = NimbusComLookAndFeel;
		}
		return lfClass;
	}

	/**
	 * Extract the NimROD theme resource to the temp directory so
	 * the theme can be loaded from a file path.
	 */
	private static File getNimRODThemeFile(String theme) {
		File externalFile = null;
		try {
			// The .theme extension is added when missing, so "Night" and "Night.theme" name the
			// same resource.
			if (!theme.endsWith(".theme")) {
				theme += ".theme";
			}
			log.write("getting nimrod's theme: " + theme);

			File directory = TempFiles.getDefaultDirectory();
			// The resource is copied into the default temp directory, registered with TempFiles
			// and marked for deletion when the JVM exits. Null is returned when copying fails or
			// throws.
			if (FileSystem.getResourceAsFile(theme, directory.getPath())) {
				externalFile = new File(directory, theme);
				log.write("got nimrod's theme: " + externalFile.getPath());
				TempFiles.add(externalFile);
				externalFile.deleteOnExit();
			}
			else {
				log.write("unable to get nimrod's theme");
			}
		}
		catch (Exception e) {
			log.write(e);
		}
		return externalFile;
	}

	/**
	 * Returns null instead of throwing when the class cannot be loaded, so optional look-and-feel
	 * jars can be absent.
	 */
	private static Class getClass(String className) {
		Class aClass = null;
		try {
			aClass = Class.forName(className);
		}
		catch (ClassNotFoundException cnfe) {
			log.write("Unable to find class: " + className);
		}
		catch (Exception e) {
			// just swallow and go on
			log.write("Unexpected error loading: " + className);
		}
		return aClass;
	}
	
	/**
	 * Returns the public no-argument constructor, or null when the class or the constructor is
	 * missing.
	 */
	private static Constructor getNoParamConstructor(String className) {
		Constructor constructor = null;
		Class aClass = getClass(className);
		if (aClass != null) {
			try {
				constructor = aClass.getConstructor();
			}
			catch (NoSuchMethodException nsme) {
				log.write("No matching constructor for " + className);
			}
			catch (Exception e) {
				// just swallow and go on
				log.write("Unexpected error getting constructor for  \"" + className + "\"" + " " +e.getMessage());
			}
		}
		return constructor;
	}

	private static Constructor getNimRODThemeConstructor() {
		Constructor constructor = null;
		String className = NimRODTheme;
		Class aClass = getClass(className);
		if (aClass != null) {
			try {
				// Looks up the constructor taking one String, which receives the theme file path.
				constructor = aClass.getConstructor(new Class[]{Class.forName("java.lang.String")});
			}
			catch (NoSuchMethodException nsme) {
				log.write("No matching constructor for " + className);
			}
			catch (Exception e) {
				// just swallow and go on
				log.write("Unexpected error getting constructor for  \"" + className + "\"" + " " +e.getMessage());
			}
		}
		return constructor;
	}

    private static void unexpectedStartupError() {
        UiPopups.unexpectedStartupError();
    }
}
