package com.valbeza.JExpress;

import java.awt.Color;

/**
 * These are the default constants for JExpress, which could be used
 * in other Java classes.
  */
public interface JExpressConstants {
	
	public static final String CopyrightSuffix = " \u00a9 1997-2015 Vendor.example";
	public static final String Copyright = "Copyright  \u00a9 1997-2015 Vendor.example";

	// This is the default parent application directory
	public static final String DefaultParentAppDir = "/usr/local/bin";
	
	// These are directory names
	public static final String InstallerDirectory = "JExpressInstaller";
	public static final String UpdaterDirectory = "JExpressUpdater";
	public static final String UninstallerDirectory = "JExpressUninstaller";
	public static final String BuilderDirectory = "JExpressBuilder";
	public static final String UserJExpressDirectory = "JExpress";
	public static final String WebPagesDirectory = "webpages";
	public static final String UpdatesDirectory = "updates"; // for the builder
	public static final String PlatformsDirectory = "platforms"; // for the builder

	public static final String PureJavaDirectory = "PureJava"; // assumed name of pure java build directory
	public static final String WindowsDirectory = "Windows"; // assumed name of windows build directory
	public static final String StandaloneDirectory = "Standalone"; // assumed name of standalone build directory
	public static final String WebDirectory = "Web"; // assumed name of web build directory
	public static final String TempDirectory = "temp"; // assumed name of temporary file directory
	
	// This is the user install directory name
	public static final String UserInstallerDirectory = "install";
	
	// Manifest data under the install directory
	public static final String UpdateManifestDirectory = "JEX-INF";
	
	// Custom uninstaller under the custom install directory
	public static final String CustomUninstallDir = "CustomUninstaller";
	
	// JExpress uninstaller subdirectory
	public static final String UninstallerSubdir = "uninstaller";
	
	// JExpress user data install/update directories
	public static final String InstallersSubdir = "installers";
	public static final String ConfigDirectory = "config";
	public static final String ThemesDirectory = "themes";
	public static final String SynthSubdir = "synth";
	public static final String NimRODSubdir = "nimrod";
	public static final String NimbusSubdir = "nimbus";
	
	// JExpress services user data install directories
	public static final String ServicesDirectory = "services";	
	
	// JExpress windows app user data install directories
	public static final String WinAppDirectory = "winapp";	

	// Java menu directory
	public static final String JavaMenusDirectory = "javamenus";
	
	// These are the package names
	public static final String BuilderPackage = "com.valbeza.JExpress.Builder";
	/**
	 * Each package name is the prefix of its class name constant further down. For example,
	 * InstallerPackage + ".JExpressInstaller" equals JExpressInstallerClassName, so change them
	 * together.
	 */
	public static final String InstallerPackage = "com.valbeza.JExpress.Installer";
	public static final String UpdaterPackage = "com.valbeza.JExpress.Updater";
	public static final String UninstallerPackage = "com.valbeza.JExpress.Uninstaller";

	// This is the class file extension: class
	public static final String ClassFileExtension = "class";
	// This is the HTML file extension: html
	public static final String HtmlFileExtension = "html";

	// These are the operating system icon extensions: ico icns png xpm
	public static final String WindowsIconExtension = "ico";
	public static final String MacOsXIconExtension = "icns";
	public static final String KdePngIconExtension = "png";
	public static final String KdeXpmIconExtension = "xpm";
	
	// This is the Jar file extension: jar
	public static final String JarFileExtension = "jar";
	// This is the Zip file extension: zip
	public static final String ZipFileExtension = "zip";
	/**
	 * "tar.gz" ends with "gz", so a test for GzipFileExtension alone also matches tar.gz names.
	 * Check TarGzipFileExtension first when the two must be told apart.
	 */
	public static final String GzipFileExtension = "gz";
	public static final String TarGzipFileExtension = "tar.gz";

	// This is the Windows Batch file extension: bat
	public static final String BatchFileExtension = "bat";

	// This is the Jar file suffix: Jex
	public static final String JarFileSuffix = "Jex";

	// This is the Project file suffix: jex (zip project)
	public static final String ProjectFileSuffix = "jex";
	// These are the file extensions: .jex
	public static final String ProjectFileExtension = "." + ProjectFileSuffix;

