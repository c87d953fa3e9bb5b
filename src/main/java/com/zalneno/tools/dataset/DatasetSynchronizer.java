/*
 * Interface that builds a new dataset from a given reference dataset and name.
 */
package com.zalneno.tools.dataset;

public interface DatasetSynchronizer {
	public abstract AbstractDataset synchronizeDataset(AbstractDataset referenceDataset, String datasetName);
}
