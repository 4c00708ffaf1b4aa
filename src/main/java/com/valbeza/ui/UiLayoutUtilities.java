package com.valbeza.ui;

import com.valbeza.io.ErrorLog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.ComboBoxEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

import org.jdesktop.swingx.plaf.nimbus.RoundedBorder;

/**
 * Static helpers for colors, borders, focus, sizing and repainting of Swing containers.
 */
public class UiLayoutUtilities {

  // TODO: changing InitialDefaultMargin requires doing further work to make sure GUI is large enough
  static final int InitialDefaultMargin = 12;
  /**
   * Used by addMargin() and getMarginBorder(); setDefaultMargin() changes it only for borders
   * created afterwards.
   */
  static int defaultMargin = InitialDefaultMargin;

  private static boolean debugging = false;

  //===============================================================================================
  // Look & Feel
  //===============================================================================================
  public static boolean setLookAndFeel() {
    return LookAndFeel.set();
  }

  //===============================================================================================
  // Component colors
  //===============================================================================================
  public static void setColors(Container container, Color textColor, Color backgroundColor) {
    // Both colors walk the whole tree here; a single color delegates to the matching one-color
    // walk; both null does nothing.
    if (textColor != null && backgroundColor != null) {
      try {
        // Only set the text color on components that show text
        if (container instanceof JLabel ||
            container instanceof JButton ||
            container instanceof JComboBox  ||
            container instanceof JCheckBox ||
            container instanceof JRadioButton ||
            container instanceof JList) {

         container.setForeground(textColor);
        }

        // Keep the background color of text areas
        if (container instanceof JTextField ||
            container instanceof JEditorPane) {
          // don't change bg color
        }
        else {
          // Every container except text fields and editor panes gets the background, including
          // panels.
          container.setBackground(backgroundColor);
        }

        // TODO: several components are not derived from Container
        //       such as MarqueeButton, EmbossedTitle, 
        // TODO: should be calling setColors by custom interface method?
        //       if so, need to separate setBackground and setForeground here
        Component[] components = container.getComponents();
        for (int i=0; i < components.length; i++) {
          // A child that is not a Container throws here; the catch below then ends the loop,
          // leaving later siblings unchanged.
          Container component = (Container) container.getComponent(i);
          setColors(component, textColor, backgroundColor);
        }
      }
      catch (Exception x) {
        debug(x.getMessage());
      }
    }
    else if (textColor != null) {
      setTextColor(container, textColor);
    }
    else if (backgroundColor != null) {
      setBackgroundColor(container, backgroundColor);
    }
  }

  public static void setBackgroundColor(Component component, Color backgroundColor) {
    if (backgroundColor != null) {
      try {
        // TODO: setOpaque(true) should still be called before this
        //       to keep colors properly set in OS X 10.6
        if (component.isEnabled()) {
          // Disabled components keep their background, but their children are still visited.
          component.setBackground(backgroundColor);
        }

        // recursively set the background with this color
        if (component instanceof Container) {
          Container container = (Container) component;
          for (int i=0; i < container.getComponentCount(); i++) {
            Container childContainer = (Container) container.getComponent(i);
            setBackgroundColor(childContainer, backgroundColor);
	  }
        }
      }
      catch (Exception x) {
        debug(x.getMessage());
      }
    }
  }

  /**
   * Set foreground color. This will recurse through the container.
   * @param container
   * @param textColor
   */
  public static void setTextColor(Container container, Color textColor) {
    if (textColor != null) {
      try {
        // This set is narrower than in setColors(): combo boxes, check boxes, radio buttons and
        // lists keep their text color.
        if (container instanceof JLabel ||
          container instanceof JEditorPane  ||
          container instanceof JButton) {
          container.setForeground(textColor);
        }

        // go through the container's components
        // TODO: several components are not derived from Container
        //       such as MarqueeButton
        Component[] components = container.getComponents();
        for (int i=0; i < components.length; i++) {
          Container component = (Container) container.getComponent(i);
          setTextColor(component, textColor);
        }
      }
      catch (Exception x) {
        debug(x.getMessage());
      }
    }
  }

  /**
   * Set opacity of container's background. This will recurse through the
   * container.
   */
  public static void setOpaque(Container container, boolean opaque) {
    try {
      if (container instanceof JLabel ||
          container instanceof JTextField ||
          container instanceof JEditorPane  ||
          container instanceof JButton ||
          container instanceof JComboBox ||
          container instanceof JCheckBox ||
          container instanceof JRadioButton ||
          container instanceof JList) {
        // leave the opacity of these components unchanged
      }
      else {
        // TODO: setOpaque(false) changes some fg colors
        ((JComponent)container).setOpaque(opaque);
      }

      // go through the container's components
      // TODO: several components are not derived from Container
      //       such as MarqueeButton
      Component[] components = container.getComponents();
      for (int i=0; i < components.length; i++) {
        Container component = (Container) components[i];
        // Only children that have children of their own are visited, so leaf children keep their
        // opacity.
        if (component.getComponentCount() > 0) {
          setOpaque(component, opaque);
        }
      }
    }
    catch (Exception x) {
      debug(x.getMessage());
    }
  }

