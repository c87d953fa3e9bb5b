/*
 * Base of dataset descriptions: DatasetFactory calls init with the name and then createDataset,
 * while subclasses supply the selected columns and build the dataset from the props.
 */
package com.zalneno.tools.dataset;

import java.util.Hashtable;

/**
 * Describes a named dataset and makes datasets of it.
 */
public abstract class DatasetInfo {
	String datasetName = null;

	public void init(String datasetName) {
		this.datasetName = datasetName;
	}

	public String getDatasetName() {
		return datasetName;
	}

	public abstract String[] getSelectColumns();

	public abstract AbstractDataset createDataset(Hashtable props);
}
