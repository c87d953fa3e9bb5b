/*
 * Presents an ordered list of child datasets as one dataset with a single run of row indices, the
 * first child's rows first. A global row index is mapped to its child and local index by walking
 * the children and summing their current row counts. A listener on each child re-fires that
 * child's events with this set as source and its row indices turned into global ones. Loads,
 * deletes and updates go to the child that owns the row, while created and added rows always go to
 * the first child.
 */
package com.zalneno.tools.dataset;

import com.zalneno.tools.dataset.event.DatasetEvent;
import com.zalneno.tools.dataset.event.DatasetListener;

import java.util.Hashtable;
import java.util.Vector;

public class DatasetSet extends AbstractDataset {
	/**
	 * Child order fixes the global indices. The constructor stores the passed Vector itself, so
	 * later changes made through either reference are seen by both.
	 */
	Vector datasetList = new Vector();
	/**
	 * Kept when a lookup misses, so an out-of-range index returns the row from the previous
	 * successful call, or null if there was none.
	 */
	DatasetRow lastDatasetRow = null;

	int actAmount = 1000;

	public DatasetSet(DatasetInfo datasetInfo, Hashtable datasetProps, Vector datasets) {
		super(datasetInfo, datasetProps);
		// With a null Vector the set starts with the empty list created above.
		if(datasets != null) {
			datasetList = datasets;
			for(int i = 0; i < datasets.size(); i++) {
				registerListener((AbstractDataset)datasets.elementAt(i));
			}
		}
	}

	private void registerListener(AbstractDataset dataset) {
		dataset.addDatasetListener(new DatasetListener() {
			public void performDatasetAction(DatasetEvent de) {
				int fromRow = -1, toRow = -1;
				// convert the dataset-indizes to the DatasetSet indizes
				fromRow = de.getFromRow();
				// -1 marks an unused bound and is passed on unchanged rather than being shifted.
				if(fromRow != -1) {
					// Uses the row counts at the time of the event: with children of 10 and 5
					// rows, row 2 of the second child becomes 12.
					fromRow = getDatasetSetIndex((Dataset)de.getSource(),
					                             fromRow);
				}
				toRow = de.getToRow();
				if(toRow != -1) {
					toRow = getDatasetSetIndex((Dataset)de.getSource(),
					                           toRow);
				}
				fireDatasetEvent(new DatasetEvent(DatasetSet.this,
				                                  de.getType(),
				                                  fromRow,
				                                  toRow,
				                                  de.getAmount()));
			}
		});
	}

	/**
	 * Finds the first child whose running total exceeds i. With sizes 10 and 5, i=12 fails 12<10,
	 * raises inc to 10, then passes 12<15 and returns the second child. Any i of 15 or more
	 * returns null.
	 */
	private Dataset getDatasetForIndex(int i) {
		int inc = 0;
		for(int j = 0; j < datasetList.size(); j++) {
			Dataset dataset = (Dataset)datasetList.elementAt(j);
			if(i < (inc + dataset.getNumberDatasetRows())) {
				return dataset;
			}
			inc += dataset.getNumberDatasetRows();
		}
		return null;
	}

	/**
	 * The same walk as getDatasetForIndex, returning the offset inside the child: i=12 gives
	 * 12-10=2, and an index past the end gives -1.
	 */
	private int getLocalDatasetIndex(int i) {
		int inc = 0;
		for(int j = 0; j < datasetList.size(); j++) {
			Dataset dataset = (Dataset)datasetList.elementAt(j);
			if(i < (inc + dataset.getNumberDatasetRows())) {
				return i - inc;
			}
			inc += dataset.getNumberDatasetRows();
		}
		return -1;
	}

