package com.zalneno.tools.dataset.jdbc;

import com.zalneno.tools.dataset.AbstractDataset;
import com.zalneno.tools.dataset.Dataset;
import com.zalneno.tools.dataset.DatasetFactory;
import com.zalneno.tools.dataset.DatasetRow;
import com.zalneno.tools.dataset.DatasetRowColumn;
import com.zalneno.tools.dataset.event.DatasetEvent;
import com.zalneno.tools.jdbc.JDBCConnectionRegistry;
import com.zalneno.tools.jdbc.event.JDBCConnectionEvent;
import com.zalneno.tools.jdbc.event.JDBCConnectionListener;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Vector;

public class JDBCDataset extends AbstractDataset implements JDBCConnectionListener {
	Vector datasetRows = new Vector();
	Vector backupDatasetRows = null;
	DatasetRow lastDatasetRow = null;

	Vector virtTopDatasetRows = new Vector();
	Vector virtBottomDatasetRows = new Vector();

	// for REF columns we need a cache of property values:
	Hashtable refProps = null;

	// for REF columns we create other datasets:
	// if a row in this dataset references other datasets, they are cached here:
	Dataset[] refDatasets = null;

	// have a single instance which selects all rows from this table:
	PreparedStatement selectDatasetStmt = null;

	// have a single instance which selects a given row from this table:
	PreparedStatement selectRowStmt = null;

	// one delete statement per table is allowed:
	PreparedStatement deleteStmt = null;

	// one insert statement per table is allowed:
	PreparedStatement insertStmt = null;

	// last retrieved number of rows:
	int lastNumberRows = 60;

	/**
	 * Registers for connection events, so a later connect triggers loadDataset. One ref dataset
	 * slot is reserved per column.
	 */
	public JDBCDataset(JDBCDatasetInfo datasetInfo, Hashtable datasetProps) {
		super(datasetInfo, datasetProps);
		JDBCConnectionRegistry.Singleton().addJDBCConnectionListener(this);

		// init reference datasets:
		refDatasets = new AbstractDataset[getNumberDatasetColumns()];
		refProps = new Hashtable();
	}

	/**
	 * Select parameters are looked up by name in the dataset properties and bound in order from
	 * parameter 1. A missing property throws.
	 */
	private void fillParam(PreparedStatement st) throws Exception {
		Object val = null;
		String[] keys = ((JDBCDatasetInfo) getDatasetInfo()).getSelectParams();
		if (keys != null) {
			if (getDatasetProps() == null) {
				debug(-2, "fillParam: Dataset '"
						+ getDatasetInfo().getDatasetName()
						+ "' has no properties (but there are some needed!)");

				throw new Exception("Dataset '"
						+ getDatasetInfo().getDatasetName()
						+ "' has no properties (but there are some needed!)");
			}

			for (int i = 0; i < keys.length; i++) {
				val = getDatasetProps().get(keys[i]);
				if (val == null) {
					debug(-2, "fillParam: Dataset '"
							+ getDatasetInfo().getDatasetName()
							+ "' missing property: " + keys[i] + " props="
							+ getDatasetProps());

					throw new Exception("Dataset '"
							+ getDatasetInfo().getDatasetName()
							+ "' missing property: " + keys[i] + " props="
							+ getDatasetProps());
				}

				debug(0, "fillParam " + keys[i] + " = " + val);

				st.setObject(i + 1, val);
			}
		}
	}

	/**
	 * JDBCDatasetInfo writes a name that has an expression below exprSection (e.g.
	 * "delete.key") as that expression instead of "?", so such a name binds no parameter.
	 */
	private boolean isExpression(String exprSection, String name) {
		JDBCDatasetInfo info = (JDBCDatasetInfo) getDatasetInfo();
		return info.structProp.getValue(info.prefix + "." + exprSection,
				name, JDBCDatasetInfo.COLUMN_EXPRESSION) != null;
	}

