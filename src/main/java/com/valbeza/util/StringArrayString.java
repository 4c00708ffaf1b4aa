package com.valbeza.util;

import java.util.List;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListModel;

/**
 * A list of strings that flattens to one string and back. Each item is followed by the separator,
 * and a separator or escape character inside an item is preceded by the escape character, so
 * fromString gives back exactly the items that toString was given.
 */
public class StringArrayString {

    private static final char Separator = ';';
    private static final char Escape = '\\';

    private List items = new Vector();

    public void addItem(String item) {
        items.add(item);
    }

    public int getCount() {
        return items.size();
    }

    public String getItem(int index) {
        // Items only come in through addItem(String), so this cast always holds.
        return (String) items.get(index);
    }

    public void setItems(java.awt.List list) {
        items.clear();
        for (int i = 0; i < list.getItemCount(); i++)
            addItem(list.getItem(i));
    }

    public void setItems(JList list) {
        items.clear();
        ListModel model = list.getModel();
        for (int i = 0; i < model.getSize(); i++)
            addItem(String.valueOf(model.getElementAt(i)));
    }

    public void showList(java.awt.List list) {
        list.removeAll();
        for (int i = 0; i < getCount(); i++)
            list.add(getItem(i));
    }

    public void showList(JList list) {
        // A new model each time means the JList shows exactly these items, in order.
        DefaultListModel model = new DefaultListModel();
        for (int i = 0; i < getCount(); i++)
            model.addElement(getItem(i));
        list.setModel(model);
    }

    /**
     * Items "a;b" and "c\" give a\;b;c\\; because every item, even the last or an empty one, ends
     * with the separator.
     */
    public String toString() {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < getCount(); i++) {
            String item = getItem(i);
            for (int c = 0; c < item.length(); c++) {
                char ch = item.charAt(c);
                if (ch == Separator || ch == Escape)
                    s.append(Escape);
                s.append(ch);
            }
            s.append(Separator);
        }
        return s.toString();
    }

    /**
     * Replaces the items with those in s. Text after the last separator is taken as one more
     * item.
     */
    public void fromString(String s) {
        items.clear();
        StringBuffer item = new StringBuffer();
        for (int c = 0; c < s.length(); c++) {
            char ch = s.charAt(c);
            // A lone escape at the very end has nothing after it, so it is kept as itself.
            if (ch == Escape && c + 1 < s.length())
                item.append(s.charAt(++c));
            else if (ch == Separator) {
                addItem(item.toString());
                item.setLength(0);
            } else
                item.append(ch);
        }
        // Only non-empty trailing text becomes an item: "a;" and "a" both give [a], "" gives no
        // items, and ";" gives one empty item.
        if (item.length() > 0)
            addItem(item.toString());
    }
}
