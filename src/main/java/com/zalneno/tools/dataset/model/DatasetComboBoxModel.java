/*
 * Supplies combo box items from a Dataset whose column 0 holds the item keys and column 1 their
 * display text. In one mode there is a single list, either created by name from the main dataset's
 * properties or passed in and refreshed when it reports DATASET_CHANGED. In the other mode each
 * row of the main dataset gets its own list, loaded for the value in that row's dependent column
 * and cached by that value. setActRow picks the row whose list is served.
 */
package com.zalneno.tools.dataset.model;

import com.zalneno.tools.dataset.AbstractDataset;
import com.zalneno.tools.dataset.Dataset;
import com.zalneno.tools.dataset.DatasetFactory;
import com.zalneno.tools.dataset.DatasetRow;
import com.zalneno.tools.dataset.DatasetRowColumn;
import com.zalneno.tools.dataset.event.DatasetEvent;
import com.zalneno.tools.dataset.event.DatasetListener;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

/**
 * Class to provide fuctionality of a Combo Box based on a Dataset.
 * Normally a use of this class should not be necessary because the methods of Datasets offer a comfortable solution as well.
 *
 * @see com.zalneno.tools.dataset.model.DatasetTableModel
 */

public class DatasetComboBoxModel extends AbstractListModel implements ComboBoxModel {

   String baseDatasetName = null;
   Dataset mainDataset = null;
   String dependendColumn = null;
   /**
    * Cache of loaded datasets keyed by the dependent column's value; it is created only when a
    * dependent column is given.
    */
   Hashtable valueDatasets = null;
   Dataset dataset = null;
   Object selected = null;
   /**
    * Row of the main dataset whose list is shown. It stays -1 until setActRow is called in the
    * named-dataset mode, and getSize reports 0 for -1.
    */
   int actRow = -1;

   public DatasetComboBoxModel(Dataset mainDataset, String baseDatasetName, String dependendColumn) {
      super();

      this.mainDataset = mainDataset;
      this.baseDatasetName = baseDatasetName;
      this.dependendColumn = dependendColumn;
      if (dependendColumn == null) {
         dataset = DatasetFactory.Singleton().createDataset(baseDatasetName, mainDataset.getDatasetProps());
         dataset.loadDataset();
      } else {
         valueDatasets = new Hashtable();
      }
   }

   public DatasetComboBoxModel(AbstractDataset srcDataset) {
      super();

      dataset = srcDataset;
      // The first row's key becomes the initial selection, or null when the dataset has no rows.
      selected = srcDataset.getNumberDatasetRows() <= 0 ? null : srcDataset.getDatasetRow(0).getDatasetRowColumn(0).getValue();
      actRow = 0;
      srcDataset.addDatasetListener(new DatasetListener(){
         public void performDatasetAction(DatasetEvent event) {
            switch (event.getType()) {
               // Only DATASET_CHANGED refreshes the list; other types are ignored.
               case DatasetEvent.DATASET_CHANGED:
                  fireEvent();
                  break;
            }
         }
      });
   }

   private void fireEvent() {
      fireContentsChanged(this, -1, -1);
   }

   private Dataset loadDatasetForValue(int row, String newValue) {

      if (row != -1) {
         // The value is stored under the dependent column's name in the main dataset's properties
         // before these are passed to the factory, so the new dataset is built with it. The
         // dataset field is replaced as well, so it holds the list loaded last, which
         // getDisplayValue uses when given row -1.
         mainDataset.getDatasetProps().put(dependendColumn, newValue);
         dataset = DatasetFactory.Singleton().createDataset(baseDatasetName, mainDataset.getDatasetProps());
         dataset.loadDataset();
      }
      return dataset;
   }

   private Dataset getDatasetForValue(int row) {
      DatasetRowColumn drcol = mainDataset.getDatasetRow(row).getDatasetRowColumn(dependendColumn);
      // The cache key is the column value; a null value is taken as the empty string, which a
      // Hashtable and the dataset properties can hold.
      String newValue = drcol.getValue() == null ? "" : (String)drcol.getValue();
      // Rows holding the same value share one dataset: for two rows with "DE", the second lookup
      // finds the cached entry and loads nothing.
      Dataset d = (Dataset)valueDatasets.get(newValue);

      if (d == null) {
         d = loadDatasetForValue(row, newValue);
         valueDatasets.put (newValue, d);
      }
      return d;
   }

   public void setActRow (int row) {
      actRow = row;
      if ((dependendColumn != null) && (row != -1)) {
         getDatasetForValue(row);

         // Clearing the selection after a row change lets DatasetComboBoxCellEditor put the cell's
         // own value in, since it selects only when nothing is selected.
         selected = null;
         fireEvent();
      }
   }

   public Object getSelectedItem() {
      return selected;
   }

   public void setSelectedItem(Object anItem) {
      // Stores the item only when it differs from the current one, and then tells the list
      // listeners, so the combo box shows it and fires its item events.
      if ((selected != null && !selected.equals( anItem )) ||
            (selected == null && anItem != null)) {
         selected = anItem;
         fireEvent();
      }
   }

   public String getDisplayValue (int row, String value) {
      Dataset cbDataset = dataset;
      if ((dependendColumn != null) && (row != -1)) {
         cbDataset = getDatasetForValue(row);
      }
      String displayValue = null;

      // Linear scan of column 0, skipping null keys. For rows ("A","Alpha") and ("B","Beta") and
      // value "B" the result is "Beta"; an unknown key gives null.
      for (int i = 0; i < cbDataset.getNumberDatasetRows(); i++) {
         DatasetRow drow = cbDataset.getDatasetRow(i);

         if (drow.getDatasetRowColumn(0).getValue() != null) {
            if (drow.getDatasetRowColumn(0).getValue().equals(value)) {
               displayValue = (String)drow.getDatasetRowColumn(1).getValue();
               break;
            }
         }
      }
      return (displayValue);
   }

   public Object getElementAt(int index) {
      Dataset cbDataset = dataset;
      if ((dependendColumn != null) && (actRow != -1)) {
         cbDataset = getDatasetForValue(actRow);
      }
      return cbDataset.getDatasetRow(index).getDatasetRowColumn(0).getValue();
   }

   public int getSize() {
      // No row chosen yet means an empty list, which also keeps getDatasetForValue from being
      // asked for row -1.
      if (actRow == -1) return 0;

      Dataset cbDataset = dataset;
      if (dependendColumn != null) {
         cbDataset = getDatasetForValue(actRow);
      }
      return cbDataset.getNumberDatasetRows();
   }

   /**
    * Closes the single dataset and each cached one, then empties the cache.
    */
   public void finalize () {
      if (dataset != null)
         dataset.close();
      if (valueDatasets != null) {
         Enumeration valDss = valueDatasets.elements();

         while (valDss.hasMoreElements()) {
            Dataset aDataset = (Dataset)valDss.nextElement();

            aDataset.close();
         }
         valueDatasets.clear();
      }
   }
}