	/**
	 * keyNames are the configured names (for the expression check), keyColNames the same names
	 * mapped to columns or properties.
	 */
	private void fillKeys(PreparedStatement st, int offset, String exprSection, String[] keyNames,
			String[] keyColNames, DatasetRow datasetRow) throws Exception {
		DatasetRowColumn datasetRowColumn = null;
		Object val = null;

		if (keyColNames == null) {
			debug(-2, "fillKeys: Dataset '"
					+ getDatasetInfo().getDatasetName() + "' has no keys ");

			throw new Exception("Dataset '"
					+ getDatasetInfo().getDatasetName() + "' has no keys ");
		}

		for (int i = 0; i < keyColNames.length; i++) {
			if (exprSection != null && isExpression(exprSection, keyNames[i]))
				continue;
			val = null;
			datasetRowColumn = datasetRow
					.getDatasetRowColumn(keyColNames[i]);
			// A key that is not a dataset column is taken from the dataset properties; a null
			// there ends the fill with an exception.
			if (datasetRowColumn == null) {
				// hmm, not a column in the dataset? Try the properties:
				val = getDatasetProps().get(keyColNames[i]);
				if (val == null) {
					debug(-2, "fillKeys: Dataset '"
							+ getDatasetInfo().getDatasetName()
							+ "' no value for key: " + keyColNames[i]);

					throw new Exception("Dataset '"
							+ getDatasetInfo().getDatasetName()
							+ "' no value for key: " + keyColNames[i]);
				}
			} else {
				val = datasetRowColumn.getValue();
			}

			debug(0, "fillKeys " + keyColNames[i] + " = " + val);

			// JDBC parameters are 1-based; with offset 1 the first bound key is parameter 2.
			st.setObject(++offset, val);
		}
	}

	/**
	 * Like fillKeys; returns the number of parameters bound.
	 */
	private int fillColumns(PreparedStatement st, String exprSection, String[] names,
			String[] colNames, DatasetRow newDatasetRow) throws Exception {
		int n = 0;

		DatasetRowColumn newDatasetRowColumn = null;
		Object val = null;

		if (colNames == null) {
			debug(-2, "fillColumns: Dataset '"
					+ getDatasetInfo().getDatasetName()
					+ "' has no columns (unable to insert a single row!)");

			throw new Exception("Dataset '"
					+ getDatasetInfo().getDatasetName()
					+ "' has no columns (unable to insert a single row!)");
		}

		for (int i = 0; i < colNames.length; i++) {
			if (isExpression(exprSection, names[i]))
				continue;
			val = null;
			newDatasetRowColumn = newDatasetRow
					.getDatasetRowColumn(colNames[i]);
			if (newDatasetRowColumn == null) {
				// hmm, not a column in the dataset? Try the properties:
				val = getDatasetProps().get(colNames[i]);
				if (val == null) {
					debug(-2, "fillColumns: Dataset '"
							+ getDatasetInfo().getDatasetName()
							+ "' no value for column: " + colNames[i]);

					throw new Exception("Dataset '"
							+ getDatasetInfo().getDatasetName()
							+ "' no value for column: " + colNames[i]);
				}
			} else {
				val = newDatasetRowColumn.getValue();
			}

			// A null value is bound as an empty string, not as SQL NULL.
			if (val == null)
				val = "";

			debug(0, "fillColumns " + colNames[i] + " = " + val);

			st.setObject(++n, val);
		}
		return n;
	}

