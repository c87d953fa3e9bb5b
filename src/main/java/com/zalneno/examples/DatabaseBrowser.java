/*
 * Runs the dataset and multiframe tools against a throwaway database. main creates and fills two
 * tables, loads DatabaseBrowser.properties into the DatasetFactory singleton and registers the
 * open connection. Only then does it build the MainFrame on the Swing thread and open the parts
 * resource. PartsFrame relies on that order, since it creates its dataset through the same
 * singleton.
 */
package com.zalneno.examples;

import com.zalneno.tools.dataset.DatasetFactory;
import com.zalneno.tools.dataset.DatasetRow;
import com.zalneno.tools.dataset.jdbc.JDBCDataset;
import com.zalneno.tools.dataset.model.DatasetTableModel;
import com.zalneno.tools.dataset.panel.DatasetViewPanel;
import com.zalneno.tools.jdbc.JDBCConnectionRegistry;
import com.zalneno.tools.multiframe.MainFrame;
import com.zalneno.tools.multiframe.jdbc.JDBCNavigatorFrame;
import com.zalneno.tools.multiframe.prop.PropertyNodeFactory;
import com.zalneno.tools.multiframe.prop.PropertyResourceFactory;
import com.zalneno.tools.prop.StructuredProperties;

import java.awt.event.ActionEvent;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * The tools library's example: an H2 database in memory, browsed through a main frame, a JDBC
 * navigator and a table frame, all described in DatabaseBrowser.properties.
 */
public class DatabaseBrowser {
	static final String[][] COLORS = { { "R", "Red" }, { "G", "Green" }, { "B", "Blue" } };
	/**
	 * Each seed part is id, name, quantity and colour code, in the column order of parts and using
	 * the codes in COLORS.
	 */
	static final Object[][] PARTS = { { 1, "Bolt M6", 120, "R" }, { 2, "Nut M6", 300, "B" },
			{ 3, "Bracket", 15, "G" }, { 4, "Bearing", 8, "B" }, { 5, "Belt", 42, "R" },
			{ 6, "Washer", 500, "G" } };

	/**
	 * Starts at 7, one past the six seeded ids, so added rows get fresh primary keys; it is shared
	 * by every PartsFrame.
	 */
	static int nextId = PARTS.length + 1;

	/**
	 * The frame of the resource "parts": the parts dataset in a table with column filters, the
	 * editable name, quantity and colour columns, and buttons that add or delete a row through
	 * the dataset.
	 */
	public static class PartsFrame extends JFrame {
		public PartsFrame() {
			// The dataset is loaded once here; the buttons then change rows through the dataset
			// rather than with SQL of their own.
			final JDBCDataset ds = (JDBCDataset) DatasetFactory.Singleton().createDataset("parts", new Hashtable());
			ds.loadDataset();
			final DatasetViewPanel panel = new DatasetViewPanel(new DatasetTableModel("parts", ds), false);
			JToolBar toolBar = new JToolBar();
			toolBar.add(new AbstractAction("添加") {
				public void actionPerformed(ActionEvent e) {
					DatasetRow row = ds.createRow();
					row.getDatasetRowColumn("id").setValue(Integer.valueOf(nextId++));
					row.getDatasetRowColumn("name").setValue("New part");
					row.getDatasetRowColumn("qty").setValue(Integer.valueOf(1));
					// The colour defaults to R, one of the codes seeded in colors.
					row.getDatasetRowColumn("color").setValue("R");
					try {
						ds.addRow(row);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
			toolBar.add(new AbstractAction("删除") {
				public void actionPerformed(ActionEvent e) {
					// getSelectedRow gives -1 when nothing is selected, and then nothing is
					// deleted.
					int i = panel.getTable().getSelectedRow();
					try {
						if (i != -1)
							ds.deleteRow(i);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
			panel.setToolBar(toolBar);
			getContentPane().add(panel);
			setSize(560, 300);
		}
	}

	public static void main(String[] args) throws Exception {
		// An H2 in-memory database lasts only while a connection to it is open; this one is handed
		// to the registry and never closed.
		Connection con = DriverManager.getConnection("jdbc:h2:mem:browser");
		con.createStatement().execute("CREATE TABLE colors (code VARCHAR(2) PRIMARY KEY, label VARCHAR(20))");
		con.createStatement().execute("CREATE TABLE parts (id INT PRIMARY KEY, name VARCHAR(40), qty INT, color VARCHAR(2))");
		PreparedStatement st = con.prepareStatement("INSERT INTO colors VALUES (?,?)");
		for (int i = 0; i < COLORS.length; i++) {
			st.setString(1, COLORS[i][0]);
			st.setString(2, COLORS[i][1]);
			st.executeUpdate();
		}
		st = con.prepareStatement("INSERT INTO parts VALUES (?,?,?,?)");
		for (int i = 0; i < PARTS.length; i++) {
			// Each seed row's elements fill the placeholders in order: id, name, qty, color.
			for (int j = 0; j < PARTS[i].length; j++)
				st.setObject(j + 1, PARTS[i][j]);
			st.executeUpdate();
		}

		Properties p = new Properties();
		p.load(DatabaseBrowser.class.getResourceAsStream("DatabaseBrowser.properties"));
		final StructuredProperties sp = new StructuredProperties(p);
		DatasetFactory.Singleton().setStructuredProperties(sp);
		// Both settings are made before invokeLater, so they are in place when the frame and its
		// resources are built.
		JDBCConnectionRegistry.Singleton().setConnection(con);

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				MainFrame frame = new MainFrame(sp, new PropertyResourceFactory(sp),
						new JDBCNavigatorFrame(sp, new PropertyNodeFactory(sp)));
				frame.setVisible(true);
				frame.addResource("parts");
			}
		});
	}
}
