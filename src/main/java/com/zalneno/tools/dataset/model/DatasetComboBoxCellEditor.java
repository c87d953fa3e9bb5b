package com.zalneno.tools.dataset.model;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;

/**
 * Cell Editor to provide a GUI to edit values in JTables with Combo Box.
 *
 *
 */

public class DatasetComboBoxCellEditor extends DefaultCellEditor {

   /**
     * Constructor.
     *
     * @param cb JComboBox to use in editing this cell
     */

    public DatasetComboBoxCellEditor(JComboBox cb) {
       super(cb);
    }

    /**
     * Sets an initial value for the editor.
     *
     * @param table JTable that is asking the editor to edit; can be null
     * @param value Value to select
     * @param isSelected true if the cell is to be rendered with highlighting
     * @param row Cell row index
     * @param column Cell column index
     *
     * @return Component to edit the cell
     */
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
       // The combo box model must be a DatasetComboBoxModel. Setting the row first makes a
       // dependent model switch to that row's list and clear its selection.
       JComboBox cb = (JComboBox) getComponent();
       ((DatasetComboBoxModel)cb.getModel()).setActRow(row);
       // The cell value is used only when nothing is selected, so an existing selection is kept.
       if (cb.getSelectedItem() == null)
           cb.setSelectedItem(value);
       return cb;
    }
}
