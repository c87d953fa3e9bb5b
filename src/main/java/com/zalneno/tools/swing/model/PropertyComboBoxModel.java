package com.zalneno.tools.swing.model;

import com.zalneno.tools.prop.StructuredProperties;

import javax.swing.DefaultComboBoxModel;

/**
  * 基于属性文件的下拉列表数据模型。
 */
public class PropertyComboBoxModel extends DefaultComboBoxModel {
	static final String ROW = "row";
	static final String VALUE = "value";
	static final String SUBMODEL = "submodel";

	StructuredProperties prop = null;
	String prefix = null;
	String pRow = null;
	String pColumn = null;

	String[] rowNames = null;
	PropertyTableModel[] rowModels = null;

	/** 创建一个 PropertyComboBoxModel  */
	public PropertyComboBoxModel(StructuredProperties prop) {
		this(prop, null, null);
	}

	/**
	 * 创建一个 PropertyComboBoxModel
	 *
	 * @param column 用于显示text的列标识
	 * @param prefix 前缀
	 */
	public PropertyComboBoxModel(StructuredProperties prop, String prefix, String column) {
		this.prop = prop;
		this.prefix = prefix;

		// Without a prefix the column argument is ignored and rows are read from the top-level
		// "row" section.
		if (prefix != null) {
			// With prefix "a" and column "b", rows come from section "a.row" and each label key is
			// the row name plus ".column.b".
			pRow = new StringBuffer(prefix).append(".").append(ROW).toString();
			pColumn = new StringBuffer(".column.").append(column).toString();
		} else {
			pRow = ROW;
			pColumn = "";
		}

		// create sub-model
		rowNames = prop.getSectionElements(pRow);
		// Sub-models are built once here, one slot per row, index-aligned with rowNames.
		rowModels = new PropertyTableModel[rowNames.length];
		for (int i=0; i < rowNames.length; i++) {
			rowModels[i] = createRowModel(i);
		}
	}

	private PropertyTableModel createRowModel(int row) {
		PropertyTableModel model = null;

		// A row without a submodel key leaves a null slot.
		String submodel = prop.getValue(pRow, rowNames[row], SUBMODEL);
		if (submodel != null) {
			model = new PropertyTableModel(prop, submodel);
		}

		return model;
	}

	public Object getElementAt(int i) {
		return prop.getValue(pRow, rowNames[i]+pColumn, VALUE);
	}

	public int getSize() {
		return rowNames.length;
	}

	/**
	 * Returns the table model for the given row.
	 *
	 * @param row the row
	 * @return the table model, or null if the row has no sub-model
	 */
	public PropertyTableModel getSubModel(int row) {
		return rowModels[row];
	}
}
