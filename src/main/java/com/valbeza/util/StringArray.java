package com.valbeza.util;

import java.util.List;

/**
 * An array of strings that can be filled from an array or a list.
 */
public class StringArray {

    private String[] strings = new String[0];

    public void setStrings(String[] strings) {
        // The array is kept as given, so later changes to it show through getStrings.
        this.strings = strings;
    }

    /**
     * Each item is stored as its string form.
     */
    public void setList(List list) {
        strings = new String[list.size()];
        for (int i = 0; i < strings.length; i++)
            strings[i] = String.valueOf(list.get(i));
    }

    public String[] getStrings() {
        return strings;
    }

    public int getCount() {
        return strings.length;
    }

    /**
     * Returns null for an index outside the array.
     */
    public String getItem(int index) {
        // The result is also null where the array itself holds null.
        String item = null;
        if (index >= 0 && index < strings.length)
            item = strings[index];
        return item;
    }
}
