/*
 * Loads a properties-format resource bundle for one language and looks up display strings in it,
 * filling in %VARIABLE% placeholders. The constructor calls init, which runs setResourceBundle.
 * With auto-detect on, the JVM default locale's language code picks a named resource file. If that
 * is off or nothing is found, it tries the default language file, then the english file, and exits
 * the process if none is found. loadResources parses the chosen stream into localizedBundle and,
 * unless that file is the english one, an english fallback into defaultBundle. getRawString reads
 * localizedBundle first, then defaultBundle, then returns a blank.
 */
package com.valbeza.util;

import com.valbeza.io.LineEndingInputFilter;
import com.valbeza.io.Log;
import com.valbeza.runtime.JRE;
import com.valbeza.ui.UserNotices;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;

public class LocaleTranslator
{
   /**
    * Language codes for which Locale has no constant; they are compared with
    * Locale.getDefault().getLanguage() in setResourceBundle.
    */
   static final String Spanish = "es";
   static final String Polish = "pl";
   static final String Portuguese = "pt";
   static final String Dutch = "nl";

   /**
    * Base names of resource files; the file looked up is base plus extension, e.g. "spanish" +
    * ".resources" gives "spanish.resources".
    */
   public final static String EnglishResources = "english";
   public final static String SpanishResources = "spanish";
   public final static String GermanResources = "german";
   public final static String FrenchResources = "french";
   public final static String PolishResources = "polish";
   public final static String JapaneseResources = "japanese";
   public final static String PortugueseResources = "portuguese";
   public final static String ItalianResources = "italian";
   public final static String DutchResources = "dutch";
   public final static String ChineseResources = "chinese";
   public final static String SimplifiedChineseResources = "simplified-chinese";
   public final static String TraditionalChineseResources = "traditional-chinese";

   public final static String DefaultExtension = ".resources";
   public final static String LocaleLog = "locale";

   private String resourceExtension = DefaultExtension;
   private String defaultLanguage = EnglishResources;

   /**
    * Refers to this instance; getResourceAsStream uses its class to load resources through the
    * class loader, so it must be set before any lookup.
    */
   private LocaleTranslator localeTranslator;
   /**
    * Parsed from whichever file setResourceBundle picked; its parse failing ends the process, so
    * lookups can rely on it being set.
    */
   private PropertyResourceBundle localizedBundle;
   /**
    * English fallback; null on first load when the chosen file is itself the english one or no
    * english file is found.
    */
   private PropertyResourceBundle defaultBundle;

   /**
    * Set true only after setResourceBundle has finished; getRawString calls init while it is
    * false.
    */
   private boolean inited = false;
   private boolean autoDetectLanguage = true;
   /**
    * Full file name (base plus extension) of the last resource findResources found, which is
    * always the one loaded; null until something is found.
    */
   private String activeLanguage = null;

   /**
    * Static, so every instance writes to the same log, created on first use by startLog.
    */
   private static Log localeLog;

   public LocaleTranslator(String newResourceExtension)
   {
      // Has to precede init, because init loads resources through this reference's class.
      localeTranslator = this;
      // May be null or lack a leading dot; getResourceExtension normalizes it when the bundle is
      // loaded, e.g. "res" becomes ".res".
      resourceExtension = newResourceExtension;
      // Runs before the log lines below, so the second one shows the normalized extension.
      init();

      log("LocaleTranslator instantiated with " + newResourceExtension);
      log("resourceExtension is " + resourceExtension);
   }

   public void setAutoDetect(boolean b)
   {
      autoDetectLanguage = b;
      log("auto detect language: " + autoDetectLanguage);
      // Reloads both bundles at once, so the switch takes effect for the next getString.
      setResourceBundle();
   }

   public void setLocale(String languageCode, String countryCode)
   {
      // Changes the JVM-wide default locale but does not reload the bundle; auto-detect sees it
      // only at the next setResourceBundle, e.g. through setAutoDetect or setDefaultLanguage.
      Locale.setDefault(new Locale(languageCode, countryCode));
      log("setLocale to " + languageCode + " " + countryCode);
   }

   public String getLanguage()
   {
      log("getLanguage " + Locale.getDefault().getLanguage());
      return Locale.getDefault().getLanguage();
   }

   public String getCountry()
   {
      log("getCountry " + Locale.getDefault().getCountry());
      return Locale.getDefault().getCountry();
   }

