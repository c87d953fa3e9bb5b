/*
 * Shows a DatasetTableModel in a JTable on a BorderLayout panel, with cell tooltips taken from the
 * model and an optional toolbar above. Each constructor stores its settings and then calls
 * createLayout, which builds and configures the table once.
 */
package com.zalneno.tools.dataset.panel;

import com.zalneno.tools.dataset.model.DatasetTableModel;
import com.zalneno.tools.swing.util.ToolTipper;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

public class DatasetViewPanel extends JPanel {
	DatasetTableModel tableModel = null;
	/**
	 * The flags and the resize mode are read only in createLayout; the int-mode constructor leaves
	 * the flags at these defaults, so it gives single selection inside a scroll pane.
	 */
	boolean multiSelection = false;
	boolean scrolling = true;
	int resizeMode = JTable.AUTO_RESIZE_LAST_COLUMN;
	JTable table = null;

	public DatasetViewPanel(DatasetTableModel model, boolean multiSelection, boolean scrolling) {
		this.tableModel = model;
		this.multiSelection = multiSelection;
		this.scrolling = scrolling;
		this.createLayout();
	}

	public DatasetViewPanel(DatasetTableModel model, boolean multiSelection) {
		this(model, multiSelection, true);
	}

	public DatasetViewPanel(DatasetTableModel model, int mode) {
		this.tableModel = model;
		this.resizeMode = mode;
		this.createLayout();
	}

	private void createLayout() {
		this.setLayout(new java.awt.BorderLayout());
		table = new JTable(tableModel);
		table.setAutoResizeMode(resizeMode);
		table.sizeColumnsToFit(0);

		// The model receives the table's default column model and returns the one to install on
		// the next step.
		TableColumnModel tcm = tableModel.modifyColumnModel(table.getColumnModel());
		//在子类中时，重设columnModel
		table.setColumnModel(tcm);

		if (multiSelection) {
			table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		}
		else {
			table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		}
		if (scrolling) {
			// Added with no constraint, so it fills the center; a bare table outside a scroll pane
			// shows no header.
			this.add(new JScrollPane(table));
		}
		else {
			this.add(table);
		}
		createMouseMotionListener(table);
		JTableHeader header = table.getTableHeader();
		header.setReorderingAllowed(false);
	}

	private void createMouseMotionListener(JTable table) {
		table.addMouseMotionListener(new MouseMotionAdapter() {
			// Each move maps the column to its model index and asks the model for text; non-empty
			// text is formatted by ToolTipper, while null or empty text is set unchanged.
			public void mouseMoved(MouseEvent e) {
				JTable table = (JTable) e.getSource();
				Point p = new Point(e.getX(), e.getY());
				int row = table.rowAtPoint(p);
				if (row == -1)
					return;
				int col = table.columnAtPoint(p);
				col = table.convertColumnIndexToModel(col);
				if (col == -1)
					return;
				DatasetTableModel model = (DatasetTableModel) table.getModel();
				String value = model.getToolTip(row, col);
				if (value != null && !value.equals("")) {
					value = ToolTipper.formatContentToolTip(value);
				}
				table.setToolTipText(value);
			}
		});
	}

	/**
	 * Placed north, above the table.
	 */
	public void setToolBar(JToolBar toolBar) {
		add(toolBar, BorderLayout.NORTH);
	}

	public JTable getTable() {
		return table;
	}

	public DatasetTableModel getModel() {
		return tableModel;
	}

}
