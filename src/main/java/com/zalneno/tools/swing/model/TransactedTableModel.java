package com.zalneno.tools.swing.model;

import java.util.Hashtable;

import javax.swing.table.AbstractTableModel;

public abstract class TransactedTableModel extends AbstractTableModel {
	Hashtable rollbackValues = new Hashtable();

	/**
	 * Only the first value stored for a position is kept, so rollback returns to the state before
	 * the first change.
	 */
	void storeValue(Object pos, Object value){
		if(rollbackValues.get(pos)==null){
			rollbackValues.put(pos, value);
		}
	}
	public abstract void commit();
	public abstract void rollback();
	public abstract int  getRowCount();
	public abstract int  getColumnCount();
	public abstract Object getValueAt(int row, int col);
}
