package com.zalneno.tools.dataset.model;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Renderer to draw the column header of tables (e.g. JTable) using Dataset Table Column Filter
 *
 * @see com.zalneno.tools.dataset.model.DatasetTableColumnFilter
 */
public class DatasetTableHeaderRenderer implements TableCellRenderer {

  /**
     * Paints cell using its associated Table Model.
     *
     * @param table JTable that is asking the renderer to draw; can be null
     * @param value Value of the cell to be rendered, expected to be a
     *           DatasetTableColumnFilter
     * @param isSelected true if the cell is to be rendered with the
     *           selection highlighted; otherwise false
     * @param hasFocus true if the cell has the focus
     * @param row Row index of the cell being drawn. When drawing the header,
     *           the value of row is -1
     * @param column Column index of the cell being drawn
     *
     * @return Component whose paint() method will render the
     *          specified value.
     */

  public Component getTableCellRendererComponent(JTable table, Object value,
         boolean isSelected, boolean hasFocus, int row, int column) {
      // Each column's header value must be a DatasetTableColumnFilter, and the panel itself is
      // returned as the painted component.
      DatasetTableColumnFilter filter = (DatasetTableColumnFilter)value;

      // Passes the header on every paint; only the first call wires the click forwarding that
      // makes the buttons respond.
      filter.setTableHeader(table.getTableHeader());
      return filter;
  }
}