   public void setDefaultLanguage(String newDefaultLanguage)
   {
      // Normalizes display names to the resource base names, e.g. "Simplified Chinese" becomes
      // "simplified-chinese"; a null argument throws before anything changes.
      defaultLanguage = newDefaultLanguage.toLowerCase().replace(" ", "-");
      log("setDefaultLanguage to " + defaultLanguage);
      setResourceBundle();
   }

   public String getDefaultLanguage()
   {
      return defaultLanguage;
   }

   public String getActiveLanguage()
   {
      String active = activeLanguage;

      // Default to defaultLanguage if there isn't an activeLanguage
      if(active == null) {
         active = defaultLanguage;
         log("using default language: " + active);
      }
      
      // Strip off .extension, if any
      int dot = active.indexOf(resourceExtension);
      // Cuts at the first occurrence of the extension, e.g. "german.resources" gives "german".
      if(dot != -1) {
         active = active.substring(0, dot);
      }

      log("activeLanguage " + active);

      return active;
   }

   public void setLanguageExtension(String newExtension)
   {
      log("setLanguageExtension from " + resourceExtension
                  + " to " + newExtension);
      // Not normalized or reloaded here; the new extension is used at the next setResourceBundle,
      // and getActiveLanguage strips it at once.
      resourceExtension = newExtension;
   }

   public String getLanguageExtension()
   {
      log("getLanguageExtension " + resourceExtension);
      return resourceExtension;
   }

   public String getString(String key)
   {
       // Passes a single blank, so every placeholder in the value becomes " ".
       return getString(key, " ");
   }

   public String getString(String key, String variable)
   {
      return getString(key, new String[]{variable});
   }

   public String getString(String key, String[] theVariables)
   {
      // Replaces each %VARIABLE% left to right with the next element; once the elements run out,
      // the last one is reused. E.g. "%VARIABLE% of %VARIABLE% and %VARIABLE%" with {"1","5"}
      // gives "1 of 5 and 5". A null array returns the raw value unchanged.
      String value = getRawString(key);

      if((value != null) && (theVariables != null)) {
         StringArray variables = new StringArray();
         variables.setStrings(theVariables);

         String variableToFind = "%VARIABLE%";
         int place = 0;

         // Get the number of values that need to be replaced
         int lastCount = variables.getCount();

         // Find the location of the first value to replace
         int idx = value.indexOf(variableToFind);

         // If "idx" equals -1, there are no values to replace
         while (idx != -1) {
            // Replace the %variable% string with the variable's value.
            // If the value is null use " "
            String replacement = variables.getItem(place);
            // A null element stands for a single blank.
            if(replacement == null) {
               replacement = " ";
            }
            // The search goes on after the inserted variable, so a variable that itself contains
            // %VARIABLE% is kept as it is.
            value = value.substring(0, idx) + replacement + value.substring(idx + variableToFind.length());
            log("   new value /" + value + "/");
            // Get the next instance of the %variable% string
            idx = value.indexOf(variableToFind, idx + replacement.length());
            // If more %variable% values are found, then run the loop again
            if (idx != -1) {
               // If there are more values to replace than there are in variables
               // reuse the last value
               if (place < lastCount - 1) {
                  // place stops at the last index, which is what makes the last variable repeat.
                  place++;
               }
            }
         }
      }

      log("value /" + value + "/");

      return value;
   }

   private String getRawString(String key) {

      // Tries the localized bundle, then the english fallback, then returns " ". An empty value
      // found in the localized bundle is returned as "", because only the fallback path turns
      // empty into a blank.
      boolean gotIt = false;
      log("getString for " + key);
      if(!inited) {
         log("! inited");
         init();
      }

      String value = null;
      try {
         value = localizedBundle.getString(key);
         gotIt = true;
      } catch(MissingResourceException mre) {
         log("value missing in locale file");
      }

      if(!gotIt) {

        try {
           if(defaultBundle != null) {
              value = defaultBundle.getString(key);
              gotIt = true;
           }
        } catch(MissingResourceException mre) {
           log("value missing in default file");
        }

        // Covers a key missing from both bundles and an empty or null fallback value.
        if(!gotIt || value == null || value.length() == 0) {
           value = " ";
           log("value set to blank");
        }

      }

      log("raw value /" + value + "/");

      return value;
   }

