/*
 * Holds per-row display settings for a table model in a three-slot array indexed by the PROP_
 * constants, plus one cell-properties object per column. Each cell's object is created on first
 * request.
 */
package com.zalneno.tools.dataset.model;

/**
 * Helper class to assign attributes to rows of a Dataset Table Model.
 *
 */

public class DatasetTableRowProperties {
   public static final int PROP_COLOR_BACKGROUND = 0;
   public static final int PROP_COLOR_TEXT = 1;
   public static final int PROP_EDITABLE = 2;

   Object prop[] = new Object [3];
   DatasetTableCellProperties cellProps[] = null;

   public DatasetTableRowProperties(int numCols) {
      cellProps = new DatasetTableCellProperties[numCols];
   }

   public void setProperty (int prop, Object propValue) {
      this.prop[prop] = propValue;
   }

   public Object getProperty (int prop) {
      return this.prop[prop];
   }

   public int getNumberCells() {
      return this.cellProps.length;
   }

   /**
    * A column outside 0 to numCols-1 throws ArrayIndexOutOfBoundsException.
    */
   public DatasetTableCellProperties getCellProperties(int col) {
      if (cellProps[col] == null)
         cellProps[col] = new DatasetTableCellProperties();
      return cellProps[col];
   }
}