	/**
	 * The first pass must finish before any ref dataset loads, so properties from every column of
	 * the row, including later ones, are in refProps. Entries gather across rows and are only
	 * dropped in close.
	 */
	private void checkRefs(DatasetRow _datasetRow) {
		DatasetRowColumn c;

		for (int i = 0; i < _datasetRow.getNumberColumns(); i++) {
			c = _datasetRow.getDatasetRowColumn(i);
			Object value = c.getValue();
			if (value != null) {
				// every property for a ref lookup is added to the ref property:
				refProps.put(c.getDatasetColumn().getName(), value);
			}
		}

		for (int i = 0; i < _datasetRow.getNumberColumns(); i++) {
			c = _datasetRow.getDatasetRowColumn(i);
			Object value = c.getValue();
			// A String value that names a ref is replaced by the first-column values of the ref
			// dataset's rows, joined as "a, b". An empty result becomes "". The first column of
			// ref rows is cast to String.
			if (value != null && value instanceof String
					&& ((JDBCDatasetInfo) getDatasetInfo())
							.isDatasetInfoRef((String) value)) {
				// does the ref dataset exist yet? If not, we need to create it:
				if (refDatasets[i] == null) {
					// created ref dataset with a hashtable of properties from
					// all columns of current row:
					refDatasets[i] = DatasetFactory
							.Singleton()
							.createDataset(
									((JDBCDatasetInfo) getDatasetInfo())
											.getDatasetInfoNameFromRef((String) value),
									refProps);

					debug(0, "checkRefs, created " + refDatasets[i]);
				}

				// now load the dataset:
				refDatasets[i].loadDataset();

				// now get the result and put it all in one line, seperated by
				// commas:
				Vector v = refDatasets[i].getDatasetRows();
				if (v.size() != 0) {
					DatasetRow drow;
					StringBuffer refValue = new StringBuffer(40);
					for (int j = 0; j < v.size(); j++) {
						drow = (DatasetRow) v.elementAt(j);
						if (j > 0)
							refValue.append(", ");
						refValue
								.append((String) (drow.getDatasetRowColumn(0)
										.getValue()));
					}

					debug(0, "checkRefs, refValue = " + refValue);

					c.setValue(refValue.toString());
				} else {
					c.setValue("");
				}
			}
		}
	}

	public void setVirtualRows(Vector virtTopRows, Vector virtBottomRows) {
		debug(0, "setVirtualRows, top = " + virtTopRows);
		debug(0, "setVirtualRows, bot = " + virtBottomRows);

		virtTopDatasetRows = virtTopRows;
		virtBottomDatasetRows = virtBottomRows;
	}

	/**
	 * A null argument restores the full set. Either way a full update event is sent.
	 */
	public void subtractRows(Vector rows) {
		DatasetRow cmpRow, row;
		boolean found;

		debug(0, "subtractRows: " + rows);

		if (rows != null) {

			// The backup holds the full set and is taken only once, so each call filters from the
			// full set rather than from an earlier result; subtracting {A} and then {B} leaves
			// only B removed. A load drops it and a delete takes the row out of it too.
			if (backupDatasetRows == null)
				backupDatasetRows = (Vector) datasetRows.clone();

			datasetRows.clear();

			for (int i = 0; i < backupDatasetRows.size(); i++) {
				cmpRow = (DatasetRow) backupDatasetRows.elementAt(i);
				found = false;

				for (int j = 0; j < rows.size(); j++) {
					row = (DatasetRow) rows.elementAt(j);

					if (cmpRow.equals(row)) {
						found = true;
						break;
					}
				}

				if (!found)
					datasetRows.addElement(cmpRow);
			}
		} else if (backupDatasetRows != null) {
			// restore the full set and drop the backup so it isn't shared:
			datasetRows = backupDatasetRows;
			backupDatasetRows = null;
		}

		// send full update:
		fireDatasetEvent(new DatasetEvent(this, DatasetEvent.DATASET_CHANGED, -1, -1, -1));
	}

	public void loadDatasetNewSQL() {
		// New SQL was set, close old statement:
		try {
			if (selectDatasetStmt != null) {
				selectDatasetStmt.close();
				selectDatasetStmt = null;
			}
		} catch (Exception e) {
		}

		// now do the normal loadDataset:
		this.loadDataset();
	}