   /**
    * The chosen stream is always loaded or the process exits, so after this returns
    * localizedBundle is set.
    */
   private void setResourceBundle()
   {
      log("setting resource bundle");

      InputStream resources = null;
      String resourceExt = getResourceExtension();

      if (autoDetectLanguage) {
         // Guards each branch below so the first language file found wins.
         boolean hasResources = false;
         String language = Locale.getDefault().getLanguage();
         log("user's native language " + language);

         if(language.equals(Locale.ENGLISH.getLanguage()) && !hasResources) {
            resources = findResources(EnglishResources + resourceExt);
            hasResources = resources != null;
         }

         if(language.equals(Spanish) && !hasResources) {
            resources = findResources(SpanishResources + resourceExt);
            hasResources = resources != null;
         }

         if(language.equals(Locale.GERMAN.getLanguage()) && !hasResources) {
            resources = findResources(GermanResources + resourceExt);
            hasResources = resources != null;
         }

         if(language.equals(Locale.FRENCH.getLanguage()) && !hasResources) {
            resources = findResources(FrenchResources + resourceExt);
            hasResources = resources != null;
         }

         if(language.equals(Polish) && !hasResources) {
            resources = findResources(PolishResources + resourceExt);
            hasResources = resources != null;
         }

         if(language.equals(Locale.ITALIAN.getLanguage()) && !hasResources) {
            resources = findResources(ItalianResources + resourceExt);
            hasResources = resources != null;
         }

         if(language.equals(Portuguese) && !hasResources) {
            resources = findResources(PortugueseResources + resourceExt);
            hasResources = resources != null;
         }

         if(language.equals(Dutch) && !hasResources) {
            resources = findResources(DutchResources + resourceExt);
            hasResources = resources != null;
         }

         if(language.equals(Locale.JAPANESE.getLanguage()) && !hasResources) {
            // Japanese resources are only used if the JRE has a matching font file
            InputStream japanese = findResources(JapaneseResources + resourceExt);
            // The stream is found before the font check, so when the font file is missing it is
            // closed unused.
            if(japanese != null && fontFileExists(Locale.JAPANESE.getLanguage())) {
               resources = japanese;
               hasResources = true;
            }
            else if(japanese != null) {
               try { japanese.close(); } catch (IOException ignore) {}
            }
         }

         // Locale.SIMPLIFIED_CHINESE, CHINESE and TRADITIONAL_CHINESE all report language "zh".
         // For "zh" the order is simplified-chinese, then chinese, then traditional-chinese, and
         // the first file found is used.
         if(language.equals(Locale.SIMPLIFIED_CHINESE.getLanguage()) && !hasResources) {
            resources = findResources(SimplifiedChineseResources + resourceExt);
            hasResources = resources != null;
         }

         if(language.equals(Locale.CHINESE.getLanguage()) && !hasResources) {
            resources = findResources(ChineseResources + resourceExt);
            hasResources = resources != null;
         }

         if(language.equals(Locale.TRADITIONAL_CHINESE.getLanguage()) && !hasResources) {
            resources = findResources(TraditionalChineseResources + resourceExt);
            hasResources = resources != null;
         }
      } else {
         log("using default language: " + defaultLanguage);
      }

      // Also reached when a recognized language has no file, or a Japanese file was dropped for
      // lack of a font file.
      if(resources == null) {
         log("looking for " + defaultLanguage + " resources");
         resources = findResources(defaultLanguage + resourceExt);
      }

      // Last resort: the JVM locale is forced to en_US even if no english file turns up.
      if(resources == null) {
         log("looking for english resources");
         resources = findResources(EnglishResources + resourceExt);
         setLocale("en", "US");
      }

      if(resources != null) {
         loadResources(resources);
      } else {
         log("Unable to find any resources with extension: " + resourceExt);
         new UserNotices().noteError("Unable to find any resources with " + resourceExt + " resources");
         // No resources can be loaded at all, so the process exits with status -1 after the user
         // notice.
         System.exit(-1);
      }
   }

   private boolean fontFileExists(String language)
   {
      // The path is the Java home string with "lib" appended directly, then a file named
      // font.properties plus the language code, e.g. font.properties.ja.
      File fontProperties = new File(JRE.getActiveJavaHome() + "lib", "font.properties." + language);
      boolean exists = fontProperties.exists();
      log(fontProperties.getName() + " exists: " + exists);
      return exists;
   }

   private InputStream findResources(String lookingFor)
   {
      InputStream resources = null;

      log("looking for resource filename " + lookingFor);

      // try to get resources
      InputStream results = getResourceAsStream(lookingFor);
      if(results != null) {
         // Set on each successful lookup, so a Japanese file found and later closed is overwritten
         // by the file that is finally loaded.
         activeLanguage = lookingFor;
         resources = results;
         log("found resources " + activeLanguage);
      }
      return resources;
   }