	// These are the parsed variables
	public static final String AppNameVariable = "[$AppName]";
	/**
	 * Every parsed variable has the "[$Name]" form, brackets and dollar sign included.
	 * BasedirPlaceHolder does not follow it.
	 */
	public static final String AuthorVariable = "[$Author]";
	public static final String WebsiteVariable = "[$Website]";
	public static final String VersionVariable = "[$Version]";
	public static final String ArchitectureVariable = "[$Arch]";
	public static final String InstallerExecVariable = "[$InstallerExec]";
	public static final String DownloadUrlVariable = "[$DownloadUrl]";
	public static final String WebStartJarVariable = "[$WebStartJar]";
	public static final String CrossPlatformJarVariable = "[$CrossPlatformJar]";
	public static final String PlatformVariable = "[$Platform]";
	
	// This is the built-in cross-platform installer name
	public static final String CrossPlatformName = "cross-platform";
	/**
	 * Once the variables are replaced, app "Demo", platform "linux" and version "1.0" give
	 * "Demo-linux-installer-1.0.jar".
	 */
	public static final String CrossPlatformExecName = AppNameVariable + "-" + PlatformVariable + "-installer-" + VersionVariable + ".jar";
	
	// This is the web start platform name
	public static final String WebStartPlatformName = "Java Web Start";
	// This is web start installer jar
	public static final String WebStartWrapperJar = "jexpresswebstart.jar";
	
	// This is our self-extractor JVM installer name.
	public static final String SelfExtratorJvmInstaller = "selfExtratorJvmInstaller";
	// This is our third-party JVM installer file name
	public static final String ThirdPartyJvmInstaller = "thirdPartyJvmInstaller";
	// This is the JVM version filename
	public static final String SelfExtratorJvmVersion = "selfExtratorJvmVersion";
	public static final String ThirdPartyJvmVersion = "thirdPartyJvmVersion";

	// This is the project options filename: options.jex
	public static final String JexOptionsFilename = "options.jex";
	// This is the install options filename: jex.control
	public static final String InstallOptionsFilename = "jex.control";
	// This is the platform options filename: platform.properties
	public static final String PlatformOptionsFilename = "platform.properties";
	// This is the custom platform options filename: custom.platform.properties
	public static final String CustomPlatformOptionsFilename = "custom.platform.properties";
	
	// This is the default options filename for this developer: jex.developer
	public static final String DefaultOptionsFilename = "jex.developer";
	
	// This is the data filename: jex.data
	public static final String JexDataFilename = "jex.data";
	
	// This is the default project filename
	public static final String DefaultProjectFilename = "default";

	// This is the default JPEG updater image filename: jexupd.jpg
	public static final String DefaultJpegUpdaterImage = "jexupd.jpg";
	public static final String DefaultUpdaterIcon = "jexupd";
	// This is the default uninstaller icon name: jexuninstall
	public static final String DefaultUninstallerIcon = "jexuninstall";

	// This is the default JPEG installer image filename: jexinst.jpg
	public static final String DefaultJpegInstallerImage = "jexinst.jpg";
	
	// This is the raw loader filename: load.class
	public static final String RawLoaderFilename = "load.class";
	// This is the custom loader prefix: load
	public static final String CustomLoaderPrefix = "load";
	// This is the prefix for the pure java installer for standalone applications with user interface selection
	public static final String StandalonePureJavaPrefix = "install";
	
	// This is the user registration filename: JExpressRegistration.class
	public static final String RegistrationFilename = "JExpressRegistration.class";
	// This is the system changes filename: changes.txt
	public static final String SystemChangesFilename = "changes.txt";
	// This is the system version filename: version.txt
	public static final String VersionFilename = "version.txt";
	// This is the time created filename: created.txt
	public static final String CreatedFilename = "created.txt";

	// This is the updater data filename: update.control
	public static final String UpdateControlPropertiesFilename = "update.control";
	
	// This is the controller properties filename: jex.control
	public static final String JexControlPropertiesFilename = "jex.control";

	// This is the uninstaller data filename: uninstall.control
	public static final String UninstallOptionsFilename = "uninstall.control";
	// This is the uninstall path filename: uninstall.path
	public static final String UninstallPathFilename = "uninstall.path";
	// This is the start directory command: startdir.txt
	public static final String NativeStartDirFilename = "startdir.txt";