  //===============================================================================================
  // GUI updating
  //===============================================================================================
  public static void update(Component lhs, int rhs) {
    // The casts select update(Object, Object); without them this call would resolve to this same
    // overload and recurse forever.
    update((Object) lhs, (Object) new Integer(rhs));
  }

  public static void update(Object lhs, int rhs) {
    update(lhs, new Integer(rhs));
  }

  public static void update(Component lhs, boolean rhs) {
    update((Object) lhs, Boolean.valueOf(rhs));
  }

  public static void update(Object lhs, boolean rhs) {
    update(lhs, Boolean.valueOf(rhs));
  }

  public static void update(Component lhs, Object rhs) {
    // The cast selects update(Object, Object); without it this method would call itself.
    update((Object) lhs, rhs);
  }

  // TODO: this needs to support KeepFocus type updates
  public static void update(Object lhs, Object rhs) {
    // The work is done by constructing UpdateComponent; the instance is not kept.
    new UpdateComponent(lhs, rhs);
  }

  //===============================================================================================
  // Positioning & sizing
  //===============================================================================================
  public static void adjustBounds(Container container) {
    // Maximum window bounds exclude docks and task bars
    try {
      // String comparison, so "11.0.2" passes because '1' sorts after '.' at index 1;
      // getMaximumWindowBounds() exists from 1.4 on, and NoSuchMethodError is caught below.
      if (System.getProperty("java.version").compareTo("1.4") >= 0) {
        Rectangle max = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // The bounds are clamped to the maximum window bounds, then applied.
        Rectangle b = getComponentBounds(container, max);
        container.setBounds(b);
        if (container instanceof JFrame) {
          JFrame frame = (JFrame)container;
          // maximize the frame if it fills the screen
          if (b.width == max.width && b.height == max.height) {
            frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
          }
        }
        container.validate();
      }
    }
    catch (Exception x) {
      // ignore
    }
    catch (NoSuchMethodError error) {
      // ignore
    }
  }

  /**
   * Only combo boxes with a text editor, text fields and buttons take the focus; other objects are
   * ignored.
   */
  public static void setFocus(final Object field) {
    // Called later from the awt event queue, so the focus change doesn't happen too soon.
    SwingUtilities.invokeLater(new Runnable() {

      // Runnable implementation
      public void run() {
        setFieldFocus(field);
      }

      // Put the cursor at the end of the field
      private void setFieldFocus(Object fld) {
        if (fld instanceof JComboBox) {
          ComboBoxEditor editor = ((JComboBox)fld).getEditor();
          JTextComponent editorComponent = (JTextComponent)editor.getEditorComponent();
          // The end position is taken from the editor item; a null item gives position 0.
          int end = getEndPosition((String)editor.getItem());
          // request the focus no matter what
          editorComponent.requestFocusInWindow();
          editorComponent.setCaretPosition(end);
        }
        else if (fld instanceof JTextField) {
          JTextField textField = (JTextField)fld;
          int end = getEndPosition(textField.getText());
          // request the focus no matter what
          textField.requestFocusInWindow();
          textField.setCaretPosition(end);
        }
        else if (fld instanceof JButton) {
          // request the focus no matter what
          JButton button = (JButton)fld;
          button.requestFocusInWindow();
        }
      }

      private int getEndPosition(String t) {
        int e = 0;
        if (t != null) {
          e = t.length();
        }
        return e;
      }
    });
  }

  //===============================================================================================
  // Borders
  //===============================================================================================
  // Wrap in a JPanel with a BorderLayout
  public static JPanel wrapInJPanel(Component c) {
    JPanel panel = new JPanel();
    panel.setLayout(new BorderLayout());
    panel.add(c, BorderLayout.CENTER);
    return panel;
  }

  // Center the label in the available vertical space
  // TODO: it would be better to figure out a way to make it fill available space instead of centering
  public static JPanel centerLabel(JLabel l) {
    JPanel p = new JPanel();
    p.setLayout(new GridLayout(1,1));
    p.add(l);
    return p;
  }

  // Find the first ancestor that is a JFrame
  public static JFrame findJFrameParent(Container component) {
    // Find a JFrame
    Container container = component;
    // Returns component itself if it is a JFrame, or null when no ancestor is a JFrame.
    while (container != null && container instanceof JFrame == false) {
      container = container.getParent();
    }
    return (JFrame)container;
  }