	/**
	 * Events: DATASET_LOAD_BEGIN announces a load with the previous row count as estimate,
	 * DATASET_LOAD_PROGRESS reports each added row, DATASET_LOAD_END ends the load.
	 * DATASET_CHANGED is always sent, even with no connection or after an exception.
	 */
	public void loadDataset() {
		int numLoadedRows = 0;

		try {
			// rows load start, with the expected number of rows:
			fireDatasetEvent(new DatasetEvent(this, DatasetEvent.DATASET_LOAD_BEGIN, -1, -1,
					lastNumberRows));

			datasetRows.clear();
			// the reloaded rows are the full set, so an older backup is stale:
			backupDatasetRows = null;

			Connection con = JDBCConnectionRegistry.Singleton().getConnection();
			// only load while a connection is established:
			if (con != null && !con.isClosed()) {

				// The select is prepared once and reused; loadDatasetNewSQL closes it so new SQL
				// gets prepared here.
				if (selectDatasetStmt == null) {
					String sql = ((JDBCDatasetInfo) getDatasetInfo())
							.getSelectDatasetStatement();
					debug(0, "loadDataset, sql = " + sql);
					selectDatasetStmt = con.prepareStatement(sql);
				}

				fillParam(selectDatasetStmt);

				boolean afterRow = true;

				if (getStartAfterRow() != null)
					afterRow = false;

				ResultSet rs = selectDatasetStmt.executeQuery();
				DatasetRowColumn drc;
				while (rs.next()) {
					DatasetRow datasetRow = createRow();

					// Result column i+1 fills dataset column i, so the select list must follow the
					// dataset column order.
					for (int i = 0; i < datasetRow.getNumberColumns(); i++) {
						drc = datasetRow.getDatasetRowColumn(i);
						Object value = rs.getObject(i + 1);
						drc.setValue(value);
					}

					// Refs are resolved before the stop and start comparisons, so those compare
					// the substituted values.
					checkRefs(datasetRow);

					if (getStopBeforeRow() != null) {
						// The stop row itself is never added and ends the load.
						if (datasetRow.equals(getStopBeforeRow())) {
							break;
						}
					}

					datasetRows.addElement(datasetRow);

					// rows load progress:
					fireDatasetEvent(new DatasetEvent(this, DatasetEvent.DATASET_LOAD_PROGRESS, -1, -1,
							numLoadedRows++));

					// determine when to start (if necessary)
					// we need to test for afterRow:
					// if set then look only for the afterRow,
					// if not set, we can skip this checking completely
					if (getStartAfterRow() != null && !afterRow) {
						// set afterRow flag if we found the row,
						// still continue though, so we get more rows in addition:
						afterRow = datasetRow.equals(getStartAfterRow());
						// The start row and every row before it are dropped; if the start row
						// never appears, all rows stay. numLoadedRows still counts the dropped
						// rows.
						if (afterRow) {
							// if row found - clear datasetRows, they shouldn't be
							// included!
							datasetRows.clear();
						}
					}
				}

				debug(0, "loadDataset, loaded rows: " + numLoadedRows);

				lastNumberRows = numLoadedRows;

				rs.close();

				// rows load finished:
				fireDatasetEvent(new DatasetEvent(this, DatasetEvent.DATASET_LOAD_END, -1, -1, -1));
			}
		} catch (Exception e) {
			debug(-2, "loadDataset: " + e.getMessage());
		}

		// send full update:
		fireDatasetEvent(new DatasetEvent(this, DatasetEvent.DATASET_CHANGED, -1, -1, -1));
	}

	public void loadRow(int pos) {
		try {
			Connection con = JDBCConnectionRegistry.Singleton().getConnection();
			if (con == null || con.isClosed()) {
				// nothing to do while no connection is established:
				return;
			}

			if (selectRowStmt == null) {
				String sql = ((JDBCDatasetInfo) getDatasetInfo())
						.getSelectRowStatement();
				debug(0, "loadRow " + pos + ", sql = " + sql);
				selectRowStmt = con.prepareStatement(sql);
			}

			DatasetRow datasetRow = getDatasetRow(pos);

			// fill the keys in to get the current data row:
			fillKeys(selectRowStmt, 0, null, null, ((JDBCDatasetInfo)getDatasetInfo()).getSelectKeyMaps(((JDBCDatasetInfo) getDatasetInfo())
					.getSelectKeys()), datasetRow);

			// fetch data:
			ResultSet rs = selectRowStmt.executeQuery();
			if (rs.next()) {

				// set data in datasetRow:
				for (int i = 0; i < datasetRow.getNumberColumns(); i++) {
					DatasetRowColumn drc = datasetRow.getDatasetRowColumn(i);
					Object value = rs.getObject(i + 1);
					drc.setValue(value);
				}

				// check if columns have references to other datasets:
				checkRefs(datasetRow);
			}

			rs.close();

			// row update:
			fireDatasetEvent(new DatasetEvent(this, DatasetEvent.ROW_CHANGED, pos, pos, -1));

		} catch (Exception e) {
			debug(-2, "loadRow " + pos + ": " + e.getMessage());
		}
	}

