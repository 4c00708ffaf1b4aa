package com.valbeza.util;

/**
 * Conversions between strings and other forms.
 */
public class StringConversions {

    /**
     * The strings on one line, separated by spaces.
     */
    public static String fromStrings(String[] strings) {
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < strings.length; i++) {
            // There is one space between items and none at the ends, so an empty array gives "".
            if (i > 0)
                line.append(' ');
            line.append(strings[i]);
        }
        return line.toString();
    }
}