  // If a parent is null, create a new JFrame
  public static JFrame forceJFrameParent(Container component) {
    // Find a JFrame
    JFrame jFrame = findJFrameParent(component);

    // parents must be JFrames, not Containers
    if (jFrame == null) {
      // The new frame is neither shown nor attached to component; it may be null if creating it
      // failed.
      jFrame = new UiLayoutFrame().getJFrame();
    }

    return jFrame;
  }

  public static Container findContainerParent(Container component) {
    Container oldParent = component;
    Container parent = oldParent.getParent();

    // Find a Container
    while (parent != null) {
      // getParent() already returns a Container, so this walks to the top-most ancestor; the
      // result is component itself when it has no parent.
      if (parent instanceof Container) {
        // Keep looking for the parent
        oldParent = parent;
        parent = parent.getParent();
      }
      else {
        break;
      }
    }

    return oldParent;
  }

  public static JPanel addBorder(Component component, Border border) {
    JPanel panel = wrapInJPanel(component);
    panel.setBorder(border);
    return panel;
  }

  public static JPanel addBevel(Component component, int bevelType) {
    BevelBorder bevelBorder = new BevelBorder(bevelType);
    return addBorder(component, bevelBorder);
  }

  public static JPanel addBeveledBorder(Component component) {

    // Lowered bevel border with 12 pixel margins on each side
    BevelBorder bevelBorder = new BevelBorder(BevelBorder.LOWERED);
    // The same margin border is used for the outer and inner panels; it is fixed at 12 pixels and
    // does not follow defaultMargin.
    EmptyBorder emptyBorder = new EmptyBorder(InitialDefaultMargin, InitialDefaultMargin, InitialDefaultMargin, InitialDefaultMargin);

    // One layered inside the other
    // Outer panel has an empty border to leave margin around panel
    // Middle panel has a bevel border
    // Inner panel has an empty border to leave margin around Component
    JPanel outerPanel = new JPanel(new GridLayout(1, 1));
    outerPanel.setBorder(emptyBorder);

    JPanel bevelPanel = new JPanel(new GridLayout(1, 1));
    bevelPanel.setBorder(bevelBorder);

    JPanel innerPanel = new JPanel(new GridLayout(1, 1));
    innerPanel.setBorder(emptyBorder);
    innerPanel.add(component);

    // Outer has bevel panel which has inner panel holding the component
    bevelPanel.add(innerPanel);
    outerPanel.add(bevelPanel);
    return outerPanel;
  }

  public static JPanel addDoubleBevel(Component component, int bevelType) {
    JPanel bevelPanel = addBevel(component, bevelType);
    // The second bevel wraps the first, so the component sits inside two nested panels.
    return addBevel(bevelPanel, bevelType);
  }

  // Add beveled border with title
  // TODO: titled borders and LookAndFeel changes are not working well together
  //       so we should give the panel a name, then let the look & feel change
  //       listener adjust the color (if needed)
  public static JPanel addTitledBorder(Component component, String title, int justification) {
    Border etchedBorder = new BevelBorder(BevelBorder.LOWERED);

    Border b = etchedBorder;
    if (title != null) {
      b = new TitledBorder(etchedBorder, title, justification, TitledBorder.TOP);
    }

    // TODO: this panel is useless if there's no title, but that's rare
    JPanel panel = new JPanel(new GridLayout(1, 1));
    // With a null title the name becomes "nullBorder".
    panel.setName(title + "Border");
    panel.setBorder(b);
    panel.add(component);

    return panel;
  }

  public static JPanel addRoundedCorners(Component component) {
    JPanel roundedPanel = wrapInJPanel(component);

    // Under Synth no border is added, but the panel is still made transparent.
    if (!LookAndFeel.getActiveLookAndFeel().equals("Synth")) {
    roundedPanel.setBorder(new RoundedBorder());
    }
    roundedPanel.setOpaque(false);
    return roundedPanel;
  }

  public static JPanel addMargin(Component component) {
    Border marginBorder = getMarginBorder();
    return addBorder(component, marginBorder);
  }

  public static int getDefaultMargin() {
    return defaultMargin;
  }

  public static void setDefaultMargin(int defaultMargin) {
    UiLayoutUtilities.defaultMargin = defaultMargin;
  }

  public static Border getMarginBorder() {
    return getMarginBorder(defaultMargin);
  }

  public static Border getMarginBorder(int margin) {
    return new EmptyBorder(margin, margin, margin, margin);
  }

  //===============================================================================================
  // Redrawing
  //===============================================================================================
  // Paint the component now, and if it's visible, force a repaint
  public static void paintNow(JComponent component) {

    // Redraw immediately
    Rectangle r = component.getVisibleRect();
    // Paints only the currently visible rectangle, synchronously.
    component.paintImmediately(r);

    // If visible, make sure it's fully on screen
    if (component.isVisible()) {
      forceRepaint(component);
    }
  }

