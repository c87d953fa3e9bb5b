/*
 * Tests DatasetSet, which presents the rows of several datasets as one indexed sequence, and
 * DynamicDatasetSet, which loads further datasets on a background switcher thread. Each test first
 * installs its own StructuredProperties in the DatasetFactory singleton, and the JDBC case also
 * gives the connection registry an in-memory H2 database. Listeners on a set receive indexes in
 * the set's numbering, not the member dataset's. The dynamic test uses latches and a counting
 * synchronizer to prove that only one switch runs at a time and that a failed switch clears the
 * running thread.
 */
package com.zalneno.tools.dataset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalneno.tools.dataset.event.DatasetEvent;
import com.zalneno.tools.dataset.event.DatasetListener;
import com.zalneno.tools.dataset.prop.PropertyDatasetInfo;
import com.zalneno.tools.jdbc.JDBCConnectionRegistry;
import com.zalneno.tools.prop.StructuredProperties;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DatasetSetTest {
	/**
	 * CHILD is a shared orders definition. Prefixing each line with datasetinfo.low. or
	 * datasetinfo.high. through the multiline ^ anchor makes two members that differ only in their
	 * where clause.
	 */
	static final String CHILD = "select.column.names=id,qty\n" + "select.table.names=orders\n"
			+ "select.order.names=id\n" + "delete.table=orders\n" + "delete.key.names=id\n";

	@Test
	public void staticSetIndexesAcrossItsDatasets() throws Exception {
		Properties p = new Properties();
		// both is of type static and lists low then high, and the row numbering below follows that
		// order.
		p.load(new StringReader("datasetinfo.both.type=static\n"
				+ "datasetinfo.both.datasetinfo.names=low,high\n"
				+ "datasetinfo.low.select.where=qty < 5\n" + "datasetinfo.high.select.where=qty >= 5\n"
				+ CHILD.replaceAll("(?m)^", "datasetinfo.low.") + CHILD.replaceAll("(?m)^", "datasetinfo.high.")));
		DatasetFactory.Singleton().setStructuredProperties(new StructuredProperties(p));
		Connection con = DriverManager.getConnection("jdbc:h2:mem:set");
		Statement st = con.createStatement();
		st.execute("CREATE TABLE orders (id INT PRIMARY KEY, qty INT)");
		PreparedStatement insert = con.prepareStatement("INSERT INTO orders VALUES (?, ?)");
		// Ids 1 to 4 get quantities 10, 3, 7 and 0, so low (qty < 5) holds ids 2 and 4 and high
		// holds ids 1 and 3, each ordered by id.
		int[] qty = {10, 3, 7, 0};
		for (int i = 0; i < qty.length; i++) {
			insert.setInt(1, i + 1);
			insert.setInt(2, qty[i]);
			insert.executeUpdate();
		}
		JDBCConnectionRegistry.Singleton().setConnection(con);

		DatasetSet set = (DatasetSet) DatasetFactory.Singleton().createDataset("both", new Hashtable());
		final Vector deleted = new Vector();
		set.addDatasetListener(new DatasetListener() {
			public void performDatasetAction(DatasetEvent e) {
				if (e.getType() == DatasetEvent.ROW_DELETED)
					deleted.addElement(Integer.valueOf(e.getFromRow()));
			}
		});
		set.loadDataset();
		// low (2, 4) comes first, then high (1, 3)
		assertEquals(4, set.getNumberDatasetRows());
		// Set index 2 is high's first row, id 1, after low's two rows at indexes 0 and 1.
		DatasetRow row = set.getDatasetRow(2);
		assertEquals(Integer.valueOf(1), row.getDatasetRowColumn("id").getValue());
		assertEquals(2, set.getDatasetRowIndex(row));
		// Both lookups map a row back to its position in the set: index 3 is id 3.
		assertEquals(3, set.findDatasetRowIndex(set.getDatasetRow(3)));

		// row 3 of the set is row 1 of high; the event comes back with the set's index
		set.deleteRow(3);
		assertEquals("[3]", deleted.toString());
		assertEquals(3, set.getNumberDatasetRows());
		// The delete went through high's delete definition keyed by id, so no row with id 3
		// remains in the table.
		PreparedStatement count = con.prepareStatement("SELECT COUNT(*) FROM orders WHERE id = ?");
		count.setInt(1, 3);
		ResultSet rs = count.executeQuery();
		rs.next();
		assertEquals(0, rs.getInt(1));
		con.close();
	}

	/**
	 * Builds a dataset info whose three rows R, G and B come from properties alone, with no
	 * database. It replaces the factory's properties, so later creates in the same test see only
	 * colors.
	 */
	PropertyDatasetInfo colors() throws Exception {
		Properties p = new Properties();
		p.load(new StringReader("datasetinfo.colors.select.column.names=code\n" + "datasetinfo.colors.row.names=r,g,b\n"
				+ "datasetinfo.colors.row.r.column.code=R\n" + "datasetinfo.colors.row.g.column.code=G\n"
				+ "datasetinfo.colors.row.b.column.code=B\n"));
		DatasetFactory.Singleton().setStructuredProperties(new StructuredProperties(p));
		PropertyDatasetInfo info = new PropertyDatasetInfo();
		info.init("colors");
		return info;
	}

	@Test
	public void aSetMadeWithNoListTakesDatasets() throws Exception {
		PropertyDatasetInfo info = colors();
		// A null list of datasets gives an empty set to which addDataset appends; adding one
		// loaded three-row dataset makes the count 3.
		DatasetSet set = new DatasetSet(info, new Hashtable(), null);
		AbstractDataset ds = info.createDataset(new Hashtable());
		ds.loadDataset();
		set.addDataset(ds);
		assertEquals(3, set.getNumberDatasetRows());
	}

	// one switch at a time: loadNextDataset waits for the running one, which blocks the next
	// until it ends, also when it fails
	@Test
	public void aDynamicSetRunsOneSwitchAtATime() throws Exception {
		final PropertyDatasetInfo info = colors();
		final CountDownLatch entered = new CountDownLatch(1), release = new CountDownLatch(1);
		// An array so the anonymous synchronizer can count. Call 1 blocks until release, call 3
		// throws, and every other call returns a fresh three-row colors dataset.
		final int[] syncs = { 0 };
		DatasetSynchronizer sync = new DatasetSynchronizer() {
			public AbstractDataset synchronizeDataset(AbstractDataset reference, String name) {
				if (++syncs[0] == 1) {
					entered.countDown();
					try {
						release.await(5, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
					}
				}
				if (syncs[0] == 3)
					throw new IllegalStateException("no more rows");
				return info.createDataset(new Hashtable());
			}
		};
		// The same info and synchronizer fill both pairs of constructor arguments.
		final DynamicDatasetSet set = new DynamicDatasetSet(info, info, new Hashtable(), sync, sync);
		set.loadDataset();
		set.setDynamic(true);
		// Reading row 2, the last of the three loaded rows, with dynamic on starts a switcher
		// thread whose synchronizer call is the first and waits on release.
		set.getDatasetRow(2);
		Thread first = set.datasetSwitcherThread;
		entered.await();
		Thread next = new Thread() {
			public void run() {
				set.loadNextDataset(false);
			}
		};
		next.start();
		// After 500 ms the loadNextDataset caller is still waiting and the field still holds the
		// first thread, so no second switch started beside it.
		next.join(500);
		assertTrue(next.isAlive());
		assertTrue(set.datasetSwitcherThread == first);
		release.countDown();
		first.join();
		next.join();
		// 9 rows: the three first loaded, three from the released first call and three from the
		// call made for loadNextDataset.
		assertEquals(9, set.getNumberDatasetRows());

		// Reading index 8, the last row, starts the third synchronizer call, which throws. Once
		// that thread ends the field must be null, so a failed switch is not left marked as
		// running.
		set.getDatasetRow(8);
		Thread failing = set.datasetSwitcherThread;
		if (failing != null)
			failing.join();
		assertNull(set.datasetSwitcherThread);
	}
}
