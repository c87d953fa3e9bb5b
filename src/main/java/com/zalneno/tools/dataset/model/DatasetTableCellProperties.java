package com.zalneno.tools.dataset.model;

/**
 * Helper class to assign attributes to cells of a Dataset Table Model.
 *
 */

public class DatasetTableCellProperties {
   public static final int PROP_COLOR_BACKGROUND = 0;
   public static final int PROP_COLOR_TEXT = 1;
   public static final int PROP_EDITABLE = 2;

   /**
    * There is one slot per PROP_ constant. An index outside 0 to 2 throws
    * ArrayIndexOutOfBoundsException.
    */
   Object prop[] = new Object [3];

   public DatasetTableCellProperties() {
   }

   public void setProperty (int prop, Object propValue) {
      this.prop[prop] = propValue;
   }

   public Object getProperty (int prop) {
      return this.prop[prop];
   }
}