	// This is the default native buildable file: native.properties
	public static final String NativePropertiesFilename = "native.properties";
	// This is the default native buildable logo filename: jexlogo-West.png
	public static final String JExpressJpegLogoFilename = "jexlogo-West.png";
	// This is the auto run inf filename
	public static final String AutoRunInfFilename = "AUTORUN.INF";

	// This is the native installer log filename: jinstall.log
	public static final String NativeInstallerLog = "jinstall.log";
	// This is the update manifest filename: JEX-MANIFEST.MF
	public static final String UpdateManifestFilename = "JEX-MANIFEST.MF";
	// This is the native macintosh / kde linux native installer command script: jinstall.command
	public static final String MacInstallerCommandFilename = "jinstall.command";
	
	// This is the list of GZIPped files in the updater directory: gzipList.txt
	public static final String GzipListFilename = "gzipList.txt";

	// This is the semaphore file: jexwait.sem (semaphore)
	public static final String BuilderWaitFilename = "jexwait.sem";

	// This is the automatically-generated uninstaller script name: autostartupuinstall
	public static final String AutoStartupUninstallerFile = "autostartupuinstall";

	// This is the user interface file: interfaces.txt
	public static final String UserInterfacesFile = "interfaces.txt";

	// This is the windows install service template: install-service.bat
	public static final String WindowsInstallServiceTemplate = "install-service.bat";
	
	// This is the windows service app: winservice
	public static final String WindowsServiceApp = "winservice";
	public static final String WindowsServiceIa64Directory = "ia64";
	public static final String WindowsServiceAmd64Directory = "amd64";

	// These are the Java NamedAttribute keys for jex.control
	public static final String Classpath = "classpath";
	/**
	 * These keys belong to jex.control. InstallOptionsFilename and JexControlPropertiesFilename
	 * both hold that same name, so the two constants must change together.
	 */
	public static final String FilesList = "filesList";
	public static final String SingleFileGroup = "singleFileGroup";
	public static final String TellUserHowToStart = "tellUserHowToStart";
	public static final String SelectedNativePlatformsWithJvm = "selectedNativePlatformsWithJvm";
	public static final String SelectedNativePlatformsNoJvm = "selectedNativePlatformsNoJvm";
	public static final String SelectedSpecialPlatforms = "selectedSpecialPlatforms";
	public static final String CustomInstallClassesDir = "customInstallClassesDir";
	public static final String CustomUninstallClassesDir = "customUninstallClassesDir";
	public static final String CustomUpdateClassesDir = "customUpdateClassesDir";

	// These are the Java NamedAttribute keys for jex.data
	public static final String PlatformsParentDir = "platformsParentDir";
	/**
	 * These keys are stored in jex.data, so renaming one leaves values saved under the old key
	 * unread by name.
	 */
	public static final String CurrentProjectFilename = "currentProjectFilename";
	public static final String CurrentProjectDirectory = "currentProjectDirectory";
	public static final String RecentJexProjects = "recentJexProjects";
	public static final String UserInterface = "userInterface";
	public static final String LastTab = "lastTab";
	public static final String JexDataDir = "jexDataDir";
	/**
	 * The stored key is the value, not the constant name. For example, DefaultBrowser is stored as
	 * "browser".
	 */
	public static final String DefaultBrowser = "browser";
	public static final String DefaultLookAndFeel = "lookAndFeel";
	public static final String DefaultUseTooltips = "useTooltips";
	public static final String DefaultShowIcons = "showIcons";
	public static final String DefaultShowLaunchDialog = "showLaunchDialog";
	public static final String DefaultTempDirectory = "tempDirectory";

	/*
	 * These are the updater names
	 */
	
	// This is the default update script name: update
	public static final String UpdateScriptName = "update";
	
	// This is a menu item prefix
	public static final String UpdateMenuPrefix = "Update ";

	/*
	 * These are project property names
	 */
	
	// This is the 32-bit installer build property name
	public static final String BuildX32Installer = "buildX32Installer";
	// This is the 64-bit installer build property name
	public static final String BuildX64Installer = "buildX64Installer";
	
	/**
	 * DefaultImagePosition is defined as this constant, so changing it also changes the default
	 * image position.
	 */
	public static final String BackgroundImageLayout = "Background";
	public static final String DefaultSynthTheme = "defaultSynthTheme";
	
