/*
 * Picks, for each dataset name, a property-backed or a JDBC DatasetInfo by looking for the name's
 * row section in the shared StructuredProperties, then lets that info build the dataset from the
 * caller's props. The process-wide instance starts with empty properties, so until
 * setStructuredProperties is called every name goes to JDBCDatasetInfo.
 */
package com.zalneno.tools.dataset;

import com.zalneno.tools.dataset.jdbc.JDBCDatasetInfo;
import com.zalneno.tools.dataset.prop.PropertyDatasetInfo;
import com.zalneno.tools.prop.StructuredProperties;

import java.util.Hashtable;
import java.util.Properties;

/**
 * Makes datasets by name from the "datasetinfo" sections of the structured properties that the
 * program hands over.
 */
public class DatasetFactory {
	static DatasetFactory singleton = new DatasetFactory();

	StructuredProperties structuredProperties = new StructuredProperties(new Properties());

	public static DatasetFactory Singleton() {
		return singleton;
	}

	public void setStructuredProperties(StructuredProperties structuredProperties) {
		this.structuredProperties = structuredProperties;
	}

	public StructuredProperties getStructuredProperties() {
		return structuredProperties;
	}

	/**
	 * A dataset whose rows are listed in the properties ("datasetinfo.<name>.row") is a property
	 * dataset, any other a JDBC dataset. Each call makes a new info, so a where extension set on
	 * one dataset's info does not reach another of the same name.
	 */
	public Dataset createDataset(String datasetName, Hashtable props) {
		DatasetInfo info = null;
		// hasSection appends ".names", so for a dataset called orders this looks up the key
		// "datasetinfo.orders.row.names".
		if (structuredProperties.hasSection(new StringBuffer("datasetinfo.").append(datasetName).append(".row").toString()))
			info = new PropertyDatasetInfo();
		else
			info = new JDBCDatasetInfo();
		info.init(datasetName);
		return info.createDataset(props);
	}
}
