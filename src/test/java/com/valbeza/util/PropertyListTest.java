/*
 * Tests PropertyList and StringArrayString. Values are written with toString and read back with
 * fromString, including separators, escapes, empty values and nested lists. A load or save that
 * fails must return false. The main methods of PropertyList and PropertyStore are run through
 * ChildProcess, and only their trimmed output is checked.
 */
package com.valbeza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.valbeza.ChildProcess;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class PropertyListTest {

    @Test
    public void mainPrintsTheValueItSet() throws Exception {
        ChildProcess child = ChildProcess.run("com.valbeza.util.PropertyList");
        assertEquals("test value", child.output.trim());
    }

    @Test
    public void survivesToStringAndFromString() {
        PropertyList list = new PropertyList();
        list.setProperty("plain", "value");
        // This value has a bare separator, an escaped separator and a trailing backslash, so the
        // escaping must keep all three apart.
        list.setProperty("separators", "a;b\\;c\\");
        list.setProperty("equals", "x=y");
        // An empty value must come back as its own property, not be dropped.
        list.setProperty("empty", "");

        PropertyList copy = new PropertyList();
        assertTrue(copy.fromString(list.toString()));
        assertEquals(list, copy);
    }

    @Test
    public void nestedListIsRebuilt() {
        PropertyList inner = new PropertyList();
        // The backslashes and semicolon have to survive being escaped inside the outer list's
        // flattened text.
        inner.setProperty("path", "C:\\dir;D:\\dir");
        PropertyList outer = new PropertyList();
        outer.setProperty("inner", inner);
        assertEquals(inner, outer.getPropertyListProperty("inner"));
    }

    @Test
    public void flattenedListKeepsEmptyItems() {
        StringArrayString items = new StringArrayString();
        items.addItem("");
        // An empty item and an item made only of the separator must both come back, giving a count
        // of 2.
        items.addItem(";");
        StringArrayString copy = new StringArrayString();
        copy.fromString(items.toString());
        assertEquals(2, copy.getCount());
        assertEquals("", copy.getItem(0));
        assertEquals(";", copy.getItem(1));
    }

    @Test
    public void failedLoadAndSaveAreReported() throws Exception {
        File bad = File.createTempFile("bad", ".properties");
        bad.deleteOnExit();
        FileOutputStream out = new FileOutputStream(bad);
        out.write("key=\\uZZZZ\n".getBytes("UTF-8"));
        out.close();
        PropertyList list = new PropertyList();
        assertFalse(list.load(bad));
        list.setProperty("key", "value");
        // On Linux, /dev/full opens but every write fails for lack of space, so save must return
        // false.
        assertFalse(list.save(new File("/dev/full")));
    }

    @Test
    public void propertyStoreMainStoresAndLoads() throws Exception {
        // PropertyStore keeps its files under /var/local, which only root may write
        assumeTrue(new File("/var/local").canWrite());
        ChildProcess child = ChildProcess.run("com.valbeza.util.PropertyStore");
        assertEquals("passed", child.output.trim());
    }
}