	public void loadRows(int pos1, int pos2) {
		debug(0, "loadRows " + pos1 + " to " + pos2);

		// Both ends are inclusive.
		for (int i = pos1; i <= pos2; i++) {
			loadRow(i);
		}
	}

	public int getNumberDatasetRows() {
		return virtTopDatasetRows.size() + datasetRows.size()
				+ virtBottomDatasetRows.size();
	}

	/**
	 * Returns a new Vector; changes to it do not touch the internal sections.
	 */
	public Vector getDatasetRows() {
		Vector v = new Vector();
		v.addAll(virtTopDatasetRows);
		v.addAll(datasetRows);
		v.addAll(virtBottomDatasetRows);
		return v;
	}

	/**
	 * Like findDatasetRowIndex, this returns an index within the matching section, found via
	 * equals through indexOf.
	 */
	public int getDatasetRowIndex(DatasetRow row) {
		int idx = virtTopDatasetRows.indexOf(row);
		if (idx == -1) {
			idx = datasetRows.indexOf(row);
		}
		if (idx == -1) {
			idx = virtBottomDatasetRows.indexOf(row);
		}
		return idx;
	}

	/**
	 * Positions run through top rows, then loaded rows, then bottom rows; with 2 top and 10 loaded
	 * rows, pos 12 gives bottom row 0. The result is also kept as lastDatasetRow.
	 */
	public DatasetRow getDatasetRow(int pos) {
		if (pos < virtTopDatasetRows.size())
			lastDatasetRow = (DatasetRow) virtTopDatasetRows.elementAt(pos);
		else if (pos < virtTopDatasetRows.size() + datasetRows.size())
			lastDatasetRow = (DatasetRow) datasetRows
					.elementAt(pos - virtTopDatasetRows.size());
		else
			lastDatasetRow = (DatasetRow) virtBottomDatasetRows
					.elementAt(pos - virtTopDatasetRows.size()
							- datasetRows.size());

		return lastDatasetRow;
	}

	public DatasetRow getLastDatasetRow() {
		return lastDatasetRow;
	}

	public boolean hasDatasetRow(DatasetRow datasetRow) {
		if (virtTopDatasetRows.indexOf(datasetRow) == -1
				&& datasetRows.indexOf(datasetRow) == -1
				&& virtBottomDatasetRows.indexOf(datasetRow) == -1) {
			return false;
		}
		return true;
	}

	/**
	 * The returned index is relative to the section where the row matched, not the combined
	 * position; a match at datasetRows element 0 returns 0 even when top rows exist.
	 */
	public int findDatasetRowIndex(DatasetRow datasetRow) {
		int idx = -1;
		DatasetRow row;

		debug(0, "findDatasetRowIndex: " + datasetRow);

		for (int i = 0; i < virtTopDatasetRows.size(); i++) {
			row = (DatasetRow) virtTopDatasetRows.elementAt(i);
			if (datasetRow.equals(row)) {
				idx = i;
				break;
			}
		}

		if (idx == -1) {
			for (int j = 0; j < datasetRows.size(); j++) {
				DatasetRow loadedRow = (DatasetRow) datasetRows.elementAt(j);
				if (datasetRow.equals(loadedRow)) {
					idx = j;
					break;
				}
			}

			if (idx == -1) {
				for (int l = 0; l < virtBottomDatasetRows.size(); l++) {
					DatasetRow bottomRow = (DatasetRow) virtBottomDatasetRows
							.elementAt(l);
					if (datasetRow.equals(bottomRow)) {
						idx = l;
						break;
					}
				}
			}
		}

		return idx;
	}

