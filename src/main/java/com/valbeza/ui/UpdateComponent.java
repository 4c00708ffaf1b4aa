/*
 * Applies a new value to a Swing component, a combo box editor or a CardLayout, always on the
 * event dispatch thread. On that thread the constructor applies the value at once; on any other
 * thread it stores the target and value and queues itself with invokeLater, so run applies them
 * later. updateNow picks one per-type method by the target's runtime class; each method acts only
 * on the value types it recognizes and ignores the rest. After the update, a JComponent other than
 * a JList is painted immediately, except on Mac OS X or when a tabbed pane was already on the
 * requested tab.
 */
package com.valbeza.ui;

import com.valbeza.runtime.OS;

import java.awt.CardLayout;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.ComboBoxEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Run on the AWT Event Thread to get around GUI threading problems.
 * Only update swing components here that need to be updated reliably,
 * and that don't generate many events.
 */
public class UpdateComponent implements Runnable {

    ///////////////////////////////////////////////////////////////////////////
    //
    // Static

    private static boolean debugging = false;

    ////////////////////////////////////////////////////////////////////////////
    //
    // Fields

    private Object c = null;
    /**
     * Both fields are set only when the constructor queues the update; run reads them back. On the
     * dispatch thread they stay null because the instance is never run.
     */
    private Object value = null;

    ////////////////////////////////////////////////////////////////////////////
    //
    // Public methods

    /**
     * Update the component with a new value
     * to communicate any changes
     * There is no guarantee that any particular
     * property of the component will be set;
     * there are only as many overloaded constructors
     * as there are guarantees.
     *
     * @param c the component to change
     * @param value of the component to update
     */
    public UpdateComponent(Object c, int value) {
        // Boxing to Integer lets the Object constructor's dispatch reach the tabbed pane and
        // progress bar handlers, which accept only Integer values.
        this(c, Integer.valueOf(value));
    }

    public UpdateComponent(Object c, boolean value) {
        // Boxing to Boolean selects the check box and radio button branch that sets the selected
        // state instead of the text.
        this(c, Boolean.valueOf(value));
    }

