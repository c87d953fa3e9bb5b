package com.zalneno.tools.dataset;

public class DatasetRowColumn {
	DatasetColumn datasetColumn;
	Object previousValue = null, originalValue = null, value = null;
	boolean dirty = false;

	public DatasetRowColumn(DatasetColumn datasetColumn, Object value) {
		this.datasetColumn = datasetColumn;
		setValue(value);
	}

	public DatasetRowColumn(DatasetColumn datasetColumn) {
		this.datasetColumn = datasetColumn;
	}

	public DatasetColumn getDatasetColumn() {
		return datasetColumn;
	}

	/**
	 * The original is captured only while it is still null. With new(c, "a") then setValue("b"),
	 * the original is "a", the previous is "a" and the value is "b".
	 */
	public void setValue(Object value) {
		if(originalValue == null)
			// first time is the first call after loading the dataset
			// in case a setDirty(false) (reset to initial state) occurs,
			// the value after the first call is the initial value
			originalValue = this.value; // remember the last value
		previousValue = this.value; // remember the last value
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public Object getOriginalValue() {
		// Until an original has been recorded, the current value counts as the original.
		return originalValue != null ? originalValue : value;
	}

	public Object getPreviousValue() {
		return previousValue;
	}

	/**
	 * Clearing the flag makes the current value the new original, so a reset compares against it.
	 */
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
		if(!dirty)
			originalValue = value;
	}

	public boolean isDirty() {
		return this.dirty;
	}

	/**
	 * Values are compared by toString(). Two null values match whatever their column names.
	 */
	public boolean equals(DatasetRowColumn arc) {
		if((getDatasetColumn().getName().equals(arc.getDatasetColumn().getName()) &&
		   (getValue() != null) && (arc.getValue() != null) &&
		   getValue().toString().equals(arc.getValue().toString())) ||
		   ((getValue() == null) && (arc.getValue() == null)))
			return true;
		else
			return false;
	}

	/**
	 * The copy carries only the column and the current value, so it starts clean and with no
	 * original or previous value.
	 */
	public DatasetRowColumn createCopy() {
		return new DatasetRowColumn(datasetColumn, value);
	}

	public String toString() {
		return new StringBuffer("[ DatasetRowColumn Column=").append(datasetColumn).
			    append(" Value=").append(value).
			    append(" dirty=").append(dirty).append(" ]").
			    toString();
	}
}