	public DatasetRow createRow() {
		debug(0, "createRow");
		Vector drcs = new Vector();
		for (int i = 0; i < getNumberDatasetColumns(); i++) {
			drcs.addElement(new DatasetRowColumn(getDatasetColumn(i)));
		}
		return new DatasetRow(drcs);
	}

	public void addRow(DatasetRow newDatasetRow) throws Exception {
		debug(0, "addRow: " + newDatasetRow);

		Connection con = JDBCConnectionRegistry.Singleton().getConnection();
		if (con == null || con.isClosed()) {
			// nothing to do while no connection is established:
			return;
		}

		if (insertStmt == null) {
			String sql = ((JDBCDatasetInfo) getDatasetInfo())
					.getInsertStatement();
			debug(0, "addRow, sql = " + sql);
			insertStmt = con.prepareStatement(sql);
		}

		// now inserts column values:
		fillColumns(insertStmt, "insert.column", ((JDBCDatasetInfo) getDatasetInfo()).getInsertColumns(),
				((JDBCDatasetInfo) getDatasetInfo()).getInsertColumnMaps(((JDBCDatasetInfo) getDatasetInfo())
				.getInsertColumns()), newDatasetRow);

		// The insert changes the set, so everything is reloaded and listeners get the full load
		// events.
		insertStmt.executeUpdate();

		// new dataset, reload everything:
		loadDataset();
	}

	/**
	 * Only the database is changed; datasetRows and listeners are not touched.
	 */
	public void addRowDatabaseOnly(DatasetRow newDatasetRow) throws Exception {
		debug(0, "addRowDatabaseOnly: " + newDatasetRow);

		Connection con = JDBCConnectionRegistry.Singleton().getConnection();
		if (con == null || con.isClosed()) {
			// nothing to do while no connection is established:
			return;
		}

		if (insertStmt == null) {
			String sql = ((JDBCDatasetInfo) getDatasetInfo())
					.getInsertStatement();
			debug(0, "addRowDatabaseOnly, sql = " + sql);
			insertStmt = con.prepareStatement(sql);
		}

		// now inserts column values:
		fillColumns(insertStmt, "insert.column", ((JDBCDatasetInfo) getDatasetInfo()).getInsertColumns(),
				((JDBCDatasetInfo) getDatasetInfo()).getInsertColumnMaps(((JDBCDatasetInfo) getDatasetInfo())
				.getInsertColumns()), newDatasetRow);

		insertStmt.executeUpdate();
	}

	public void deleteRow(int pos) throws Exception {
		debug(0, "deleteRow " + pos);

		Connection con = JDBCConnectionRegistry.Singleton().getConnection();
		if (con == null || con.isClosed()) {
			// nothing to do while no connection is established:
			return;
		}

		if (deleteStmt == null) {
			String deleteSQL = ((JDBCDatasetInfo) getDatasetInfo())
					.getDeleteStatement();
			debug(0, "deleteRow " + pos + ", sql = " + deleteSQL);
			deleteStmt = con.prepareStatement(deleteSQL);
		}

		DatasetRow datasetRow = getDatasetRow(pos);

		debug(0, "deleteRow delete = " + datasetRow);

		fillKeys(deleteStmt, 0, "delete.key", ((JDBCDatasetInfo) getDatasetInfo()).getDeleteKeys(),
				((JDBCDatasetInfo) getDatasetInfo()).getDeleteKeyMaps(((JDBCDatasetInfo) getDatasetInfo())
				.getDeleteKeys()), datasetRow);

		deleteStmt.executeUpdate();

		// Maps the combined position to an index in datasetRows by subtracting the top rows; with
		// 2 top rows, pos 5 removes datasetRows element 3.
		datasetRows.removeElementAt(pos - virtTopDatasetRows.size());
		if (backupDatasetRows != null)
			backupDatasetRows.removeElement(datasetRow);

		// row deleted:
		fireDatasetEvent(new DatasetEvent(this, DatasetEvent.ROW_DELETED, pos, pos, -1));
	}