	// Project property for testing desktop icons
	public static final String TestDesktopIcons = "testDesktopIcons";
	// These are the java classes that are under our parent directory, separated by commas
	public static final String JavaClassesList = "javaClassesList";
	/**
	 * The trailing space separates the prefix from the text after it. For example, "Test " +
	 * "MyApp" gives "Test MyApp".
	 */
	public static final String TestDesktopIconPrefix = "Test ";

	/*
	 * Patchable placeholder for the built-in Java properties filename.
	 */
	public static final String JavaAppPropertiesFilename = "QzjQzjJavaAppPropertiesFilename                                                                                                                                                                                                                                                                             ";
	// Patchable placeholder for the alternate Java app properties directory
	public static final String JavaAppPropertiesAltDir = "QzyQzyJavaAppPropertiesAltDir                                                                                                                                                                                                                                                                               ";

	/*
	 * These are our trial program text lines
	 */
	
	public static final String TrialLicense = "Trial";
	public static final String TrialExpired = "Your trial license has expired.";

	/*
	 * These are our standard user classpath items
	 */
	
	// This is the standard user classpath: . 
	public static final String StandardUserClasspath = ". ";
	// These are the standard JVM extra parameters
	public static final String StandardJvmExtraParameters =  " ";

	/*
	 * These are our universal build property names
	 */
	
	// This is the universal basedir placeholder
	public static final String BasedirPlaceHolder = "[...]";
	// This is the local build property name
	public static final String LocalBuildProperty = "localBuildDirectory";
	// JVM search setting: search everywhere
	public static final String SearchEverywhereForJvm = "all";
	// JVM search setting: search the path
	public static final String SearchPathForJvm = "path";
	// JVM search setting: do not search
	public static final String SearchNowhereForJvm = "no";

	// This is the usual bootable installer main class: JExpressInstaller.class
	public static final String InstallerMainClass = "JExpressInstaller.class";
	
	/**
	 * The simple name of this class plus ".class" equals InstallerMainClass, so keep the two in
	 * step.
	 */
	public static final String JExpressInstallerClassName = "com.valbeza.JExpress.Installer.JExpressInstaller";
	public static final String JExpressUpdaterClassName = "com.valbeza.JExpress.Updater.JExpressUpdater";
	public static final String JExpressUninstallerClassName = "com.valbeza.JExpress.Uninstaller.JExpressUninstaller";
	public static final String JExpressCustomClassName = "com.valbeza.JExpress.Installer.JExpressCustomClass";

	// This is the command line prefix for controlling JExpress: control
	public static final String LoaderPrefixControl = "control";

	// This is the command line switch for project properties: s
	public static final String PropertiesFlag = "s";
	// This is the command line switch for extra JVM parameters: p
	public static final String ExtraParametersFlag = "p";
	// This is the command line switch for download url: d
	public static final String DownloadUrlFlag = "d";
	// This is the command line switch for test mode: t
	public static final String TestFlag = "t";
	// This is the command line switch for quiet mode: q
	public static final String SilentFlag = "q";
	/**
	 * This is built from SilentFlag, giving "-q". The single-letter flags hold no dash, while the
	 * longer switches include it in their value.
	 */
	public static final String SilentArgument = "-" + SilentFlag;
	
	// This is the command line switch for the look and feel: -lf
	public static final String LookAndFeelArgument = "-lf";

	// This is the command line switch for the version: -version
	public static final String VersionArgument = "-version";

	// This is the command line switch for the base path: -basedir
	public static final String BasePathArgument = "-basedir";
	
	// This is the command line switch for the build directory (mis-spelled): -buildir
	public static final String BuildDirArgumentOld = "-buildir";
	// This is the correct spelling: -builddir
	public static final String BuildDirArgumentNew = "-builddir";

	// This is the command line switch for the upload directory (mis-spelled): -uploadir
	public static final String UploadDirArgumentOld = "-uploadir";
	// This is the correct spelling: -uploaddir
	public static final String UploadDirArgumentNew = "-uploaddir";

	// This is the command line switch for the update URL: -updateurl
	public static final String UpdateUrlArgument = "-updateurl";

