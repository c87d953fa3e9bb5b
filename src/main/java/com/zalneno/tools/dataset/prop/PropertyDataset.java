/*
 * Holds rows whose cell values come from a PropertyDatasetInfo, kept in memory in a Vector and
 * ordered by the info's select-order columns. loadDataset rebuilds the rows from the info and
 * sorts them. subtractRows hides rows behind a backup copy that a null argument restores, and
 * addRow and deleteRow keep that backup in step. Each change is reported to listeners through
 * fireDatasetEvent.
 */
package com.zalneno.tools.dataset.prop;

import com.zalneno.tools.dataset.AbstractDataset;
import com.zalneno.tools.dataset.DatasetRow;
import com.zalneno.tools.dataset.DatasetRowColumn;
import com.zalneno.tools.dataset.event.DatasetEvent;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

public class PropertyDataset extends AbstractDataset {

	Vector datasetRows = new Vector();
	/**
	 * Non-null only while a subtraction is in effect; holds the full row set it was taken from.
	 */
	Vector backupDatasetRows = null;
	/**
	 * Set by each getDatasetRow call.
	 */
	DatasetRow lastDatasetRow = null;

	/**
	 * Orders rows by their concatenated select-order key. Rows with equal keys compare as equal,
	 * and the stable sort keeps them in the order they were read.
	 */
	class RowSorter implements Comparable {
		String value = null;
		DatasetRow datasetRow = null;

		String getValue() {
			return value;
		}

		DatasetRow getDatasetRow() {
			return datasetRow;
		}

		public int compareTo(Object obj) {
			return value.compareTo(((RowSorter) obj).getValue());
		}

		RowSorter(String value, DatasetRow datasetRow) {
			this.value = value;
			this.datasetRow = datasetRow;
		}
	}

	public PropertyDataset(PropertyDatasetInfo datasetInfo, Hashtable context) {
		super(datasetInfo, context);
	}

	private void sort() {
		PropertyDatasetInfo datasetInfo = (PropertyDatasetInfo) getDatasetInfo();
		String[] selectOrder = datasetInfo.getSelectOrder();
		// Without order columns the rows keep their load or insert order.
		if (selectOrder == null || selectOrder.length <= 0)
			return;

		Vector sorters = new Vector();
		for (int i = 0; i < datasetRows.size(); i++) {
			DatasetRow datasetRow = (DatasetRow) datasetRows.elementAt(i);
			StringBuffer sb = new StringBuffer();
			for (int j = 0; j < selectOrder.length; j++) {
				// Values are joined without a separator: for order columns name and age, a row
				// holding Bob and 30 gets the key Bob30, and keys compare as strings.
				sb.append(datasetRow.getDatasetRowColumn(selectOrder[j]).getValue().toString());
			}
			sorters.addElement(new RowSorter(sb.toString(), datasetRow));
		}
		Collections.sort(sorters);

		datasetRows.clear();
		RowSorter[] rs = new RowSorter[sorters.size()];
		rs = (RowSorter[]) sorters.toArray(rs);
		for (int i = 0; i < rs.length; i++) {
			datasetRows.addElement(rs[i].getDatasetRow());
		}
		return;
	}

	/***
	 *  subtract the rows is in the vector.
	 *  A null vector restores the rows saved before the first subtraction. A load drops that
	 *  backup; an added or deleted row goes into or out of it too.
	 */
	public void subtractRows(Vector vec) {
		if (vec != null) {
			// The backup is taken only on the first subtraction, so each later call subtracts from
			// the full set, not from the last result: with rows A, B, C, subtracting B leaves A,
			// C, and then subtracting C leaves A, B.
			if (backupDatasetRows == null)
				backupDatasetRows = (Vector) datasetRows.clone();
			datasetRows.clear();
			//	take out the row in the vector.
			for (int i = 0; i < backupDatasetRows.size(); i++) {
				DatasetRow backupRow = (DatasetRow) backupDatasetRows.elementAt(i);
				boolean isTheSame = false;
				for (int k = 0; k < vec.size(); k++) {
					DatasetRow orig = (DatasetRow) vec.elementAt(k);
					// Rows match by equals, so every backup row equal to one in the vector is left
					// out.
					if (backupRow.equals(orig)) {
						isTheSame = true;
						break;
					}
				}
				if (!isTheSame) {
					datasetRows.addElement(backupRow);
				}
			}
		}
		else if (backupDatasetRows != null) {
			// The backup Vector itself becomes the live list; the next subtraction takes a fresh
			// copy.
			datasetRows = backupDatasetRows;
			backupDatasetRows = null;
		}

		// Fired even when nothing changed, as with a null vector and no backup.
		fireDatasetEvent(new DatasetEvent(this, DatasetEvent.DATASET_CHANGED, -1, -1, -1));
	}