	public void updateRow(int pos) throws Exception {
		debug(0, "updateRow " + pos);

		DatasetRow datasetRow = getDatasetRow(pos);

		// if the row isn't dirty, then we don't do anything:
		if (!datasetRow.isDirty())
			return;

		// The dirty check comes first, so a clean row needs no connection.
		Connection con = JDBCConnectionRegistry.Singleton().getConnection();
		if (con == null || con.isClosed()) {
			// nothing to do while no connection is established:
			return;
		}

		DatasetRowColumn c;
		// Each dirty column gets its own prepared update, closed after use. A column is marked
		// clean only after its update ran, so an exception leaves later columns and the row dirty.
		for (int i = 0; i < datasetRow.getNumberColumns(); i++) {
			c = datasetRow.getDatasetRowColumn(i);
			// only update if the column has changed...
			if (c.isDirty()) {
				String colName = c.getDatasetColumn().getName();
				String updateSQL = ((JDBCDatasetInfo) getDatasetInfo())
						.getUpdateStatement(colName);
				debug(0, "updateRow " + pos + ", sql = " + updateSQL);
				PreparedStatement st = con.prepareStatement(updateSQL);

				int n = fillColumns(st, "update.column", new String[] { colName },
						new String[] { colName }, datasetRow);

				// Parameter 1 holds the new column value from fillColumns (unless an expression
				// gives it), so the keys start after the n parameters it bound.
				fillKeys(st, n, "update.column." + colName + ".key",
						((JDBCDatasetInfo) getDatasetInfo()).getUpdateKeys(colName),
						((JDBCDatasetInfo) getDatasetInfo()).getUpdateKeyMaps(colName,
						((JDBCDatasetInfo) getDatasetInfo()).getUpdateKeys(colName)),
						datasetRow);

				st.executeUpdate();
				st.close();

				// set the column to be clean again:
				c.setDirty(false);
			}
		}

		// clear dirty flag in row:
		datasetRow.clearDirty();

		// row update:
		fireDatasetEvent(new DatasetEvent(this, DatasetEvent.ROW_CHANGED, pos, pos, -1));
	}

	/**
	 * DATASET_CLOSING is sent before cleanup and DATASET_CLOSED before the listeners are removed,
	 * so listeners receive both.
	 */
	public void close() {
		// closing:
		fireDatasetEvent(new DatasetEvent(this, DatasetEvent.DATASET_CLOSING, -1, -1, -1));

		super.close();

		// some cleanup:
		JDBCConnectionRegistry.Singleton().removeJDBCConnectionListener(this);

		datasetRows.clear();
		virtTopDatasetRows.clear();
		virtBottomDatasetRows.clear();

		// destroy propertyRef info:
		refProps = null;

		// destroy other refDatasets:
		if (refDatasets != null) {
			for (int i = 0; i < refDatasets.length; i++) {
				if (refDatasets[i] != null)
					refDatasets[i].close();
			}
		}

		try {
			if (selectDatasetStmt != null)
				selectDatasetStmt.close();
			if (selectRowStmt != null)
				selectRowStmt.close();
			if (deleteStmt != null)
				deleteStmt.close();
			if (insertStmt != null)
				insertStmt.close();
		} catch (Exception ignored) {
		}

		// closed:
		fireDatasetEvent(new DatasetEvent(this, DatasetEvent.DATASET_CLOSED, -1, -1, -1));

		removeAllDatasetListeners();
	}

	// called from jdbcConnectionRegistry
	public void performJDBCConnectionAction(JDBCConnectionEvent e) {
		debug(0, "performJDBCConnectionAction, connected = " + e.isConnected());

		if (e.isConnected()) {
			// now we have a connection, so load dataset:
			loadDataset();
		} else {
			datasetRows.clear();

			// Statements of the lost connection are dropped so the next call prepares them on a
			// new connection.
			selectDatasetStmt = null;
			selectRowStmt = null;
			deleteStmt = null;
			insertStmt = null;

			// send full update:
			fireDatasetEvent(new DatasetEvent(this, DatasetEvent.DATASET_CHANGED, -1, -1, -1));
		}
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(32);
		sb.append("JDBCDataset ").append(
				((JDBCDatasetInfo) getDatasetInfo()).getDatasetName());
		return sb.toString();
	}
}