	// This is the default background color used by the Installer and Updater
	public static final Color DefaultBackgroundColor = new Color(238, 238, 238);

	// This is the default text color used by the Installer and Updater
	public static final Color DefaultTextColor = Color.black;
	// This is the default progress bar color used by the Installer and Updater
	public static final Color DefaultProgressBarColor = Color.blue;

	// This is the default image position used by the Installer and Updater
	public static final String DefaultImagePosition = BackgroundImageLayout;
	// This is the default button position used by the Installer and Updater
	public static final String DefaultButtonPosition = "South";

	// This is the default keystore database filename
	public static final String KeystoreDbFilename = "identitydb.obj";

	/*
	 * This is the patchable installer URL string buffer info.
	 */
	public static final String InstallerUrlPatchableString = "QzInstallerFileListUrl                                                                     .";

	/*
	 * This is the patchable updater control URL string buffer info.
	 */
	public static final String ControlUrlPatchableString = "QzControlUrl                                                                               .";

	/*
	 * This is the patchable zip skip string buffer info.
	 */
	public static final String ZipSkipPatchableString = "QzZipSkip                                                                                  .";

	/*
	 * These are the uninstaller command key strings.
	 */
	public static final String UninstallInstructions = "uninstall";

	/**
	 * Each command key must differ from every other one, or two commands would share a key.
	 */
	public static final String DelManifestCommand = "delmanifest";

	public static final String DelPropertyStorageCommand = "delpropstorage";

	public static final String DelTreeCommand = "deltree";

	public static final String DelDirIfEmptyCommand = "deldirifempty";

	public static final String DelFileCommand = "delfile";

	public static final String RenFileCommand = "renfile";

	public static final String CopyFileCommand = "copyfile";

	public static final String OverwriteFileCommand = "overwritefile";

	public static final String UninstallWinServiceCommand = "delwinservice";

	public static final String UninstallLinuxServiceCommand = "dellinuxservice";

	/**
	 * This key is mixed case, unlike the other command keys, so comparisons must use it exactly as
	 * written.
	 */
	public static final String TrackUninstallCommand = "trackUninstall";

	public static final String TitleCommand = "title";
	
	public static final String CustomClassesCommand = "customclasses";

	/*
	 * Different editions
	 */
	
	// Full app names.
	public static final String JExpressWizardApp = "JExpress Wizard";
	public static final String JExpressAdvancedApp = "JExpress Advanced";
	public static final String JExpressApp = "JExpress";
	
	// Basic app names.
	public static final String WizardApp = "Wizard";
	public static final String AdvancedApp = "Advanced";

	// Edition numbers: 2 for Wizard, 3 for Advanced.
	public static final int WizardEdition = 2;
	public static final int AdvancedEdition = 3;

	// Markers around the edition and version.
	public static final String EditionStarts = "(**";
	/**
	 * The edition and version markers differ only in their third character: "*" for edition, a
	 * space for version.
	 */
	public static final String EditionEnds = "**)";
	/**
	 * The spaces inside VersionStarts and VersionEnds are part of the markers.
	 */
	public static final String VersionStarts = "(* ";
	public static final String VersionEnds = " *)";
	
	// Whether our loader is in a package
	public static final boolean LoaderIsInPackage = false;
	
	/*
	 * These are shared labels and icon names.
	 */
	
	public static final String ExitLabel = "Exit";
	public static final String ExitIconName = "exit-valbeza.png";

	public static final String SearchIconName = "search-jexpress.png";

	/*
	 * These are JExpress variables
	 */
	
	public static final String AppDirVariable = "[$AppDir]";
	/**
	 * These use the same "[$Name]" form as the parsed variables. The text can differ from the
	 * constant name; WindowsDirVariable, for instance, is "[$WinDir]".
	 */
	public static final String JavaHomeVariable = "[$JavaHomeDir]";
	public static final String UserHomeVariable = "[$UserHomeDir]";
	public static final String ProgFilesDirVariable = "[$ProgFilesDir]";
	public static final String WindowsDirVariable = "[$WinDir]";

	public static final String WorkingDirVariable = "[$WorkingDir]";

	// Examples
	public static final String ExampleProject = "Hello World";
	public static final String ExampleServiceProject = "Hello Service";
	public static final String ProjectsSubdir = "projects";
}