	public void loadDataset() {
		PropertyDatasetInfo datasetInfo = (PropertyDatasetInfo) getDatasetInfo();
		datasetRows.clear();
		backupDatasetRows = null;
		int numRows = datasetInfo.getNumberRows();
		// The begin event carries the row count in its last field, and each progress event carries
		// the zero-based index of the row just added.
		fireDatasetEvent(new DatasetEvent(this, DatasetEvent.DATASET_LOAD_BEGIN, -1, -1, numRows));

		for (int i = 0; i < numRows; i++) {
			DatasetRow datasetRow = createRow();
			for (int j = 0; j < datasetRow.getNumberColumns(); j++) {
				DatasetRowColumn datasetRowColumn = datasetRow.getDatasetRowColumn(j);
				String columnName = datasetRowColumn.getDatasetColumn().getName();
				String value = datasetInfo.getRowValue(i, columnName);
				datasetRowColumn.setValue(value);
			}
			datasetRows.addElement(datasetRow);
			fireDatasetEvent(new DatasetEvent(this, DatasetEvent.DATASET_LOAD_PROGRESS, -1, -1, i));
		}
		sort();
		fireDatasetEvent(new DatasetEvent(this, DatasetEvent.DATASET_LOAD_END, -1, -1, -1));
		fireDatasetEvent(new DatasetEvent(this, DatasetEvent.DATASET_CHANGED, -1, -1, -1));
	}

	/**
	 * Reloads nothing; it only tells listeners the row changed.
	 */
	public void loadRow(int rowIndex) {
		fireDatasetEvent(new DatasetEvent(this, DatasetEvent.ROW_CHANGED, rowIndex, rowIndex, -1));
	}

	/**
	 * Both bounds are inclusive: loadRows(2, 4) fires three events.
	 */
	public void loadRows(int rowIndex1, int rowIndex2) {
		for (int i = rowIndex1; i <= rowIndex2; i++)
			loadRow(i);
	}

	public Vector getDatasetRows() {
		return datasetRows;
	}

	public int getNumberDatasetRows() {
		return datasetRows.size();
	}

	public DatasetRow getDatasetRow(int rowIndex) {
		lastDatasetRow = (DatasetRow) datasetRows.elementAt(rowIndex);
		return lastDatasetRow;
	}

	public DatasetRow getLastDatasetRow() {
		return lastDatasetRow;
	}

	public int getDatasetRowIndex(DatasetRow datasetRow) {
		return datasetRows.indexOf(datasetRow);
	}

	public boolean hasDatasetRow(DatasetRow datasetRow) {
		if (getDatasetRowIndex(datasetRow) != -1) {
			return true;
		}
		else {
			return false;
		}
	}

	public int findDatasetRowIndex(DatasetRow datasetRow) {
		int result = -1;
		for (int i = 0; i < datasetRows.size(); i++) {
			DatasetRow target = (DatasetRow) datasetRows.elementAt(i);
			if (datasetRow.equals(target)) {
				result = i;
				break;
			}
		}
		return result;
	}

	/**
	 * Builds an empty row with one cell per dataset column, in column order; it is not added to
	 * the set.
	 */
	public DatasetRow createRow() {
		Vector datasetRowColumns = new Vector();
		for (int i = 0; i < getNumberDatasetColumns(); i++) {
			datasetRowColumns.addElement(new DatasetRowColumn(getDatasetColumn(i)));
		}
		return new DatasetRow(datasetRowColumns);
	}

	public void addRow(DatasetRow datasetRow) throws Exception {
		datasetRows.addElement(datasetRow);
		if (backupDatasetRows != null)
			backupDatasetRows.addElement(datasetRow);
		// The whole set is re-sorted, so the new row's position is not the end.
		sort();
		fireDatasetEvent(new DatasetEvent(this, DatasetEvent.DATASET_LOAD_END, -1, -1, -1));
		fireDatasetEvent(new DatasetEvent(this, DatasetEvent.DATASET_CHANGED, -1, -1, -1));
	}

	/**
	 * Same as addRow; no other store is touched here.
	 */
	public void addRowDatabaseOnly(DatasetRow datasetRow) throws Exception {
		addRow(datasetRow);
	}

	/**
	 * Has no effect and fires no event.
	 */
	public void updateRow(int rowIndex) throws Exception {
	}

	public void deleteRow(int rowIndex) throws Exception {
		// No re-sort; an out-of-range index throws.
		if (backupDatasetRows != null)
			backupDatasetRows.removeElement(datasetRows.elementAt(rowIndex));
		datasetRows.removeElementAt(rowIndex);
		fireDatasetEvent(new DatasetEvent(this, DatasetEvent.ROW_DELETED, rowIndex, rowIndex, -1));
	}
}
