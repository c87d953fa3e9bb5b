package com.zalneno.tools.dataset.model;

import com.zalneno.tools.swing.util.IconFactory;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Renderer to print the cels of the associated Combo Box in tables (e.g. JTable)
 *
 * @see DatasetComboBoxModel
 */

public class DatasetComboBoxCellRenderer extends DefaultListCellRenderer{

   IconFactory iconFactory;

   public DatasetComboBoxCellRenderer () {
       iconFactory = null;
   }

   public DatasetComboBoxCellRenderer (IconFactory iconFactory) {
      this.iconFactory = iconFactory;
   }

   /**
     * Paints cell using its associated Table Model.
     *
     * @param list the <code>JList</code> we're painting
     * @param value the value returned by <code>list.getModel().getElementAt(index)</code>
     * @param index the cell's index
     * @param isSelected true if the cell is selected
     * @param cellHasFocus true if the cell has the focus
     *
     * @return A component whose paint() method will render the
     *          specified value.
     */

   public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      String s = null;

      // The model must be a DatasetComboBoxModel and the values Strings. The model's current row
      // is passed as the row, and the text is the description found for the key, or null if no row
      // matches.
      DatasetComboBoxModel model = (DatasetComboBoxModel)list.getModel();
      s = model.getDisplayValue(model.actRow, (String)value);
      setComponentOrientation(list.getComponentOrientation());
      setText(s);
      // With no icon factory, no icon is set here.
      if (iconFactory != null) setIcon (iconFactory.getIcon((String)value));
      setEnabled(list.isEnabled());
      setFont(list.getFont());
      setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
      setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
      return this;
   }

   /**
    * Returns the text of the most recently rendered cell.
    */
   public String toString() {
       return (getText());
   }
}
