/*
 * Describes a dataset whose columns, order and rows are read from the StructuredProperties held by
 * the DatasetFactory singleton. init must run first: it builds the key prefix datasetinfo.<name>
 * and caches the row names found under its row section. Every other lookup extends that prefix,
 * and the select columns and order are read again on each call.
 */
package com.zalneno.tools.dataset.prop;

import com.zalneno.tools.dataset.AbstractDataset;
import com.zalneno.tools.dataset.DatasetFactory;
import com.zalneno.tools.dataset.DatasetInfo;
import com.zalneno.tools.prop.StructuredProperties;

import java.util.Hashtable;

public class PropertyDatasetInfo extends DatasetInfo {
	public static final String DATASETINFO_PREFIX = "datasetinfo";
	public static final String OPERATION_SELECT = "select";
	public static final String SECTION_COLUMN = "column";
	public static final String SECTION_ROW = "row";
	public static final String SECTION_ORDER = "order";

	String prefix = null;
	String rowNames[] = null;

	public void init(String datasetInfoName) {
		super.init(datasetInfoName);
		// For the name users the prefix is datasetinfo.users, and the row names come from the
		// section datasetinfo.users.row.
		prefix = new StringBuffer(DATASETINFO_PREFIX).append(".").append(datasetInfoName).toString();
		StructuredProperties structuredProperties = DatasetFactory.Singleton().getStructuredProperties();
		rowNames = structuredProperties.getSectionElements(new StringBuffer(String.valueOf(prefix)).append(".").append(SECTION_ROW).toString());
	}

	public AbstractDataset createDataset(Hashtable context) {
		return new PropertyDataset(this, context);
	}

	public String[] getSelectColumns() {
		StructuredProperties structuredProperties = DatasetFactory.Singleton().getStructuredProperties();
		// i.e. datasetinfo.datasetInfoName.select.column
		return structuredProperties.getSectionElements(new StringBuffer(String.valueOf(prefix)).append(".").append(OPERATION_SELECT).append(".").append(SECTION_COLUMN).toString());
	}

	public String[] getSelectOrder() {
		StructuredProperties structuredProperties = DatasetFactory.Singleton().getStructuredProperties();
		return structuredProperties.getSectionElements(new StringBuffer(String.valueOf(prefix)).append(".").append(OPERATION_SELECT).append(".").append(SECTION_ORDER).toString());
	}

	public int getNumberRows() {
		// result count
		StructuredProperties structuredProperties = DatasetFactory.Singleton().getStructuredProperties();
		// Reads the row section again instead of using the cached names; an absent section counts
		// as zero rows.
		String rowNames[] = structuredProperties.getSectionElements(new StringBuffer(String.valueOf(prefix)).append(".").append(SECTION_ROW).toString());
		if (rowNames == null)
			return 0;
		return rowNames.length;
	}

	public String getRowValue(int rowIndex, String columnName) {
		StructuredProperties structuredProperties = DatasetFactory.Singleton().getStructuredProperties();
		// Looks up a cell through the cached row name: with prefix datasetinfo.users and
		// rowNames[0] equal to r1, getRowValue(0, "id") calls getValue with datasetinfo.users.row,
		// r1.column and id.
		return structuredProperties.getValue(new StringBuffer(String.valueOf(prefix)).append(".").append(SECTION_ROW).toString(), new StringBuffer(String.valueOf(rowNames[rowIndex])).append(".").append(SECTION_COLUMN).toString(), columnName);
	}
}
