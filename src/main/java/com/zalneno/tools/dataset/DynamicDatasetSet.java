package com.zalneno.tools.dataset;

import com.zalneno.tools.dataset.event.DatasetEvent;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps a sliding window of datasets. Reading the first or last row starts a background switch
 * that adds a dataset above or below.
 */
public class DynamicDatasetSet extends DatasetSet {
	DatasetInfo dynamicDatasetInfo = null;
	DatasetSynchronizer upSync = null;
	DatasetSynchronizer downSync = null;
	/**
	 * A dataset at the far end is dropped only if the others still hold at least this many rows.
	 */
	int neededRows = 100;
	boolean dynamic = false;
	boolean autoSwitchUp = true;
	int prevRow = -1;

	/**
	 * One switcher is reused. The thread field stays non-null while a switch runs, which blocks
	 * further switches.
	 */
	DatasetSwitcher datasetSwitcher = null;
	Thread datasetSwitcherThread = null;
	/**
	 * This field hides the inherited one and holds the row that started the latest switch.
	 */
	DatasetRow lastDatasetRow = null;

	class DatasetSwitcher implements Runnable {
		boolean up;

		void setDatasetPosUp(boolean up) {
			this.up = up;
		}

		public void run() {
			try {
				switchDataset(up);
			} finally {
				// the switch is done, also after an error, so a new switcher thread may be started
				datasetSwitcherThread = null;
			}
		}
	}


	public DynamicDatasetSet(DatasetInfo datasetInfo, DatasetInfo dynamicDatasetInfo,
	                         Hashtable datasetProps,
	                         DatasetSynchronizer upSync, DatasetSynchronizer downSync) {
		// The empty vector means the super constructor registers no listeners. The first dataset
		// is added through addDataset so that its listener is registered.
		super(datasetInfo, datasetProps, new Vector());
		this.dynamicDatasetInfo = dynamicDatasetInfo;
		this.upSync = upSync;
		this.downSync = downSync;

		datasetSwitcher = new DatasetSwitcher();
		// add only one Dataset at the beginning
		addDataset(0, dynamicDatasetInfo.createDataset(datasetProps));
	}

	/**
	 * Going up uses the first dataset with upSync; going down uses the last dataset with downSync.
	 * An empty reference dataset gets a plain new dataset instead of a synchronized one.
	 */
	private AbstractDataset createDataset(boolean up) {
		debug(0,
		      new StringBuffer("createDataset, up=").append(up).toString());
		int pos = 0;
		DatasetSynchronizer sync = null;
		if(up) {
			pos = 0;
			sync = upSync;
		}
		else {
			pos = datasetList.size()-1;
			sync = downSync;
		}
		AbstractDataset newDataset = null;
		if(((Dataset)datasetList.elementAt(pos)).getNumberDatasetRows() == 0) {
			// there is nothing to synchronize with, so simply create a dataset
			newDataset = dynamicDatasetInfo.createDataset(datasetProps);
		}
		else
			newDataset = sync.synchronizeDataset((AbstractDataset)datasetList.elementAt(pos),
											   dynamicDatasetInfo.getDatasetName());
		return newDataset;
	}

