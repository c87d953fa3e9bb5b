/*
 * Keeps a row's cells in the Vector handed to the constructor, which is stored as is, so later
 * changes to that Vector change the row. Cells are found by index or by column name, and the row
 * counts as dirty when any of its cells does.
 */
package com.zalneno.tools.dataset;

import java.util.Vector;

/**
 * One row of a dataset: a DatasetRowColumn per dataset column, in column order.
 */
public class DatasetRow {
	Vector datasetRowColumns = null;

	public DatasetRow(Vector datasetRowColumns) {
		this.datasetRowColumns = datasetRowColumns;
	}

	public int getNumberColumns() {
		return datasetRowColumns.size();
	}

	public DatasetRowColumn getDatasetRowColumn(int i) {
		return (DatasetRowColumn) datasetRowColumns.elementAt(i);
	}

	/**
	 * Returns null when the row has no column of that name.
	 */
	public DatasetRowColumn getDatasetRowColumn(String name) {
		for (int i = 0; i < datasetRowColumns.size(); i++) {
			DatasetRowColumn c = (DatasetRowColumn) datasetRowColumns.elementAt(i);
			// Case-sensitive match on the column name; with two columns of one name the first one
			// wins.
			if (c.getDatasetColumn().getName().equals(name))
				return c;
		}
		return null;
	}

	public boolean isDirty() {
		for (int i = 0; i < datasetRowColumns.size(); i++) {
			// Stops at the first dirty cell; a row with no cells is never dirty.
			if (getDatasetRowColumn(i).isDirty())
				return true;
		}
		return false;
	}

	public void clearDirty() {
		for (int i = 0; i < datasetRowColumns.size(); i++)
			getDatasetRowColumn(i).setDirty(false);
	}

	/**
	 * Equal values column by column. Only an overload: equals(Object) stays identity, so indexOf
	 * finds the very row.
	 */
	public boolean equals(DatasetRow row) {
		if (row == null || row.getNumberColumns() != getNumberColumns())
			return false;
		for (int i = 0; i < datasetRowColumns.size(); i++) {
			if (!getDatasetRowColumn(i).equals(row.getDatasetRowColumn(i)))
				return false;
		}
		return true;
	}

	public String toString() {
		return new StringBuffer("[ DatasetRow ").append(datasetRowColumns).append(" ]").toString();
	}
}