    public UpdateComponent(Object c, Object value) {
        // On the dispatch thread the component has changed before the constructor returns. From
        // other threads it changes later, so callers there cannot read the new state right after
        // construction.
        if (SwingUtilities.isEventDispatchThread()) {
            updateNow(c, value);
        }
        else {
            this.c = c;
            this.value = value;
            SwingUtilities.invokeLater(this);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    // Private methods

    private static String getSelectedItem(JList list, List items) {

        // Stays null unless the list's current selection is a String that is also in the new
        // items. An exception while reading the selection also leaves it null.
        String selectedItem = null;

        try {
           Object selected = list.getSelectedValue();
            // Non-String selections are never kept across a data change.
            if (selected != null && selected instanceof String) {
               String candidate = (String) selected;
                if (items.contains(candidate)) {
                    selectedItem = candidate;
                    if (debugging) {
                        System.out.println("selected item: " + selectedItem);
                    }
                }
            }
        }
        catch (Exception e) {
            if (debugging) {
                System.out.println("exception caught: " + e.getMessage());
            }
        }
        return selectedItem;
    }

    private static void updateNow(Object c, Object value) {
        // Only the tabbed pane handler can turn this off. The CardLayout handler always returns
        // true, but a CardLayout is not a JComponent, so the paint step skips it anyway.
        boolean needsPaint = true;
        if (c instanceof JTextField) {
            updateJTextField(c, value);
        }
        else if (c instanceof JTextArea) {
            updateJTextArea(c, value);
        }
        else if (c instanceof JEditorPane) {
            updateJEditorPane(c, value);
        }
        else if (c instanceof JCheckBox) {
            updateJCheckBox(c, value);
        }
        else if (c instanceof JRadioButton) {
            updateJRadioButton(c, value);
        }
        else if (c instanceof JLabel) {
            updateJLabel(c, value);
        }
        else if (c instanceof JButton) {
            updateJButton(c, value);
        }
        else if (c instanceof JList) {
            updateJList(c, value);
        }
        else if (c instanceof JComboBox) {
            updateJComboBox(c, value);
        }
        else if (c instanceof JTabbedPane) {
            needsPaint = updateJTabbedPane(c, value);
        }
        else if (c instanceof JProgressBar) {
            updateJProgressBar(c, value);
        }
        else if (c instanceof JViewport) {
            updateJViewport(c, value);
        }
        else if (c instanceof CardLayout) {
            needsPaint = updateCardLayout(c, value);
        }
        else if (c instanceof JMultiLineLabel) {
            updateJMultiLineLabel(c, value);
        }
        else if (c instanceof JTree) {
            needsPaint = true;
            updateJTree(c, value);
        }
        else if (c instanceof ComboBoxEditor) {
            updateComboBoxEditor(c, value);
        }
        // lists repaint themselves in updateJList; Mac OS X is not painted immediately
        if (needsPaint && (c instanceof JComponent) && !(c instanceof JList) && !OS.isMacOsX()) {
            UiLayoutUtilities.paintNow((JComponent) c);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    // Swing Components

    private static void updateJTextField(Object c, Object value) {

        if (value instanceof String) {
            // The caret goes to the end of the new text; for example, "abc" puts it at position 3.
            int length = 0;
            String string = (String) value;
            if (string != null) {
                length = string.length();
            }
            ((JTextField) c).setText(string);
            ((JTextField) c).setCaretPosition(length);
        }
    }

    private static void updateJTextArea(Object c, Object value) {

        if (value instanceof String) {
            JTextArea textArea = (JTextArea) c;
            textArea.setText((String) value);
            // Unlike a text field, a text area puts the caret at the start of the new text.
            textArea.setCaretPosition(0);
        }
    }

    private static void updateJEditorPane(Object c, Object value) {

        if (value instanceof String) {
            JEditorPane editorPane = (JEditorPane) c;
            editorPane.setText((String) value);
            // Same caret-at-start rule as the text area.
            editorPane.setCaretPosition(0);
        }
    }

    private static void updateJCheckBox(Object c, Object value) {

        // A Boolean sets the selected state and a String sets the label; any other value leaves
        // the box unchanged.
        if (value instanceof Boolean) {
            Boolean bool = (Boolean) value;
            ((JCheckBox) c).setSelected(bool.booleanValue());
        }
        else if (value instanceof String) {
            ((JCheckBox) c).setText((String) value);
        }
    }

    private static void updateJRadioButton(Object c, Object value) {

        // Same Boolean-or-String rule as the check box.
        if (value instanceof Boolean) {
            Boolean bool = (Boolean) value;
            ((JRadioButton) c).setSelected(bool.booleanValue());
        }
        else if (value instanceof String) {
            ((JRadioButton) c).setText((String) value);
        }
    }

    private static void updateJLabel(Object c, Object value) {
        if (value instanceof String) {
            JLabel label = (JLabel) c;
            String text = (String) value;
            String oldText = label.getText();
            // The value is a non-null String here, so setText runs only when the label's current
            // text is null or different.
            if (oldText == null || text == null || !oldText.equals(text)) {
                label.setText(text);
            }
        }
    }

    private static void updateJButton(Object c, Object value) {
        if (value instanceof String) {
            ((JButton) c).setText((String) value);
        }
    }

    private static void updateJList(Object c, Object value) {
       JList list = (JList) c;
        String selectedItem = null;
        // The selection must be read before setListData replaces the data, which would lose it. A
        // String[] value skips this step, so its previous selection is never restored.
        if (list != null && (value instanceof Vector || value instanceof ArrayList)) {
            selectedItem = getSelectedItem(list, (List) value);
        }
        if (value instanceof Vector) {
            list.setListData((Vector) value);
            if (debugging) {
                System.out.println("set vector in " + "jlist");
            }
        }
        else if (value instanceof ArrayList) {
            list.setListData(((ArrayList) value).toArray());
            if (debugging) {
                System.out.println("set array list in " + "jlist");
            }
        }
        else if (value instanceof String[]) {
            list.setListData((String[]) value);
            if (debugging) {
                System.out.println("set string array in " + "jlist");
            }
        }
        // The list is first scrolled to the top, then revalidated and repainted. Any value type
        // reaches this point, so even an ignored value resets the selection.
        list.ensureIndexIsVisible(0);
        Thread.yield();
        list.revalidate();
        Thread.yield();
        list.repaint();
        // keep the previous selection if it is still in the new data
        if (selectedItem != null) {
            // If the old selection is still in the new data, it is reselected and scrolled into
            // view. If not, the first row is selected instead, and the last line scrolls to
            // whichever index is now selected.
            list.setSelectedValue(selectedItem, true);
        }
        else {
            list.setSelectedIndex(0);
        }
        list.ensureIndexIsVisible(list.getSelectedIndex());
        Thread.yield();
    }

    private static void updateJComboBox(Object c, Object value) {
        JComboBox combo = (JComboBox) c;
        // The collection replaces the choices; the previous selection is kept if it is still there
        // (an uneditable combo box ignores one that is not).
        Object selectedItem = combo.getSelectedItem();
        if (value instanceof Vector) {
            combo.setModel(new DefaultComboBoxModel((Vector) value));
        }
        else if (value instanceof ArrayList) {
            combo.setModel(new DefaultComboBoxModel(((ArrayList) value).toArray()));
        }
        else if (value instanceof List) {
            combo.setModel(new DefaultComboBoxModel(((List) value).toArray()));
        }
        else if (value instanceof String[]) {
            combo.setModel(new DefaultComboBoxModel((String[]) value));
        }
        if (selectedItem != null) {
            combo.setSelectedItem(selectedItem);
        }
    }

    private static void updateComboBoxEditor(Object c, Object value) {

        ComboBoxEditor editor = (ComboBoxEditor) c;
        // The editor component is cast to a text component before the value is checked, so any
        // editor passed here must use one.
        JTextComponent editorComponent = (JTextComponent) editor.getEditorComponent();

        if (value instanceof String) {
            int length = 0;
            String string = (String) value;
            if (string != null) {
                length = string.length();
            }
            // As with a text field, the caret ends up after the last character of the new text.
            editor.setItem(string);
            editorComponent.setCaretPosition(length);
        }
    }

    private static boolean updateJTabbedPane(Object c, Object value) {

        boolean needsPaint = true;

        // A non-Integer value changes nothing but still returns true, so updateNow paints the
        // pane.
        if (value instanceof Integer) {
            int tabIndex = ((Integer) value).intValue();
            JTabbedPane tabbedPane = (JTabbedPane) c;
            if (tabbedPane.getSelectedIndex() == tabIndex) {
                // When the pane is already on the requested tab, nothing is set, and returning
                // false skips the immediate paint.
                needsPaint = false;
            }
            else {
                tabbedPane.setSelectedIndex(tabIndex);
            }
        }
        return needsPaint;
    }

    private static void updateJProgressBar(Object c, Object value) {
        if (value instanceof Integer) {
            int intValue = ((Integer) value).intValue();
            if (debugging) {
                System.out.println("JProgressBar.setValue(" + intValue + ")");
            }
            ((JProgressBar) c).setValue(intValue);
        }
    }

    private static void updateJViewport(Object c, Object value) {
        if (value instanceof Point) {
            ((JViewport) c).setViewPosition((Point) value);
        }
    }

    /**
     * There is no type check here. The tree's model must be a DefaultTreeModel and the value a
     * DefaultMutableTreeNode, or the casts throw. From run, that exception is caught; from the
     * constructor on the dispatch thread, it reaches the caller.
     */
    private static void updateJTree(Object c, Object value) {
        ((DefaultTreeModel) ((JTree) c).getModel()).setRoot((DefaultMutableTreeNode) value);
    }

    /**
     * The value is a list of exactly two items: the parent panel and the name of the card to show.
     */
    private static boolean updateCardLayout(Object c, Object value) {
        // For example, a two-item list holding a JPanel and "details" shows the card named
        // "details" in that panel. Any other size or item type does nothing.
        if (value instanceof Vector || value instanceof ArrayList) {
            List cardInfo = (List) value;
            if (cardInfo.size() == 2) {
                Object panel = cardInfo.get(0);
                Object action = cardInfo.get(1);
                if (panel instanceof JPanel && action instanceof String) {
                    ((CardLayout) c).show((JPanel) panel, (String) action);
                }
            }
        }
        return true;
    }

    private static void updateJMultiLineLabel(Object c, Object value) {
        // Only Vector and ArrayList values are passed on; a String or any other value leaves the
        // label unchanged.
        if (value instanceof Vector) {
            ((JMultiLineLabel) c).setText((Vector) value);
        }
        else if (value instanceof ArrayList) {
            ((JMultiLineLabel) c).setText((ArrayList) value);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Runnable Methods

    /**
     * Sets swing components on the AWT Event Thread
     */
    @Override
    public void run() {
        // A queued update that throws is swallowed here. It is printed only when debugging is on,
        // so a failure is otherwise silent.
        try {
            updateNow(c, value);
        }
        catch (Exception e) {
            if (debugging) {
                e.printStackTrace();
            }
        }
    }

}