   private void loadResources(InputStream resources)
   {
      LineEndingInputFilter filter = null;
      InputStream results = null;
      try {
         // localized bundle is required
         try {
            // The stream is wrapped in text mode before it is parsed as properties.
            filter = new LineEndingInputFilter(resources);
            filter.setIsText(true);
            localizedBundle = new PropertyResourceBundle(filter);
            log("returned from PropertyResourceBunde instantiation");
         } catch(Exception e) {
            log("Exception getting local resources");
            new UserNotices().noteError("Exception getting local resources: " + e);
            System.exit(-1);
         }
         if(filter != null) {
            filter.close();
            filter = null;
         }

         // default bundle is optional
         try {
           String defaultName = EnglishResources + resourceExtension;
           // Skipped when the loaded file is already the english one; defaultBundle then keeps
           // whatever it held before, which is null on first load.
           if((activeLanguage == null) || (!activeLanguage.equals(defaultName))) {
              results = getResourceAsStream(defaultName);
              if(results != null) {
                 filter = new LineEndingInputFilter(results);
                 filter.setIsText(true);
                 defaultBundle = new PropertyResourceBundle(filter);
                 log("found default resources " + defaultName);
              }
           }
         } catch(Exception e) {
           String defaultName = EnglishResources + resourceExtension;
           log("Exception getting default resources " + defaultName);
         }
         if(filter != null) {
            filter.close();
            filter = null;
         }
         if(results != null) {
            results.close();
            results = null;
         }
         // The caller's stream is closed here; an IOException from any close is logged and
         // swallowed.
         resources.close();
      } catch (IOException e) {
         log(e);
      }
   }

   private String getResourceExtension()
   {
      // Writes the normalized value back to the field, so later lookups and getActiveLanguage use
      // it.
      if(resourceExtension == null) {
         resourceExtension = DefaultExtension;
         log("using default resources");
      }
      if(!resourceExtension.startsWith(".")) {
         resourceExtension = "." + resourceExtension;
         log("added . to resourceExtension " + resourceExtension);
      }
      return resourceExtension;
   }

   /**
    * Returns an InputStream for getting data from the resource name.
    *
    * @param name resource name Class.getResourceAsStream would use
    * @return input stream for the resource; null if the resource cannot be
    * found.
    */
   private InputStream getResourceAsStream(String name)
   {
      InputStream input = null;
 
      // First try our data finder
      try {
         // DataFinder is tried first; a RuntimeException from it is logged and the class-loader
         // lookups below are tried.
         input = DataFinder.getStream(name);
      } catch(RuntimeException e) {
         // Log the error, but don't bother the user
         log(e);
      }

      // Next, try to remember what we did when we instantiated
      Class theClass = null;
      // localeTranslator is set in the constructor, so in practice a class is available here.
      if(localeTranslator != null) {
         theClass = localeTranslator.getClass();
      }

      // If we remember what class, try again to get a stream.
      if(theClass != null && input == null) {
         try {
            // A name without a leading slash resolves relative to this class's package, e.g.
            // "english.resources" under com/valbeza/util.
            input = theClass.getResourceAsStream(name);
         } catch(Exception e) {
            log(e);
         }
      }

      // If we remember, try to get an URL, and return an InputStream.
      if(theClass != null && input == null) {
         try {
            // Second attempt through the resource URL, used only if the stream lookup returned
            // nothing.
            URL resource = theClass.getResource(name);
            if(resource != null) {
               input = resource.openStream();
            } else {
               log("unable to get url for " + name);
            }
         } catch(Exception e) {
            log(e);
         }

      // Log what else may have gone wrong.
      } else if(theClass == null) {
         log("unable to getClass");
      } else if(input != null) {
         log("got stream, but still unable to get resource");
      } else {
         log("unknown error while getting resource as stream");
      }
      return input;
   }

   /**
    * Both log overloads create the shared log first, so it can be used from the constructor
    * onward.
    */
   private static void log(String s) {
      startLog();
      localeLog.write(s);
   }

   private static void log(Exception e) {
      startLog();
      localeLog.write(e);
   }

   private static void startLog() {
      if (localeLog == null) {
         localeLog = new Log(LocaleLog);
      }
   }

   private void init()
   {
      // Loads first and only then marks the instance as initialized, so a load that exits never
      // leaves inited true.
      setResourceBundle();
      inited = true;
      log("inited LocaleTranslator");
   }
}
