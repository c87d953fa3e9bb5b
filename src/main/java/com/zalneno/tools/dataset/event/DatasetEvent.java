/*
 * Carries a dataset change notice to listeners as a type code plus a row range, an amount and an
 * up flag. The row getters hide the fields that do not apply to the event's type.
 */
package com.zalneno.tools.dataset.event;

import java.util.EventObject;

/**
 * 当数据集的行内容发生变化时，产生该事件。
 *
 */
public class DatasetEvent extends EventObject {

	public static final int DATASET_CHANGED = 0;
	public static final int ROW_CHANGED = 1;
	public static final int ROWS_CHANGED = 2;
	public static final int ROW_DELETED = 21;
	public static final int DATASET_LOAD_BEGIN = 3;
	public static final int DATASET_LOAD_END = 4;
	public static final int DATASET_LOAD_PROGRESS = 5;
	public static final int DATASET_DYNAMIC_NO_DATA = 6;

	public static final int DATASET_CLOSED = 7;
	public static final int DATASET_CLOSING = 8;
	
	int type = DATASET_CHANGED;
	int fromRow = 0;
	int toRow = 0;
	int amount = 0 ;
	boolean up=false;

	public DatasetEvent(Object source, int type, int fromRow, int toRow,
			int amount) {
		super(source);
		this.type = type;
		this.fromRow = fromRow;
		this.toRow = toRow;
		this.amount = amount;
		
	}
	
	public DatasetEvent(Object source, int type, int fromRow, int toRow,
			int amount, boolean up) {
		this(source, type, fromRow, toRow, amount);
		this.up=up;
	}
	

	public int getType() {
		return type;
	}

	public int getFromRow() {
		// A whole-dataset change has no row, so -1 is returned; a ROW_CHANGED event built with
		// fromRow 5 returns 5.
		return (type != DATASET_CHANGED) ? fromRow : -1;
	}

	public int getToRow() {
		// Only ROWS_CHANGED reports an end row, so a ROW_CHANGED event built with toRow 9 still
		// returns -1.
		return (type == ROWS_CHANGED) ? toRow : -1;
	}

	public int getAmount() {
		return amount;
	}
	
	public boolean isUp(){
		return up;
	}

}