	/**
	 * Adds the sizes of all children before the given one. If the dataset is not in the list,
	 * indexOf gives -1, the loop never runs and i comes back unchanged.
	 */
	private int getDatasetSetIndex(Dataset dataset, int i) {
		int di = datasetList.indexOf(dataset);
		int inc = 0;
		for(int j = 0; j < di; j++) {
			Dataset ds = (Dataset)datasetList.elementAt(j);
			inc += ds.getNumberDatasetRows();
		}
		return inc + i;
	}

	public void addDataset(int i, AbstractDataset dataset) {
		debug(0,
		      new StringBuffer("addDataset at ").append(i).append(": ").append(dataset).
		      toString());
		// Only i==0 inserts at the front. Any other i appends at the end, so no child can be
		// placed in the middle.
		if(datasetList.size() == 0)
			datasetList.addElement(dataset);
		else if(i == 0)
			datasetList.add(0, dataset);
		else
			datasetList.addElement(dataset);
		registerListener(dataset);
	}

	public void addDataset(AbstractDataset dataset) {
		debug(0,
		      new StringBuffer("addDataset at the end: ").append(dataset).
		      toString());
		datasetList.addElement(dataset);
		registerListener(dataset);
	}

	public void removeDataset(int i) {
		Dataset dataset = (Dataset)datasetList.elementAt(i);
		debug(0,
		      new StringBuffer("removeDataset at ").append(i).append(": ").append(dataset).
		      toString());
		dataset.close();
		datasetList.removeElementAt(i);
	}

	public void removeDatasets() {
		debug(0, "removeDatasets");
		for(int i = 0; i < datasetList.size(); i++) {
			Dataset dataset = (Dataset)datasetList.elementAt(i);
			dataset.close();
		}
		datasetList.clear();
	}

	public void removeDataset(Dataset dataset) {
		// A dataset not in the list gives index -1, and elementAt then throws
		// ArrayIndexOutOfBoundsException.
		removeDataset(datasetList.indexOf(dataset));
	}

	public void subtractRows(Vector datasetRows) {
		debug(0,
		      new StringBuffer("subtractRows : ").append(datasetRows).toString());
		// Each child receives the whole list.
		for(int i = 0; i < datasetList.size(); i++) {
			Dataset dataset = (Dataset)datasetList.elementAt(i);
			dataset.subtractRows(datasetRows);
		}
	}

	public void loadDataset() {
		debug(0, "loadDataset");
		for(int i = 0; i < datasetList.size(); i++) {
			Dataset dataset = (Dataset)datasetList.elementAt(i);
			dataset.loadDataset();
		}
	}

	public void loadRow(int i) {
		debug(0,
		      new StringBuffer("loadRow ").append(i).toString());
		Dataset dataset = getDatasetForIndex(i);
		// Indices outside every child are ignored silently.
		if(dataset != null) {
			dataset.loadRow(getLocalDatasetIndex(i));
		}
	}

	/**
	 * Both ends are inclusive: (2, 4) loads rows 2, 3 and 4.
	 */
	public void loadRows(int first, int last) {
		debug(0,
		      new StringBuffer("loadRows ").append(first).append(" to ").append(last).
		      toString());
		// Each index is resolved on its own, so a range may span several children.
		for(int i = first; i <= last; i++) {
			loadRow(i);
		}
	}

	public Hashtable getDatasetProps() {
		return datasetProps;
	}

	public Vector getDatasetRows() {
		// The concatenation follows child order, so a row's position in the result equals its
		// global index.
		Vector datasetRows = new Vector();
		for(int i = 0; i < datasetList.size(); i++) {
			Dataset dataset = (Dataset)datasetList.elementAt(i);
			datasetRows.addAll(dataset.getDatasetRows());
		}
		return datasetRows;
	}

	public int getNumberDatasetRows() {
		int amount = 0;
		for(int j = 0; j < datasetList.size(); j++) {
			Dataset dataset = (Dataset)datasetList.elementAt(j);
			amount += dataset.getNumberDatasetRows();
		}
		return amount;
	}

