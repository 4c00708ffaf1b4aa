/*
 * Lazily builds one shared LocaleTranslator for the uninstaller resources and returns it to every
 * caller; synchronized so concurrent first calls create only one.
 */
package com.valbeza.JExpress.Uninstaller;

import com.valbeza.util.LocaleTranslator;

final class Localize {

    private static final String UninstallerResources = "jexpress.uninstaller.resources";

    private static LocaleTranslator localeTranslator;

    private Localize() {
    }

    static public synchronized LocaleTranslator strings() {
        if (localeTranslator == null)
            localeTranslator = new LocaleTranslator(UninstallerResources);
        return localeTranslator;
    }

}
