package com.valbeza.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;

/**
 * Utility class to simplify GridBagLayouts. Encapsulates the
 * details of adjusting the GridBagConstraints per component,
 * while allowing for using all of the capabilities of GridBag*.
 */
public class GridBagControl extends GridBagConstraints {

   /**
    * The default GridBagConstraints to use.
    */
   static GridBagConstraints defaultConstraints;

   //
   // Instance variables...
   //

   Container container;
   GridBagLayout g;
   GridBagConstraints gc;

   //   To indicate that we are at the start of a row.
   boolean atStartOfRow = true;

   /**
    * Construct a GridBagControl with a GridBagLayout on the
    * container with the default constraints.
    */
   public GridBagControl( Container container ) {
      this( container, new GridBagLayout(), getDefaultConstraints() );
   }

   /**
    * Construct a GridBagControl with the GridBagLayout on the
    * container with the default constraints.
    */
   public GridBagControl( Container container, GridBagLayout layout ) {
      this( container, layout, getDefaultConstraints() );
   }

   /**
    * Construct a GridBagControl with a GridBagLayout on the
    * container with the specified constraints.
    */
   public GridBagControl( Container container, GridBagConstraints constraints ) {
      this( container, new GridBagLayout(), constraints );
   }

   /**
    * Construct a GridBagControl with the GridBagLayout on the
    * container with the specified constraints.
    */
   public GridBagControl(
      Container container, GridBagLayout layout, GridBagConstraints constraints )
   {
      this.container = container;
      this.g = layout;
      // A copy, so later changes to the caller's constraints do not affect this control.
      this.gc = (GridBagConstraints)constraints.clone();

      container.setLayout( layout );
   }

   ///
   // Comfort Cushion:
   // Methods that need to encapsulate the overall flavor
   // of GridBagLayout for a given application.
   //

   /**
    * Set the default constraints to use.
    * Note this does not clone the GridBagConstraints.
    */
   public static void setDefaultConstraints( GridBagConstraints constraints ) {
      // Stored without copying, so later changes to this object affect every default handed out
      // afterward. The null check in getDefaultConstraints does not run again for it.
      GridBagControl.defaultConstraints = constraints;
   }

   /**
    * Get the default constraints to use. This is useful
    * in modifing a copy for various kind of components:
    * labels, text fields, button, sliders, etc.
    */
   public static GridBagConstraints getDefaultConstraints() {
      // Created lazily on first use with 6-pixel internal padding.
      if ( defaultConstraints == null ) {
         defaultConstraints = new GridBagConstraints();
         // Overall this is the nicest looking.
         defaultConstraints.ipadx = 6;
         defaultConstraints.ipady = 6;
      }

      // Returns a copy so callers can change it without affecting the shared default.
      return (GridBagConstraints)defaultConstraints.clone();
   }

   /**
    * Get the constraints for labels.
    */
   public static GridBagConstraints getLabelConstraints() {
      GridBagConstraints constraints = getDefaultConstraints();
      constraints.anchor = GridBagConstraints.NORTHEAST;
      return constraints;
   }

   /**
    * Get the constraints for labels for a text field.
    */
   public static GridBagConstraints getLabelForTextConstraints() {
      GridBagConstraints constraints = getDefaultConstraints();
      constraints.anchor = GridBagConstraints.EAST;
      return constraints;
   }

   /**
    * Get the constraints for text.
    */
   public static GridBagConstraints getTextConstraints() {
      return getTextConstraints( 15 );
   }

   /**
    * Get the constraints for text.
    */
   public static GridBagConstraints getTextConstraints( int columns ) {
      GridBagConstraints constraints = getDefaultConstraints();
      // gridwidth is a number of grid cells the component spans, and it defaults to 15.
      constraints.gridwidth = columns;
      return fillHorizontalConstraints( constraints );
   }

   /**
    * Get the constraints for buttons.
    */
   public static GridBagConstraints getButtonConstraints() {
      GridBagConstraints constraints = getDefaultConstraints();
      constraints.fill = GridBagConstraints.HORIZONTAL;
      return constraints;
   }

   /**
    * Get constraints for a ComboBox.
    */
   public static GridBagConstraints getComboBoxConstraints() {
      GridBagConstraints constraints = getDefaultConstraints();
      constraints.fill = GridBagConstraints.HORIZONTAL;
      return constraints;
   }

   /**
    * Get the constraints for lists.
    */
   public static GridBagConstraints getListConstraints() {
      return getListConstraints( 5 );
   }

   /**
    * Get the constraints for lists.
    */
   public static GridBagConstraints getListConstraints( int rows ) {
      GridBagConstraints constraints = getDefaultConstraints();
      constraints.gridheight = rows;
      constraints.fill = GridBagConstraints.BOTH;
      constraints.weightx = 1.0;
      constraints.weighty = 1.0;
      return constraints;
   }

   /**
    * For compatability with JTextAreas.
    */
   public static GridBagConstraints getTextAreaConstraints() {
      return getListConstraints();
   }

   /**
    * For compatability with JTextAreas.
    */
   public static GridBagConstraints getTextAreaConstraints( int rows ) {
      return getListConstraints( rows );
   }

   /**
    * For compatability with JCheckBoxes.
    */
   public static GridBagConstraints getCheckBoxConstraints() {
      return getWestConstraints();
   }

   /**
    * Left align.
    */
   public static GridBagConstraints getWestConstraints() {
      GridBagConstraints constraints = getDefaultConstraints();
      constraints.anchor = GridBagConstraints.WEST;
      return constraints;
   }