	/**
	 * Trim check: with 150 rows in total and 60 in the last dataset, 90 rows remain, so with
	 * neededRows at 100 the last dataset is kept. One switch runs at a time: a call while another
	 * runs waits for it. The switcher clears the thread field when its switch ends.
	 */
	synchronized void switchDataset(boolean up) {
		debug(0, new StringBuffer("switchDataset, up=").append(up).toString());

		if(up) {
			// if the last dataset does not have to be kept, remove it
			if(datasetList.size() > 1) {
				Dataset lastDataset = (Dataset)datasetList.lastElement();
				if((getNumberDatasetRows() - lastDataset.getNumberDatasetRows()) >= neededRows)
					removeDataset(datasetList.size()-1);
			}
			AbstractDataset newDataset = createDataset(up);
			addDataset(0, newDataset);
			newDataset.loadDataset();
			// An empty new dataset is removed again, and listeners get the event with the
			// direction, telling them that nothing more was loaded.
			if(newDataset.getNumberDatasetRows() == 0) {
				// there was no additional data to be loaded,
				// we will remove the dataset again
				removeDataset(0);
				// also notify the listeners that there was no additional data
				fireDatasetEvent(new DatasetEvent(this, DatasetEvent.DATASET_DYNAMIC_NO_DATA, -1, -1, -1, up));
			}
		}
		else {
			// if the first dataset does not have to be kept, remove it
			if(datasetList.size() > 1) {
				Dataset firstDataset = (Dataset)datasetList.firstElement();
				if((getNumberDatasetRows() - firstDataset.getNumberDatasetRows()) >= neededRows)
					removeDataset(0);
			}
			AbstractDataset newDataset = createDataset(up);
			addDataset(newDataset);
			newDataset.loadDataset();
			if(newDataset.getNumberDatasetRows() == 0) {
				// there was no additional data to be loaded,
				// we will remove the dataset again
				removeDataset(datasetList.size()-1);
				// also notify the listeners that there was no additional data
				fireDatasetEvent(new DatasetEvent(this, DatasetEvent.DATASET_DYNAMIC_NO_DATA, -1, -1, -1, up));
			}
		}
	}

    /**
     * Closes all current datasets and restarts with a single fresh one before loading.
     */
    public void loadDataset() {
		debug(0, "loadDataset");
		// delete Datasets that were loaded before
		removeDatasets();
		// add only one Dataset at the beginning
		addDataset(0, dynamicDatasetInfo.createDataset(datasetProps));
		super.loadDataset();
    }

	/**
	 * The row is returned from the current layout before the switch completes. Index 0 switches up
	 * only when autoSwitchUp is set; the last index always switches down.
	 */
	public DatasetRow getDatasetRow(int i) {
		DatasetRow dr = super.getDatasetRow(i);
		if(dynamic && (datasetSwitcherThread == null)) {
			if(i == 0) {
				// user wants to go to the top
				if(autoSwitchUp) {
					lastDatasetRow = dr;
					datasetSwitcher.setDatasetPosUp(true);
					datasetSwitcherThread = new Thread(datasetSwitcher);
					datasetSwitcherThread.start();
				}
			}
			else if(i == (getNumberDatasetRows()-1)) {
				// user wants to go to the bottom
				lastDatasetRow = dr;
				datasetSwitcher.setDatasetPosUp(false);
				datasetSwitcherThread = new Thread(datasetSwitcher);
				datasetSwitcherThread.start();
			}
		}
		return dr;
	}

	public DatasetRow getLastDatasetRow() {
		return lastDatasetRow;
	}

	/**
	 * Runs on the caller's thread and leaves the switcher thread field untouched.
	 */
	public void loadNextDataset(boolean before) {
		debug(0,
			  new StringBuffer("loadNextDataset, toTheTop=").append(before).toString());
		switchDataset(before);
	}

	public void setNeededRows(int neededRows) {
		this.neededRows = neededRows;
	}

	public int getNeededRows() {
		return neededRows;
	}

	public void setDynamic(boolean dynamic) {
		debug(0, new StringBuffer("setDynamic ").append(dynamic).toString());
		this.dynamic = dynamic;
	}

	public boolean isDynamic() {
		return dynamic;
	}

	public void setAutoSwitchUp(boolean autoSwitchUp) {
		debug(0, new StringBuffer("setAutoSwitchUp ").append(autoSwitchUp).toString());
		this.autoSwitchUp = autoSwitchUp;
	}

	public boolean isAutoSwitchUp() {
		return autoSwitchUp;
	}

	public String toString() {
		return new StringBuffer("DynamicDatasetSet ").
				append(getDatasetInfo().getDatasetName()).
				toString();
	}
}
