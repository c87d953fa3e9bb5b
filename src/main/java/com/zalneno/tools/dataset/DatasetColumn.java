/*
 * Holds a dataset column's name together with the combo box model and combo box attached to it;
 * toString returns the name, so a column shown as text, for example in a list, displays just its
 * name.
 */
package com.zalneno.tools.dataset;

import com.zalneno.tools.dataset.model.DatasetComboBoxModel;

import javax.swing.JComboBox;

/**
 * A column of a dataset; one instance is shared by the row columns of every row, so the combo box
 * model set by a table model is seen from each row.
 */
public class DatasetColumn {
	String name = null;
	DatasetComboBoxModel comboBoxModel = null;
	JComboBox comboBox = null;

	public DatasetColumn(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public DatasetComboBoxModel getComboBoxModel() {
		return comboBoxModel;
	}

	public void setComboBoxModel(DatasetComboBoxModel comboBoxModel) {
		this.comboBoxModel = comboBoxModel;
	}

	public void setComboBox(JComboBox comboBox) {
		this.comboBox = comboBox;
	}

	public String toString() {
		return name;
	}
}
