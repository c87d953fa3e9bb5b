package com.zalneno.tools.dataset.model;

import com.zalneno.tools.dataset.Dataset;
import com.zalneno.tools.dataset.DatasetRow;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * ListRenderer to visualize not empty description values for a Dataset
 *
 *
 */

public class DatasetListRenderer extends DefaultListCellRenderer {
   Dataset dataset = null;

   public DatasetListRenderer (Dataset dataset) {
      this.dataset = dataset;
   }

   public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

      Object obj = value;

      // Index -1 is the closed combo box display. The description is found by matching the value
      // against column 0, and the value itself is shown if no row matches. A row with a null in
      // column 0 is passed over.
      if (index == -1) {
         for (int i=0; i < dataset.getNumberDatasetRows(); i++) {
            DatasetRow dr = dataset.getDatasetRow(i);

            if (dr.getDatasetRowColumn(0).getValue() != null && dr.getDatasetRowColumn(0).getValue().equals(value)) {
               obj = dr.getDatasetRowColumn(1).getValue();
               break;
            }
         }
      }
      else {
         // The list index is used directly as a dataset row, so list order must follow dataset
         // order.
         obj = dataset.getDatasetRow(index).getDatasetRowColumn(1).getValue();
      }
      return super.getListCellRendererComponent(list, obj, index, isSelected, cellHasFocus);
   }
}
