package com.zalneno.tools.swing.model;

import java.util.HashMap;

import javax.swing.table.AbstractTableModel;

public abstract class TransactedTableModel extends AbstractTableModel {
	HashMap rollbackValues = new HashMap();

	/**
	 * Only the first value stored for a position is kept, a null one too, so rollback returns to
	 * the state before the first change.
	 */
	void storeValue(Object pos, Object value){
		if(!rollbackValues.containsKey(pos)){
			rollbackValues.put(pos, value);
		}
	}
	public abstract void commit();
	public abstract void rollback();
	public abstract int  getRowCount();
	public abstract int  getColumnCount();
	public abstract Object getValueAt(int row, int col);
}