  // Make sure the container is actually drawn
  // since, just calling repaint does not seem to always happen, at least not under OS X
  public static void forceRepaint(Component component) {
    // Force hide/show
    boolean wasEnabled = component.isEnabled();
    // A component that was hidden stays hidden; the enabled state is restored afterwards.
    boolean wasVisible = component.isVisible();
    component.setVisible(false);
    component.setEnabled(false);
    if (wasVisible) {
      component.setVisible(true);
    }
    if (wasEnabled) {
      component.setEnabled(true);
    }
  }

  public static void redraw(Component c) {
    new UiLayoutRedraw(c);
  }

  //===============================================================================================
  // Layout
  //===============================================================================================
  public static void pack(JFrame jFrame) {
    jFrame.pack();
    try {
      adjustBounds(jFrame);
    }
    catch (Exception x) {
      ErrorLog.getLog().write(x, "unable to adjust bounds");
    }
    // First pack() defines the jFrame bounds size
    // Second pack() properly sizes the contained components after frame resize
    jFrame.pack();
  }

  public static void pack(JWindow window) {
    window.pack();
    try {
      adjustBounds(window);
    }
    catch (Exception x) {
      ErrorLog.getLog().write(x, "unable to adjust bounds");
    }
    // First pack() defines the window bounds size
    // Second pack() properly sizes the contained components after frame resize
    window.pack();
  }

  public static void centerOnScreen(Container container) {
    try {

      // Find the size of the screen
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      debug("screenSize: (" + screenSize.width + ", " + screenSize.height + ")");

      // Find the size of the frame
      Rectangle bounds = container.getBounds();

       // Center frame in screen
      if (bounds != null) {
        debug("bounds: (" + bounds.width + ", " + bounds.height + ")");
        // Example: screen 1920x1080, frame 800x600 gives (560, 240); a frame larger than the
        // screen gets a negative location.
        int x = (screenSize.width - bounds.width) / 2;
        int y = (screenSize.height - bounds.height) / 2;
        debug("location: (" + x + ", " + y + ")");
        container.setLocation(x, y);
        repaintAll(container);
      }
    }
    catch (Exception x) {
      debug(x);
    }
  }

  // Containers are centered on the screen, other components within their parent
  public static void centerComponent(Component component) {
    try {
      // Every Swing component is a Container, so only plain AWT components are centered within
      // their parent.
      if (component instanceof Container) {
        centerOnScreen((Container)component);
      }
      else {
        Rectangle componentBounds = getParentBounds(component);
        Rectangle bounds = component.getBounds();
        component.setLocation(componentBounds.x + ((componentBounds.width - bounds.width) / 2), componentBounds.y + ((componentBounds.height - bounds.height) / 2));
        repaintAll(component);
      }
    }
    catch (Exception x) {
      debug(x);
    }
  }

  //===============================================================================================
  // Utilities
  //===============================================================================================
  public static Rectangle getParentBounds(Component component) {
    // Stays null only if an exception occurs before the screen-size fallback.
    Rectangle bounds = null;

    try {

      if (component.getParent() != null) {
        bounds = component.getParent().getBounds();
      }

      // If there's no parent, then use the screen instead
      if (bounds == null) {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        bounds = new Rectangle(screenSize);
      }
    }
    catch (Exception x) {
      debug(x);
    }

    return bounds;
  }

  private static void repaintAll(Component component) {
    // Only repaint if visible
    if (component.isVisible()) {
      // Painting is done only for visible components.
      java.awt.Graphics graphics = component.getGraphics();
      component.paintAll(graphics);
      if (graphics != null)
        graphics.dispose();
      forceRepaint(component);
    }
  }

  // Retrieve the bounds for the component
  // Make sure the component is located within the screen bounds
  private static Rectangle getComponentBounds(Component component, Rectangle screenBounds) {
    // Example with a 1280x800 screen: bounds (1000, -20, 400, 300) become (880, 0, 400, 300). Only
    // the width and height of screenBounds are used, not its x and y.
    Rectangle b = component.getBounds();

    // Is the component off screen?
    if (b.x < 0) {
      b.x = 0;
    }
    if (b.y < 0) {
      b.y = 0;
    }
    // Is the component too big for the screen?
    if (b.width >= screenBounds.width) {
      b.width = screenBounds.width;
    }
    if (b.height >= screenBounds.height) {
      b.height = screenBounds.height;
    }
    // Is the component location making the component off screen?
    if (b.x + b.width > screenBounds.width) {
      b.x = screenBounds.width - b.width;
    }
    if (b.y + b.height > screenBounds.height) {
      b.y = screenBounds.height - b.height;
    }

    return b;
  }

  private static void debug(String string) {
    if (debugging) {
      System.out.println(string);
    }
  }

  private static void debug(Throwable x) {
    if (debugging) {
      x.printStackTrace();
    }
  }

}