	public DatasetRow getDatasetRow(int i) {
		Dataset dataset = getDatasetForIndex(i);
		if(dataset != null) {
			lastDatasetRow = dataset.getDatasetRow(getLocalDatasetIndex(i));
		}
		return lastDatasetRow;
	}

	public DatasetRow getLastDatasetRow() {
		return lastDatasetRow;
	}

	/**
	 * amount holds the sizes of the children searched so far. The first child that knows the row
	 * wins, and -1 means none did.
	 */
	public int getDatasetRowIndex(DatasetRow row) {
		int amount = 0, searchedIndex = -1;
		for(int i = 0; i < datasetList.size(); i++) {
			Dataset dataset = (Dataset)datasetList.elementAt(i);
			searchedIndex = dataset.getDatasetRowIndex(row);
			if(searchedIndex != -1) {
				// we found the Dataset to which the row belongs
				searchedIndex += amount;
				break;
			}
			amount += dataset.getNumberDatasetRows();
		}
		return searchedIndex;
	}

	public boolean hasDatasetRow(DatasetRow row) {
		for(int i = 0; i < datasetList.size(); i++) {
			Dataset dataset = (Dataset)datasetList.elementAt(i);
			if(dataset.hasDatasetRow(row))
				return true;
		}
		return false;
	}

	public int findDatasetRowIndex(DatasetRow row) {
		int searchedIndex = -1;
		for(int i = 0; i < datasetList.size(); i++) {
			Dataset dataset = (Dataset)datasetList.elementAt(i);
			searchedIndex = dataset.findDatasetRowIndex(row);
			if(searchedIndex != -1) {
				// Turns the child's local index into a global one.
				searchedIndex = getDatasetSetIndex(dataset, searchedIndex);
				break;
			}
		}
		return searchedIndex;
	}

	public DatasetRow createRow() {
		debug(0, "createRow");
		// Throws ArrayIndexOutOfBoundsException when the set holds no children.
		return ((Dataset)datasetList.elementAt(0)).createRow();
	}

	/**
	 * If the first child's addRow throws, the exception propagates and no other child is reloaded.
	 */
	public void addRow(DatasetRow row) throws Exception {
		debug(0,
		      new StringBuffer("addRow: ").append(row).toString());
		((Dataset)datasetList.elementAt(0)).addRow(row);
		// the first Dataset in the DatasetSet will be updated
		for(int i = 1; i < datasetList.size(); i++) {
			// all other Datasets will be reloaded
			((Dataset)datasetList.elementAt(i)).loadDataset();
		}
	}

	/**
	 * Unlike addRow, the other children are not reloaded.
	 */
	public void addRowDatabaseOnly(DatasetRow row) throws Exception {
		debug(0,
		      new StringBuffer("addRowDatabaseOnly: ").append(row).toString());
		((Dataset)datasetList.elementAt(0)).addRowDatabaseOnly(row);
	}

	public void deleteRow(int i) throws Exception {
		debug(0,
		      new StringBuffer("deleteRow ").append(i).toString());
		Dataset dataset = getDatasetForIndex(i);
		if(dataset != null) {
			dataset.deleteRow(getLocalDatasetIndex(i));
		}
	}

	public void updateRow(int i) throws Exception {
		debug(0,
		      new StringBuffer("updateRow ").append(i).toString());
		Dataset dataset = getDatasetForIndex(i);
		if(dataset != null) {
			dataset.updateRow(getLocalDatasetIndex(i));
		}
	}

	/**
	 * After this the list is empty, so the set reports zero rows until children are added again.
	 */
	public void close() {
		debug(0, "close");
		for(int i = 0; i < datasetList.size(); i++) {
			Dataset dataset = (Dataset)datasetList.elementAt(i);
			dataset.close();
		}
		datasetList.clear();
	}

	public String toString() {
		return new StringBuffer("DatasetSet ").
				append(getDatasetInfo().getDatasetName()).
				toString();
	}
}
