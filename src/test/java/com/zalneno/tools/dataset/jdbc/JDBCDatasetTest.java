/*
 * Tests JDBCDataset against a fresh in-memory H2 database per test, whose orders table holds four
 * rows of shop A. It also covers the Swing models built on those datasets: the table model with
 * its column filters and editors, and the dependent combo box model. PROPS defines the datasets
 * and the table model. setUp installs PROPS in the DatasetFactory singleton and sets the registry
 * connection, which tearDown clears before closing. Datasets are created by name through the
 * factory and loaded by load(). Results are checked both through the dataset and straight from the
 * database with query().
 */
package com.zalneno.tools.dataset.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalneno.tools.dataset.DatasetFactory;
import com.zalneno.tools.dataset.DatasetRow;
import com.zalneno.tools.dataset.model.DatasetComboBoxCellRenderer;
import com.zalneno.tools.dataset.model.DatasetComboBoxModel;
import com.zalneno.tools.dataset.model.DatasetTableColumnFilter;
import com.zalneno.tools.dataset.model.DatasetTableModel;
import com.zalneno.tools.jdbc.JDBCConnectionRegistry;
import com.zalneno.tools.jdbc.event.JDBCConnectionEvent;
import com.zalneno.tools.jdbc.event.JDBCConnectionListener;
import com.zalneno.tools.prop.StructuredProperties;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JDBCDatasetTest {
	// shop is written by expressions on insert, update and delete; name's update is an expression
	static final String PROPS = "datasetinfo.orders.select.column.names=id,name,qty,shop\n"
			+ "datasetinfo.orders.select.table.names=orders\n"
			+ "datasetinfo.orders.select.where=qty >= ?\n"
			+ "datasetinfo.orders.select.param.names=minqty\n"
			+ "datasetinfo.orders.select.order.names=id\n"
			+ "datasetinfo.orders.select.key.names=id\n"
			+ "datasetinfo.orders.insert.table=orders\n"
			+ "datasetinfo.orders.insert.column.names=id,name,qty,shop\n"
			+ "datasetinfo.orders.insert.column.shop.expression='A'\n"
			+ "datasetinfo.orders.delete.table=orders\n"
			+ "datasetinfo.orders.delete.key.names=id,shop\n"
			+ "datasetinfo.orders.delete.key.shop.expression='A'\n"
			+ "datasetinfo.orders.update.column.qty.table=orders\n"
			+ "datasetinfo.orders.update.column.qty.key.names=id,shop\n"
			+ "datasetinfo.orders.update.column.qty.key.shop.expression='A'\n"
			+ "datasetinfo.orders.update.column.name.table=orders\n"
			+ "datasetinfo.orders.update.column.name.expression=UPPER(name)\n"
			+ "datasetinfo.orders.update.column.name.key.names=id\n"
			+ "datasetinfo.sizes.select.column.names=code,label\n"
			+ "datasetinfo.sizes.select.table.names=sizes\n"
			+ "datasetinfo.sizes.select.where=name = ?\n"
			+ "datasetinfo.sizes.select.param.names=name\n"
			+ "datasetinfo.sizes.select.order.names=code\n"
			+ "datasetinfo.some.select.column.names=id\n"
			+ "datasetinfo.some.select.table.names=orders\n"
			+ "datasetinfo.some.select.where=qty > 5 OR id = 2\n"
			+ "datasetinfo.some.select.order.names=id\n"
			+ "datasetinfo.tally.select.column.names=n\n"
			+ "datasetinfo.tally.select.column.n.expression=COUNT(*)\n"
			+ "datasetinfo.tally.select.table.names=orders\n"
			+ "datasetinfo.tally.select.having=COUNT(*) > 1\n"
			+ "datasetinfo.tally.select.order.names=n\n"
			+ "datasetinfo.shops.select.column.names=code,label\n"
			+ "datasetinfo.shops.row.names=a\n"
			+ "datasetinfo.shops.row.a.column.code=A\n"
			+ "datasetinfo.shops.row.a.column.label=Alpha\n"
			+ "datasettablemodel.orders.column.names=id,name,qty,shop\n"
			+ "datasettablemodel.orders.column.id.class=java.lang.Integer\n"
			+ "datasettablemodel.orders.column.name.class=java.lang.String\n"
			+ "datasettablemodel.orders.column.name.filter=true\n"
			+ "datasettablemodel.orders.column.name.header=Name\n"
			+ "datasettablemodel.orders.column.qty.class=java.lang.Integer\n"
			+ "datasettablemodel.orders.column.qty.filter=true\n"
			+ "datasettablemodel.orders.column.qty.header=Qty\n"
			+ "datasettablemodel.orders.column.qty.editable=true\n"
			+ "datasettablemodel.orders.column.shop.class=combo,shops\n";

	/**
	 * Gives each test a new database name, ds0, ds1 and so on, so no table or row carries over
	 * from an earlier test.
	 */
	static int dbCount = 0;
	Connection con;

	@Before
	public void setUp() throws Exception {
		Properties p = new Properties();
		p.load(new StringReader(PROPS));
		DatasetFactory.Singleton().setStructuredProperties(new StructuredProperties(p));
		con = DriverManager.getConnection("jdbc:h2:mem:ds" + (dbCount++));
		Statement st = con.createStatement();
		st.execute("CREATE TABLE orders (id INT PRIMARY KEY, name VARCHAR(20), qty INT, shop VARCHAR(2))");
		st.close();
		// Ids 1 to 4 with qty 10, 3, 7 and 0. Every row is written with shop A, the value the
		// delete and qty update keys compare with through their expressions.
		Object[][] rows = {{1, "bolt", 10}, {2, "nut", 3}, {3, "bracket", 7}, {4, "screw", 0}};
		PreparedStatement insert = con.prepareStatement("INSERT INTO orders VALUES (?, ?, ?, ?)");
		for (int i = 0; i < rows.length; i++) {
			for (int j = 0; j < 3; j++)
				insert.setObject(j + 1, rows[i][j]);
			insert.setString(4, "A");
			insert.executeUpdate();
		}
		// The registry is a singleton, so every dataset the factory creates during the test uses
		// this connection.
		JDBCConnectionRegistry.Singleton().setConnection(con);
	}

	@After
	public void tearDown() throws Exception {
		// The singleton registry is cleared before the connection closes, so the next test starts
		// from a registry without this connection.
		JDBCConnectionRegistry.Singleton().setConnection(null);
		con.close();
	}

	/**
	 * A null minqty leaves the where parameter unset; the first test shows such a load returns no
	 * rows.
	 */
	JDBCDataset load(Integer minqty) {
		Hashtable params = new Hashtable();
		if (minqty != null)
			params.put("minqty", minqty);
		JDBCDataset ds = (JDBCDataset) DatasetFactory.Singleton().createDataset("orders", params);
		ds.loadDataset();
		return ds;
	}

	/**
	 * Reads column 0, the id, of each row and joins the ids with spaces; an empty dataset gives an
	 * empty string.
	 */
	String ids(JDBCDataset ds) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < ds.getNumberDatasetRows(); i++)
			sb.append(ds.getDatasetRow(i).getDatasetRowColumn(0).getValue()).append(' ');
		return sb.toString().trim();
	}

	/**
	 * Binds params in order and returns the first column of every result row as a space-separated
	 * string.
	 */
	String query(String sql, Object... params) throws Exception {
		PreparedStatement st = con.prepareStatement(sql);
		for (int i = 0; i < params.length; i++)
			st.setObject(i + 1, params[i]);
		ResultSet rs = st.executeQuery();
		StringBuffer sb = new StringBuffer();
		while (rs.next())
			sb.append(rs.getString(1)).append(' ');
		st.close();
		return sb.toString().trim();
	}

	@Test
	public void loadsTheRowsOfItsParameter() {
		// minqty 1 keeps qty 10, 3 and 7 (ids 1 to 3); minqty 5 keeps only 10 and 7 (ids 1 and 3).
		assertEquals("1 2 3", ids(load(Integer.valueOf(1))));
		assertEquals("1 3", ids(load(Integer.valueOf(5))));
		// a missing parameter loads nothing
		assertEquals("", ids(load(null)));
	}

	@Test
	public void writesUpdatesInsertsAndDeletesBack() throws Exception {
		JDBCDataset ds = load(Integer.valueOf(1));
		DatasetRow row = ds.getDatasetRow(0);
		row.getDatasetRowColumn("qty").setValue(Integer.valueOf(12));
		// The column is marked dirty before updateRow. updateRow then writes it through the qty
		// update keyed by id and shop 'A' and clears the row's dirty state.
		row.getDatasetRowColumn("qty").setDirty(true);
		ds.updateRow(0);
		assertFalse(row.isDirty());
		assertEquals("12", query("SELECT qty FROM orders WHERE id = ?", 1));
		// the new value of name comes from the expression, so only the key is bound
		ds.getDatasetRow(1).getDatasetRowColumn("name").setValue("x");
		ds.getDatasetRow(1).getDatasetRowColumn("name").setDirty(true);
		ds.updateRow(1);
		// UPPER(name) runs over the stored value nut, so the x set in the row never reaches the
		// table.
		assertEquals("NUT", query("SELECT name FROM orders WHERE id = ?", 2));

		row = ds.createRow();
		row.getDatasetRowColumn("id").setValue(Integer.valueOf(5));
		row.getDatasetRowColumn("name").setValue("washer");
		row.getDatasetRowColumn("qty").setValue(Integer.valueOf(4));
		// addRow both inserts into the table and appends the row; shop gets 'A' from the insert
		// expression though the row never set it.
		ds.addRow(row);
		assertEquals("1 2 3 5", ids(ds));
		assertEquals("A", query("SELECT shop FROM orders WHERE id = ?", 5));

		// After the insert the rows are 1 2 3 5, so index 2 is id 3. The table still has id 4,
		// which this dataset never loaded because its qty 0 is below 1.
		ds.deleteRow(2);
		assertEquals("1 2 5", ids(ds));
		assertEquals("1 2 4 5", query("SELECT id FROM orders ORDER BY id"));
	}

	// a where with OR keeps its meaning under an extension, and HAVING comes before ORDER BY
	@Test
	public void theSelectKeepsItsWhereAndHaving() {
		// some selects qty > 5 OR id = 2, ids 1 to 3. With the extension only 2 (qty 3) and 3 (qty
		// 7) remain. Without brackets, qty > 5 OR id = 2 AND qty < 9 would still give 1 2 3.
		JDBCDataset ds = (JDBCDataset) DatasetFactory.Singleton().createDataset("some", new Hashtable());
		((JDBCDatasetInfo) ds.getDatasetInfo()).setWhereExtension("qty < 9");
		ds.loadDataset();
		assertEquals("2 3", ids(ds));
		ds = (JDBCDataset) DatasetFactory.Singleton().createDataset("tally", new Hashtable());
		ds.loadDataset();
		// COUNT(*) over all four orders gives one row of 4, which passes HAVING COUNT(*) > 1.
		assertEquals("4", ids(ds));
	}

	// a row deleted while rows are subtracted stays gone on restore; a row added (a reload) since
	// the first subtraction is kept by the next one
	@Test
	public void subtractingFollowsDeletesAndReloads() throws Exception {
		JDBCDataset ds = load(Integer.valueOf(1));
		Vector first = new Vector();
		first.addElement(ds.getDatasetRow(0));
		// Subtracting id 1 hides it; deleting index 0 then removes id 2, the first visible row,
		// and subtractRows(null) brings the hidden row back, giving 1 3.
		ds.subtractRows(first);
		ds.deleteRow(0);
		ds.subtractRows(null);
		assertEquals("1 3", ids(ds));
		ds.subtractRows(first);
		DatasetRow row = ds.createRow();
		row.getDatasetRowColumn("id").setValue(Integer.valueOf(5));
		row.getDatasetRowColumn("name").setValue("washer");
		row.getDatasetRowColumn("qty").setValue(Integer.valueOf(4));
		ds.addRow(row);
		// The second subtraction hides id 1 again, leaving 3. After id 5 is added, the third
		// subtraction with the same vector keeps 5, giving 3 5.
		ds.subtractRows(first);
		assertEquals("3 5", ids(ds));
	}

	@Test
	public void loadRowReadsARowChangedBehindTheDataset() throws Exception {
		JDBCDataset ds = load(Integer.valueOf(1));
		PreparedStatement st = con.prepareStatement("UPDATE orders SET name = ?, qty = ? WHERE id = ?");
		st.setString(1, "hexbolt");
		st.setInt(2, 11);
		st.setInt(3, 1);
		st.executeUpdate();
		// The update went straight through JDBC, so the dataset still holds bolt and 10 until
		// loadRow reads row 0 again.
		ds.loadRow(0);
		assertEquals("hexbolt", ds.getDatasetRow(0).getDatasetRowColumn("name").getValue());
		assertEquals(11, ds.getDatasetRow(0).getDatasetRowColumn("qty").getValue());
	}

	@Test
	public void filtersExtendTheWhereAndReload() {
		JDBCDataset ds = load(Integer.valueOf(0));
		DatasetTableModel model = new DatasetTableModel("orders", ds);
		JTable table = new JTable(model);
		// This call is what puts DatasetTableColumnFilter objects into the column headers, which
		// header() later casts.
		model.modifyColumnModel(table.getColumnModel());
		assertEquals(4, model.getRowCount());
		// Column 3 is shop, a combo over shops, so its tooltip shows the label Alpha for the
		// stored code A.
		assertEquals("Alpha", model.getToolTip(0, 3));

		DatasetTableColumnFilter nameFilter = header(table, 1);
		((DatasetStringColumnFilter) nameFilter.getDatasetColumnFilter()).likeValue = "b%";
		// Clicking the name filter enables it. That ANDs a bracketed LIKE condition onto the where
		// and reloads, so with minqty 0 only bolt and bracket (ids 1 and 3) remain, and the model
		// follows.
		toggle(nameFilter);
		assertEquals("(qty >= ?) AND (name LIKE 'b%')", ((JDBCDatasetInfo) ds.getDatasetInfo()).getSelectWhere());
		assertEquals("1 3", ids(ds));
		assertEquals(2, model.getRowCount());

		toggle(nameFilter);
		DatasetTableColumnFilter qtyFilter = header(table, 2);
		qtyFilter.getDatasetColumnFilter().setOperator(">");
		toggle(qtyFilter);
		// With the name filter off and the qty filter on, id 4 (qty 0) drops out; turning it off
		// restores the configured where and all four rows.
		assertEquals("1 2 3", ids(ds));
		toggle(qtyFilter);
		assertEquals("qty >= ?", ((JDBCDatasetInfo) ds.getDatasetInfo()).getSelectWhere());
		assertEquals(4, model.getRowCount());

		// with Qty dragged before Name, a click on its filter button toggles its filter
		table.moveColumn(2, 1);
		// Calling header on the column now at index 2 gives that filter the table header too; the
		// filter at index 1 is now qty, sized and laid out so its button has a position.
		header(table, 2);
		qtyFilter = header(table, 1);
		Rectangle r = table.getTableHeader().getHeaderRect(1);
		qtyFilter.setSize(r.getSize());
		qtyFilter.doLayout();
		Component button = qtyFilter.getComponent(0);
		// The click goes to the table header, not the button, at the header rectangle's x plus the
		// button's offset. The header must map that point to the column shown there after the
		// move, so qty turns on and name stays off.
		table.getTableHeader().dispatchEvent(new MouseEvent(table.getTableHeader(), MouseEvent.MOUSE_CLICKED, 0, 0,
				r.x + button.getX() + 1, button.getY() + 1, 1, false));
		assertTrue(qtyFilter.getDatasetColumnFilter().isFilterEnabled());
		assertFalse(nameFilter.getDatasetColumnFilter().isFilterEnabled());
		// Turns the qty filter off again, leaving the where as configured.
		toggle(qtyFilter);
	}

	// a value the database refuses leaves the cell as stored, and no change is announced
	@Test
	public void aRefusedEditKeepsTheStoredValue() throws Exception {
		// The CHECK constraint makes the database refuse qty -1.
		con.createStatement().execute("ALTER TABLE orders ADD CHECK (qty >= 0)");
		DatasetTableModel model = new DatasetTableModel("orders", load(Integer.valueOf(0)));
		final Vector events = new Vector();
		model.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				events.addElement(e);
			}
		});
		// Row 0 is id 1 with qty 10, and column 2 is qty, the one column PROPS marks editable.
		model.setValueAt(Integer.valueOf(-1), 0, 2);
		assertEquals(10, model.getValueAt(0, 2));
		assertEquals(0, events.size());
		assertEquals("10", query("SELECT qty FROM orders WHERE id = ?", 1));
	}

	// the integer editor gives null only for an empty field
	@Test
	public void aTypedZeroIsStored() throws Exception {
		DatasetTableModel model = new DatasetTableModel("orders", load(Integer.valueOf(0)));
		JTable table = new JTable(model);
		model.modifyColumnModel(table.getColumnModel());
		table.editCellAt(0, 2);
		((JTextField) table.getEditorComponent()).setText("0");
		// Committing the edit goes through setValueAt, so both the cell and the stored qty must
		// read 0.
		table.getCellEditor().stopCellEditing();
		assertEquals(0, model.getValueAt(0, 2));
		assertEquals("0", query("SELECT qty FROM orders WHERE id = ?", 1));
		table.editCellAt(0, 2);
		((JTextField) table.getEditorComponent()).setText("");
		// An empty field gives null; the edit is left open, so nothing is written.
		assertNull(table.getCellEditor().getCellEditorValue());
	}

	// the sizes of each order depend on its name: the drop-down labels come from the edited row's list
	@Test
	public void aDependentDropDownShowsTheLabelsOfTheEditedRow() throws Exception {
		con.createStatement().execute("CREATE TABLE sizes (code VARCHAR(2), label VARCHAR(10), name VARCHAR(20))");
		PreparedStatement insert = con.prepareStatement("INSERT INTO sizes VALUES (?, ?, ?)");
		// Sizes link codes to order names: bolt has S, and nut has L and M, which the code order
		// puts as L then M.
		String[][] sizes = {{"S", "small", "bolt"}, {"L", "large", "nut"}, {"M", "medium", "nut"}};
		for (int i = 0; i < sizes.length; i++) {
			for (int j = 0; j < 3; j++)
				insert.setString(j + 1, sizes[i][j]);
			insert.executeUpdate();
		}
		// Order 5 has a null name and qty 4, so the load with minqty 1 makes it the fourth row,
		// index 3.
		con.createStatement().execute("INSERT INTO orders VALUES (5, NULL, 4, 'A')");
		// The combo list is the sizes dataset, whose name parameter is taken from the name column
		// of the active row.
		DatasetComboBoxModel model = new DatasetComboBoxModel(load(Integer.valueOf(1)), "sizes", "name");
		model.setActRow(1);
		JList list = new JList(model);
		DatasetComboBoxCellRenderer renderer = new DatasetComboBoxCellRenderer();
		// Row 1 is nut, so the list is L large and M medium, and element 0 renders as its label,
		// large.
		renderer.getListCellRendererComponent(list, model.getElementAt(0), 0, false, false);
		assertEquals("large", renderer.getText());
		// an order with no name has no sizes
		model.setActRow(3);
		assertEquals(0, model.getSize());
	}

	/**
	 * Returns the filter shown as the header of the column at view index col, after giving it the
	 * table's header.
	 */
	DatasetTableColumnFilter header(JTable table, int col) {
		DatasetTableColumnFilter f = (DatasetTableColumnFilter) table.getColumnModel().getColumn(col).getHeaderValue();
		f.setTableHeader(table.getTableHeader());
		return f;
	}

	/**
	 * doClick(0) fires the filter's first child, its button, at once without a pressed delay,
	 * which toggles that filter as a user click would.
	 */
	void toggle(DatasetTableColumnFilter f) {
		((AbstractButton) f.getComponent(0)).doClick(0);
	}

	@Test
	public void registryTellsListenersAndDatasetsFollow() throws Exception {
		final Vector events = new Vector();
		JDBCConnectionRegistry reg = JDBCConnectionRegistry.Singleton();
		reg.addJDBCConnectionListener(new JDBCConnectionListener() {
			public void performJDBCConnectionAction(JDBCConnectionEvent e) {
				events.addElement(Boolean.valueOf(e.isConnected()));
			}
		});
		// The listener was added first, so it sees every connection change from here on.
		JDBCDataset ds = load(Integer.valueOf(1));
		assertEquals(3, ds.getNumberDatasetRows());

		// Clearing the connection empties the dataset. Setting it again reloads it with the same
		// minqty 1, and the listener sees false then true.
		reg.setConnection(null);
		assertFalse(reg.isConnected());
		assertEquals(0, ds.getNumberDatasetRows());
		reg.setConnection(con);
		assertTrue(reg.isConnected());
		assertEquals("1 2 3", ids(ds));
		assertEquals("[false, true]", events.toString());

		// a closed dataset is no longer told
		ds.close();
		reg.setConnection(null);
		reg.setConnection(con);
		// Still empty after the connection is set again, unlike the reload above.
		assertEquals(0, ds.getNumberDatasetRows());
	}
}
