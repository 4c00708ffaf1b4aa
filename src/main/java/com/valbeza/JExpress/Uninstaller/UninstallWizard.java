/*
 * Builds the uninstaller's sequence of wizard pages and connects the wizard's cancel and finish to
 * the owning Uninstaller's exit. buildWizard adds, in order: an optional ready-to-uninstall
 * prompt, then any panels named in the "customclasses" property (loaded by reflection), then the
 * uninstall panel and the final panel. A custom class must be a WizardPanel with a public
 * constructor taking a PropertyList, or one taking a PropertyList and a Log; the one-argument form
 * is tried first. Every property lookup goes through the Uninstaller, so the wizard reads the same
 * property list the uninstaller set up.
 */
package com.valbeza.JExpress.Uninstaller;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.ErrorLog;
import com.valbeza.ui.Wizard;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.lang.reflect.Constructor;
import java.util.StringTokenizer;

public class UninstallWizard
extends Wizard
implements UninstallConstants, JExpressConstants {
   /**
    * Supplies the property list and the exit used by cancel and finish.
    */
   private final Uninstaller uninstaller;
   /**
    * Decides whether UserReadyPanel is added as the first page.
    */
   private final boolean promptUser;

   //-------------------------------------------------------------------- constructor
   UninstallWizard (
      Uninstaller uninstaller,
      boolean promptUser) {
      this.uninstaller = uninstaller;
      this.promptUser = promptUser;
   }

   //-------------------------------------------------------------------- constructor
   UninstallWizard (Uninstaller uninstaller) {
      // When the property is absent, the user is prompted.
      this(uninstaller, uninstaller.getBooleanProperty("promptUserBeforeUninstalling", true));
   }

   //-------------------------------------------------------------------- buildWizard
   public void buildWizard() {
      // A click-free uninstaller's panels lay out their own buttons
      setIncludeButtons(!getPropertyList().getBooleanProperty("clickFreeUninstaller", false));
      createPanel();
      setDefaultPreviousButtonLabel(Localize.strings().getString("BackButton"));
      setDefaultNextButtonLabel(Localize.strings().getString("NextButton"));
      setDefaultCancelButtonLabel(Localize.strings().getString("CancelButton"));
      setDefaultFinishedButtonLabel(Localize.strings().getString("FinishedButton"));

      // The prompt page must be added before the custom and uninstall panels so that it is shown
      // first.
      if (promptUser) {
         addPanel(new UserReadyPanel(getPropertyList()));
      }

      String customClasses = getPropertyList().getProperty("customclasses", "");

      // A blank or whitespace-only list adds no custom panels.
      if (customClasses != null && customClasses.trim().length() > 0) {
         addCustomClasses(customClasses.trim());
      }

      // The uninstall and final panels always come last, after any custom panels.
      addPanel(new UninstallPanel(getPropertyList()));
      addPanel(new FinalPanel(getPropertyList()));
   }

   //-------------------------------------------------------------------- cancel
   /**
    * When the Wizard panel is canceled we exit with an error code.
    */
   public void cancel() {
      Uninstaller.log("uninstaller canceled");
      super.cancel();
      // The wizard is cancelled first, then the process exits with -1. On Windows, a non-zero code
      // means no done-marker file is written.
      uninstaller.exit(-1);
   }

   //-------------------------------------------------------------------- finish
   public void finish() {
      Uninstaller.log("uninstaller finished");
      // exit() uses code 0, so on Windows the done marker is written before shutdown.
      uninstaller.exit();
   }

   //-------------------------------------------------------------------- addCustomClasses
   void addCustomClasses(String classes) {
      // The default tokenizer splits on whitespace, so "a.Panel.class b.Other" yields
      // "a.Panel.class" and "b.Other".
      StringTokenizer st = new StringTokenizer(classes);
      String className = null;
      while (st.hasMoreTokens()) {
         className = st.nextToken();
         if (className.length() > 0) {
            if (className.endsWith(".class")) {
               // For example, "com.x.Panel.class" becomes "com.x.Panel", because Class.forName
               // needs a binary class name.
               className = className.substring(0, className.length() - ".class".length());
            }
            addCustomClass(className);
         }
      }
   }

   //-------------------------------------------------------------------- addCustomClass
   void addCustomClass(String className) {
      try {
         Class c = Class.forName(className);

         // The PropertyList-only constructor wins when both forms exist. The two-argument form is
         // looked up only when it is missing.
         Constructor constructor = getConstructorWithProps(c, className);
         Object args[] = null;

         if (constructor == null) {
            constructor = getConstructorWithPropsAndLog(c, className);
            if (constructor != null) {
               args = new Object[2];
               args[0] = getPropertyList();
               // The second argument is the shared ErrorLog, not the uninstaller's own log.
               args[1] = ErrorLog.getLog();
            }
         }
         else {
            args = new Object[1];
            args[0] = getPropertyList();
         }

         if (constructor == null) {
            Uninstaller.log("Invalid constructors for " + className);
         }
         else {
            try {
               // A class that is not a WizardPanel fails this cast. The failure is caught below
               // and logged, and the wizard continues without that panel.
               WizardPanel panel = (WizardPanel)constructor.newInstance(args);

               addPanel(panel);
            }
            catch (Exception e) {
               Uninstaller.log("Error while adding panel for " + className);
               Uninstaller.logError(e);
            }
         }
      }
      catch (ClassNotFoundException cnf) {
         // Failures are logged per class, so addCustomClasses still goes on to the remaining
         // names.
         Uninstaller.log("Class not found for " + className + " " + cnf.getMessage());
      }
      catch (Exception e) {
         Uninstaller.logError(e);
      }
   }

   //-------------------------------------------------------------------- getConstructorWithProps
   Constructor getConstructorWithProps(Class c, String className) {
      Constructor constructor = null;
      try {
         Class propsClass = Class.forName("com.valbeza.util.PropertyList");
         final Class[] PROPS = new Class[1];
         PROPS[0] = propsClass;
         // getConstructor finds only a public constructor whose parameter types match exactly.
         constructor = c.getConstructor(PROPS);
      }
      catch (NoSuchMethodException nsme) {
         // This is the normal outcome for a class that offers only the two-argument constructor,
         // so it is logged rather than treated as an error.
         Uninstaller.log("No matching constructor with only properites for " + className);
      }
      catch (Exception e) {
         Uninstaller.log("Unexpected error getting constructor with properties for " + " \"" + className + "\"");
         Uninstaller.logError(e.getMessage());
      }
      return constructor;
   }

   //-------------------------------------------------------------------- getConstructorWithPropsAndLog
   Constructor getConstructorWithPropsAndLog(Class c, String className) {
      Constructor constructor = null;
      try {
         Class propsClass = Class.forName("com.valbeza.util.PropertyList");
         Class logClass = Class.forName("com.valbeza.io.Log");
         final Class[] PROPS_AND_LOG = new Class[2];
         PROPS_AND_LOG[0] = propsClass;
         PROPS_AND_LOG[1] = logClass;
         // The parameter order must be PropertyList and then Log, matching the argument array
         // built in addCustomClass.
         constructor = c.getConstructor(PROPS_AND_LOG);
      }
      catch (NoSuchMethodException nsme) {
         Uninstaller.log("No matching constructor with only properites and error log for " + className);
      }
      catch (Exception e) {
         Uninstaller.log("Unexpected error getting constructor with properties for " + " \"" + className + "\""
            + " " + e.getMessage());
      }
      return constructor;
   }

   //-------------------------------------------------------------------- getPropertyList
   PropertyList getPropertyList() {
      // This is null until the Uninstaller has its property list, so the wizard must be built
      // after that point.
      return uninstaller.getPropertyList();
   }

}
