/*
 * Tests a dataset that the DatasetFactory builds from "datasetinfo.<name>" property keys, covering
 * row order, row subtraction, and use in a combo box. `load` fills the shared Properties, hands
 * them to the factory singleton, then creates and loads the named dataset. `codes` joins the first
 * column of every row so the order can be compared as one string. Tests change `p` and call
 * `loadDataset` again to see the changes.
 */
package com.zalneno.tools.dataset.prop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalneno.tools.dataset.DatasetFactory;
import com.zalneno.tools.dataset.DatasetRow;
import com.zalneno.tools.dataset.model.DatasetComboBoxModel;
import com.zalneno.tools.dataset.model.DatasetListRenderer;
import com.zalneno.tools.prop.StructuredProperties;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;

import org.junit.Test;

public class PropertyDatasetTest {
	/**
	 * JUnit makes a new instance for each test, so each test gets its own Properties; `load` and
	 * later `setProperty` calls share it, and a reload sees those changes.
	 */
	Properties p = new Properties();

	PropertyDataset load(String name) throws Exception {
		// For colors the rows are read as g,n,b,r and sorted by label: Blue(n), Blue(b), Green(g),
		// Red(r). The codes come out as "NBGR", with n before b because n is read first.
		p.load(new StringReader("datasetinfo.colors.select.column.names=code,label\n"
				+ "datasetinfo.colors.select.order.names=label\n"
				+ "datasetinfo.colors.row.names=g,n,b,r\n"
				+ "datasetinfo.colors.row.n.column.code=N\n" + "datasetinfo.colors.row.n.column.label=Blue\n"
				+ "datasetinfo.colors.row.g.column.code=G\n" + "datasetinfo.colors.row.g.column.label=Green\n"
				+ "datasetinfo.colors.row.b.column.code=B\n" + "datasetinfo.colors.row.b.column.label=Blue\n"
				+ "datasetinfo.colors.row.r.column.code=R\n" + "datasetinfo.colors.row.r.column.label=Red\n"
				+ "datasetinfo.shades.select.column.names=code,label\n"
				+ "datasetinfo.shades.row.names=none,a\n" + "datasetinfo.shades.row.none.column.label=None\n"
				+ "datasetinfo.shades.row.a.column.code=A\n" + "datasetinfo.shades.row.a.column.label=Alpha\n"));
		// The factory is a singleton, so its properties must be set before `createDataset`, and
		// they replace any set by an earlier test.
		DatasetFactory.Singleton().setStructuredProperties(new StructuredProperties(p));
		PropertyDataset ds = (PropertyDataset) DatasetFactory.Singleton().createDataset(name, new Hashtable());
		ds.loadDataset();
		return ds;
	}

	String codes(PropertyDataset ds) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < ds.getNumberDatasetRows(); i++)
			sb.append(ds.getDatasetRow(i).getDatasetRowColumn(0).getValue());
		return sb.toString();
	}

	@Test
	public void rowsComeOrderedBySelectOrder() throws Exception {
		PropertyDataset ds = load("colors");
		// rows with equal keys stay in the order they were read
		assertEquals("NBGR", codes(ds));
		// the row read last is recorded, as for the other datasets
		DatasetRow row = ds.getDatasetRow(1);
		assertTrue(row == ds.getLastDatasetRow());
	}

	// a subtraction starts from the rows reloaded, added and deleted since the first one
	@Test
	public void subtractingFollowsReloadsAddsAndDeletes() throws Exception {
		PropertyDataset ds = load("colors");
		Vector green = new Vector();
		// In "NBGR", index 2 is G (Green).
		green.addElement(ds.getDatasetRow(2));
		ds.subtractRows(green);
		p.setProperty("datasetinfo.colors.row.r.column.label", "Rose");
		ds.loadDataset();
		// After the reload, the same vector still removes G, and R now carries the new label.
		ds.subtractRows(green);
		assertEquals("NBR", codes(ds));
		assertEquals("Rose", ds.getDatasetRow(2).getDatasetRowColumn(1).getValue());
		DatasetRow row = ds.createRow();
		row.getDatasetRowColumn(0).setValue("W");
		row.getDatasetRowColumn(1).setValue("White");
		ds.addRow(row);
		// Index 0 is N. W was added at the end, so the codes left are B, R and W.
		ds.deleteRow(0);
		ds.subtractRows(green);
		assertEquals("BRW", codes(ds));
	}

	// a combo over a list with a row without code: picking an item is told, the closed box shows its label
	@Test
	public void aComboShowsAndTellsTheItemPicked() throws Exception {
		PropertyDataset ds = load("shades");
		DatasetComboBoxModel model = new DatasetComboBoxModel(ds);
		JComboBox combo = new JComboBox(model);
		final Vector items = new Vector();
		combo.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				items.addElement(e.getItem());
			}
		});
		// The model selects by code. Exactly one event means no earlier item was deselected.
		model.setSelectedItem("A");
		assertEquals("[A]", items.toString());
		// Index -1 is what a JComboBox passes when rendering the closed box; the renderer turns
		// the code "A" into its label "Alpha".
		JLabel label = (JLabel) new DatasetListRenderer(ds).getListCellRendererComponent(new JList(), "A", -1, false, false);
		assertEquals("Alpha", label.getText());
	}
}
