package com.zalneno.tools.dataset.model;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderer to print the cels of the associated Data Model in tables (e.g. JTable)
 *
 * @see DatasetComboBoxModel
 */

public class DatasetTableCellRenderer extends DefaultTableCellRenderer{

   DatasetTableModel tableModel = null;
   DatasetComboBoxModel comboModel = null;
   /**
    * Colours are taken at construction and restored for rows that have no colour of their own.
    */
   Color defaultFgColor = getForeground();
   Color defaultBgColor = getBackground();
   JCheckBox checkBox = null;
   JLabel label = null;


   public DatasetTableCellRenderer () {
      checkBox = new JCheckBox();
      checkBox.setHorizontalAlignment(SwingConstants.CENTER);
      label = new JLabel();
      label.setHorizontalAlignment(SwingConstants.CENTER);
   }

   /**
    * This constructor creates no check box or label. It relies on cbModel being non-null so the
    * combo path is always taken.
    */
   public DatasetTableCellRenderer (DatasetComboBoxModel cbModel) {
      comboModel = cbModel;
   }

   /**
     * Paints cell using its associated Table Model.
     *
     * @param table JTable that is asking the renderer to draw; can be null
     * @param value Value of the cell to be rendered. It is up to the specific
     *        renderer to interpret and draw the value. For example, if value
     *        is the string "true", it could be rendered as a string or it could
     *        be rendered as a check box that is checked. null is a
     *        permissable value
     * @param isSelected true if the cell is to be rendered with the
     *        selection highlighted; otherwise false
     * @param hasFocus true if the cell has the focus
     * @param row Row index of the cell being drawn. When drawing the header,
     *        the value of row is -1
     * @param column Column index of the cell being drawn
     *
     * @return A component whose paint() method will render the
     *          specified value.
     */

   public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      // Converts the view index to the model index because columns may be reordered. Everything
      // below, including the super calls, gets the model index.
      column = table.convertColumnIndexToModel(column);
      // The table model must be a DatasetTableModel; its row colours are read below as well.
      tableModel = (DatasetTableModel)table.getModel();
      Component comp = null;

      // A combo model takes precedence: the cell shows the description for the stored key, or
      // empty text for null.
      if (comboModel != null) {
         String displayValue = null;

         if (value != null) displayValue = comboModel.getDisplayValue(row, (String)value);
         comp = super.getTableCellRendererComponent(table, displayValue, isSelected, hasFocus, row, column);
      }
      else if (tableModel != null) {
         Class colClass = tableModel.getColumnClass(column);
         if (colClass == Boolean.class) {

            comp = checkBox;
            // Anything other than Boolean.TRUE, including null, shows as unchecked.
            checkBox.setSelected (Boolean.TRUE.equals(value));
         }
         else {
            if (colClass == ImageIcon.class) {
               // Image columns show only the icon, centred, with no text.
               comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
               ((JLabel)comp).setIcon ((Icon)value);
               ((JLabel)comp).setText(null);
               ((JLabel)comp).setHorizontalAlignment(SwingConstants.CENTER);
            }
            else {
               // Other columns can carry a per-cell icon from the model, and Integer columns are
               // right-aligned.
               comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
               ((JLabel)comp).setIcon(tableModel.getIcon(row, column));
               if (colClass == Integer.class) {
                  ((JLabel)comp).setHorizontalAlignment(SwingConstants.RIGHT);
               }
            }
         }
      }
      // Selection colours override the row colours.
      if (isSelected) {
         comp.setForeground(table.getSelectionForeground());
         comp.setBackground(table.getSelectionBackground());
      }
      else {
         // Rows outside the model keep the colours the component already has.
         if (row < tableModel.getRowCount()) {
            Color bgColor = tableModel.getBackgroundColor(row);

            if (bgColor != null)
               comp.setBackground(bgColor);
            else
               comp.setBackground(defaultBgColor);

            Color textColor = tableModel.getTextColor(row);
            if (textColor != null)
               comp.setForeground(textColor);
            else
               comp.setForeground(defaultFgColor);
         }
      }
      return comp;
   }
}