   /**
    * Stretch to fill the space horizontally.
    */
   public static GridBagConstraints fillHorizontalConstraints() {
      return fillHorizontalConstraints( getDefaultConstraints() );
   }

   /**
    * Stretch to fill the space horizontally.
    */
   public static GridBagConstraints fillHorizontalConstraints( GridBagConstraints constraints ) {
      // Changes and returns the same object that was passed in, with no copy.
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.weightx = 1.0;
      return constraints;
   }

   /**
    * Stretch to fill the space vertically.
    */
   public static GridBagConstraints fillVerticalConstraints( GridBagConstraints constraints ) {
      constraints.fill = GridBagConstraints.VERTICAL;
      constraints.weighty = 1.0;
      return constraints;
   }

   /**
    * Stretch to fill the space both horizontally and vertically.
    */
   public static GridBagConstraints fillConstraints( GridBagConstraints constraints ) {
      constraints.fill = GridBagConstraints.BOTH;
      constraints.weightx = 1.0;
      constraints.weighty = 1.0;
      return constraints;
   }

   /**
    * Change the multiple number of rows.
    */
   public static GridBagConstraints setRowConstraints( GridBagConstraints constraints, int totalRows ) {
      constraints.gridheight = totalRows;
      return constraints;
   }

   /**
    * Change the multiple number of columns.
    */
   public static GridBagConstraints setColumnConstraints( GridBagConstraints constraints, int totalColumns ) {
      constraints.gridwidth = totalColumns;
      return constraints;
   }

   static Component spacer() {
      return new JLabel( " " );
   }

   ///
   // Here we have methods to adjust the overall flavor of GridBagLayout.
   //

   /**
    * Set the GridBagLayout.
    */
   public void setLayout( GridBagLayout layout ) {
      this.g = layout;
      container.setLayout( this.g );
   }

   /**
    * Get the current GridBagLayout.
    */
   public GridBagLayout getLayout() {
      return this.g;
   }

   /**
    * Add the component at the current position
    * using the current constraints.
    */
   public void add( Component c ) {
      add( gc, c );
   }

   ///
   // These are the main methods to adjust the current position.
   //

   /**
    * Add the component at the current position in the GridBag
    * using the specified constraints.
    */
   public void add( GridBagConstraints constraints, Component c ) {
      // GridBagLayout copies the constraints here, so changing the object afterward does not move
      // components already added.
      g.setConstraints( c, constraints );
      container.add( c );
      atStartOfRow = false;
   }

   /**
    * Add a centered component to the current row.
    */
   public void addCentered( Component c ) {
      // Works on a copy so centering does not change the current constraints.
      addCentered( getConstraints(), c );
   }

   /**
    * Add a centered component to the current row.
    */
   public void addCentered( GridBagConstraints constraints, Component c ) {
      // Sets anchor on the caller's object itself, before endRow makes its copy.
      constraints.anchor = GridBagConstraints.CENTER;
      endRow( constraints, c );
   }

   /**
    * Add a blank cell at the current position.
    */
   public void addBlankCell() {
      add( gc, spacer() );
   }

   /**
    * Add a blank row at the current row.
    */
   public void addBlankRow() {
      endRow( new JLabel( " " ));
   }

   public void addHorizontalSpace() {
      GridBagConstraints constraints = getDefaultConstraints();
      constraints.weightx = 1;
      add( constraints, spacer() );
   }

   public void addVerticalSpace() {
      // Finishes any partly filled row first so the spacer gets a row of its own. Then the weight
      // of 1 takes up the extra vertical space.
      if ( !atStartOfRow )
         endRow();
      GridBagConstraints constraints = getDefaultConstraints();
      constraints.weighty = 1;
      endRow( constraints, spacer() );
   }

   /**
    * End the current row with the specified component.
    * Uses a copy of the specified constraints.
    */
   public void endRow( GridBagConstraints constraints, Component c ) {
      constraints = (GridBagConstraints)constraints.clone();
      // REMAINDER makes this the last cell in the row, so the next add starts a new row.
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      add( constraints, c );

      // Indicate we are starting a new row.
      atStartOfRow = true;
   }

   /**
    * End the current row with the specified component.
    * Uses the current constraints.
    */
   public void endRow( Component c ) {
      endRow( gc, c );
   }

   /**
    * End the current row.
    */
   public void endRow() {
      endRow( getDefaultConstraints(), new JLabel());
   }

   /**
    * End the current column.
    */
   public void endColumn( GridBagConstraints constraints, Component c ) {
      // Unlike endRow, the gridwidth is not changed, so the next component goes into the same row.
      add( (GridBagConstraints)constraints.clone(), c );
   }

   /**
    * End the current column.
    * Uses the current constraints.
    */
   public void endColumn( Component c ) {
      endColumn( gc, c );
   }

   /**
    * End the current column.
    * Uses the default constraints.
    */
   public void endColumn() {
      endColumn( getDefaultConstraints(), new JLabel());
      // Only this overload marks the start of a row; the other endColumn overloads leave the flag
      // as it is.
      atStartOfRow = true;
   }

   //
   // Here are the instance methods...
   //

   public void setConstraints( GridBagConstraints constraints ) {
      // Stored without copying, so later changes by the caller affect components added after this
      // call.
      this.gc = constraints;
   }

   public GridBagConstraints getConstraints() {
      return (GridBagConstraints) gc.clone();
   }

}
