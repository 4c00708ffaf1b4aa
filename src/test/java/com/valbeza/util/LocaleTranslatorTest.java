/*
 * Checks that LocaleTranslator fills placeholders from its arguments, reusing the last argument
 * once they run out.
 */
package com.valbeza.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LocaleTranslatorTest {

    @Test(timeout = 10000)
    public void fillsPlaceholdersAndReusesTheLastVariable() {
        LocaleTranslator strings = new LocaleTranslator("test.resources");
        assertEquals("1 of 2 of 2", strings.getString("Progress", new String[] {"1", "2"}));
        assertEquals("a of a of a", strings.getString("Progress", "a"));
        // An argument shaped like a placeholder must go in literally; the timeout turns endless
        // re-substitution into a failure instead of a hang.
        assertEquals("%VARIABLE% of %VARIABLE% of %VARIABLE%", strings.getString("Progress", "%VARIABLE%"));
    }
}
