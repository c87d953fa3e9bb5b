/*
 * Shared state of every dataset: the column list, the property table and the listener list. The
 * constructor builds one DatasetColumn per select column, in order, and the lookups by index or
 * name read that list. fireDatasetEvent notifies listeners over a snapshot, and debug routes
 * messages by level, with debugOn shared by all instances. Row handling is left to subclasses.
 */
package com.zalneno.tools.dataset;

import com.zalneno.tools.dataset.event.DatasetEvent;
import com.zalneno.tools.dataset.event.DatasetListener;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Columns, properties and listeners shared by every dataset. The columns are made once from the
 * select columns of the dataset info, and each is shared by all rows.
 */
public abstract class AbstractDataset implements Dataset {
	// set to true to print the trace of all datasets
	public static boolean debugOn = false;

	DatasetInfo datasetInfo = null;
	protected Hashtable datasetProps = null;
	/**
	 * The order matches getSelectColumns, so column i here is select column i.
	 */
	Vector datasetColumns = new Vector();
	/**
	 * Duplicates are not checked, so a listener added twice is called twice per event.
	 */
	Vector listeners = new Vector();

	/**
	 * The properties are kept by reference: later changes to the table are seen by the next load.
	 */
	public AbstractDataset(DatasetInfo datasetInfo, Hashtable datasetProps) {
		this.datasetInfo = datasetInfo;
		this.datasetProps = datasetProps;
		String[] columns = datasetInfo.getSelectColumns();
		// A null column array leaves the dataset with no columns, and getNumberDatasetColumns
		// returns 0.
		if (columns != null) {
			for (int i = 0; i < columns.length; i++)
				datasetColumns.addElement(new DatasetColumn(columns[i]));
		}
	}

	public DatasetInfo getDatasetInfo() {
		return datasetInfo;
	}

	public Hashtable getDatasetProps() {
		return datasetProps;
	}

	public int getNumberDatasetColumns() {
		return datasetColumns.size();
	}

	public DatasetColumn getDatasetColumn(int i) {
		// An index outside 0 to size - 1 throws ArrayIndexOutOfBoundsException from
		// Vector.elementAt.
		return (DatasetColumn) datasetColumns.elementAt(i);
	}

	/**
	 * Returns null when the dataset has no column of that name.
	 */
	public DatasetColumn getDatasetColumn(String name) {
		// Linear, case-sensitive search in column order; the first column with that name wins.
		for (int i = 0; i < datasetColumns.size(); i++) {
			DatasetColumn column = (DatasetColumn) datasetColumns.elementAt(i);
			if (column.getName().equals(name))
				return column;
		}
		return null;
	}

	public Vector getDatasetColumns() {
		// Returns the live vector, so changes made by the caller change this dataset's columns.
		return datasetColumns;
	}

	// no rows are bounded by a start or stop row unless a subclass says so
	public DatasetRow getStartAfterRow() {
		return null;
	}

	public DatasetRow getStopBeforeRow() {
		return null;
	}

	public void addDatasetListener(DatasetListener l) {
		listeners.addElement(l);
	}

	public void removeAllDatasetListeners() {
		// A dispatch already under way still reaches the listeners in its copy.
		listeners.clear();
	}

	/**
	 * Listeners are called in the order they were added, over a copy, so a listener may add or
	 * remove listeners while the event is dispatched.
	 */
	protected void fireDatasetEvent(DatasetEvent e) {
		// Vector.clone is shallow: the listeners are shared and only the list is copied.
		Vector v = (Vector) listeners.clone();
		for (int i = 0; i < v.size(); i++)
			((DatasetListener) v.elementAt(i)).performDatasetAction(e);
	}

	/**
	 * Level -2 is an error and always printed; other levels are trace, printed when debugOn is set.
	 */
	protected void debug(int level, String msg) {
		// The prefix is String.valueOf(this), so a subclass's toString names the dataset. With
		// debugOn false, a level-0 message prints nothing, while a level -2 message still goes to
		// System.err.
		if (level == -2)
			System.err.println(new StringBuffer(String.valueOf(this)).append(": ").append(msg).toString());
		else if (debugOn)
			System.out.println(new StringBuffer(String.valueOf(this)).append(": ").append(msg).toString());
	}

	/**
	 * Subclasses release their own resources and tell their listeners; nothing is held here.
	 */
	public void close() {
	}
}
