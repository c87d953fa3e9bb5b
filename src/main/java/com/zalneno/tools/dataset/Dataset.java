/*
 * Specifies positional access to a dataset's rows: load all, one or a range, count, fetch, locate
 * and subtract. It also covers creating, adding, deleting and updating rows and closing the
 * dataset. AbstractDataset implements only the property and close parts and leaves the row methods
 * to its subclasses.
 */
package com.zalneno.tools.dataset;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Rows of a dataset, loaded into memory, with the operations that write them back.
 */
public interface Dataset {
	public void loadDataset();

	public void loadRow(int pos);

	public void loadRows(int pos1, int pos2);

	public int getNumberDatasetRows();

	public Vector getDatasetRows();

	public DatasetRow getDatasetRow(int pos);

	public DatasetRow getLastDatasetRow();

	public int getDatasetRowIndex(DatasetRow row);

	public boolean hasDatasetRow(DatasetRow row);

	public int findDatasetRowIndex(DatasetRow row);

	/**
	 * A null vector restores the rows subtracted before.
	 */
	public void subtractRows(Vector rows);

	public DatasetRow createRow();

	public void addRow(DatasetRow row) throws Exception;

	public void addRowDatabaseOnly(DatasetRow row) throws Exception;

	public void deleteRow(int pos) throws Exception;

	public void updateRow(int pos) throws Exception;

	/**
	 * AbstractDataset returns the very table it was constructed with, not a copy.
	 */
	public Hashtable getDatasetProps();

	public void close();
}
