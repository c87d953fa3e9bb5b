/*
 * Tests PropertyTableModel, a table model over "t.*" keys holding column names and classes, row
 * names, cell values and a sort column. `setUp` builds three rows sorted by name descending, so
 * the view shows banana, avocado, apple. `names()` reads the row names back sorted, to check which
 * rows exist in the properties whatever the view shows. Tests cover conversion by column class,
 * filters with inserts and removes, edits through a filter, and image columns with rollback.
 */
package com.zalneno.tools.swing.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalneno.tools.prop.StructuredProperties;

import java.util.Arrays;
import java.util.Properties;

import javax.swing.JTable;

import org.junit.Before;
import org.junit.Test;

public class PropertyTableModelTest {
  /**
   * `p` is kept so tests can read the values the model writes back.
   */
  Properties p;
  PropertyTableModel model;

  @Before
  public void setUp() {
    p = new Properties();
    p.setProperty("t.column.names", "name,size");
    p.setProperty("t.column.name.class", "java.lang.String");
    p.setProperty("t.column.size.class", "java.lang.Integer");
    p.setProperty("t.row.names", "a,b,c");
    row("a", "apple", "3");
    row("b", "banana", "5");
    row("c", "avocado", "7");
    p.setProperty("t.sortcolumn", "name,descending");
    model = new PropertyTableModel(new StructuredProperties(p), "t");
  }

  void row(String r, String name, String size) {
    p.setProperty("t.row." + r + ".column.name.value", name);
    p.setProperty("t.row." + r + ".column.size.value", size);
  }

  String[] names() {
    String[] n = p.getProperty("t.row.names").split(",");
    Arrays.sort(n);
    return n;
  }

  @Test
  public void sortsAndConvertsByColumnClass() {
    assertEquals(3, model.getRowCount());
    // Sorted descending: banana > avocado > apple.
    assertEquals("banana", model.getValueAt(0, 0));
    assertEquals("avocado", model.getValueAt(1, 0));
    assertEquals("apple", model.getValueAt(2, 0));
    // The size column's class is Integer, so its text "7" comes back converted.
    assertEquals(Integer.valueOf(7), model.getValueAt(1, "size"));
    // a wrong number keeps the old value
    model.setValueAt("x", 1, 1);
    assertEquals("7", p.getProperty("t.row.c.column.size.value"));
    model.setValueAt("9", 1, 1);
    assertEquals("9", p.getProperty("t.row.c.column.size.value"));
  }

  @Test
  public void filterHidesRowsAndInsertRemoveKeepTheHiddenOnes() {
    // One pattern per column: "a*" on name, and null leaves size unfiltered.
    model.setFilter(new String[] {"a*", null});
    model.activateFilter(true);
    assertEquals(2, model.getRowCount());
    assertEquals("avocado", model.getValueAt(0, 0));

    // View row 0 is avocado, so row c leaves the properties, and the hidden row b stays.
    model.removeRow(0);
    assertEquals(1, model.getRowCount());
    assertEquals("apple", model.getValueAt(0, 0));
    assertEquals(Arrays.asList("a", "b"), Arrays.asList(names()));

    // Row d gets the name "d"; apricot matches "a*", so the view grows to 2.
    model.insertRow(0, "d", new Object[] {"apricot", "1"});
    assertEquals(2, model.getRowCount());
    assertEquals(Arrays.asList("a", "b", "d"), Arrays.asList(names()));
    assertEquals("1", p.getProperty("t.row.d.column.size.value"));

    model.activateFilter(false);
    assertEquals(3, model.getRowCount());
    assertEquals("banana", model.getValueAt(0, 0));
    // Unfiltered and descending: banana, apricot, apple.
    assertEquals("apricot", model.getValueAt(1, 0));
  }

  @Test
  public void aNewFilterTakesEveryRowAndEditsKeepTheirRows() {
    model.setFilter(new String[] {"av*", null});
    model.activateFilter(true);
    assertEquals(1, model.getRowCount());
    // The new filter is applied to all rows again, not to the one "av*" left.
    model.setFilter(new String[] {"a*", null});
    model.activateFilter(true);
    assertEquals(2, model.getRowCount());
    // the later cells go to the same row, though its new name no longer matches
    model.setRow(0, new Object[] {"cherry", "9"});
    assertEquals("cherry", p.getProperty("t.row.c.column.name.value"));
    assertEquals("9", p.getProperty("t.row.c.column.size.value"));
    assertEquals("3", p.getProperty("t.row.a.column.size.value"));

    model.setFilter(new String[] {"x*", null});
    model.activateFilter(true);
    assertEquals(0, model.getRowCount());
    // Inserting into an empty filtered view still adds row d to the properties.
    model.insertRow(0, "d", new Object[] {"apricot", "1"});
    assertEquals(Arrays.asList("a", "b", "c", "d"), Arrays.asList(names()));

    model.setFilter(new String[] {"*", null});
    model.activateFilter(true);
    // "*" matches all four rows, so all are removed, including any the view would hide.
    for (int i = 0; i < 4; i++) model.removeRow(0);
    model.activateFilter(false);
    assertEquals(0, model.getRowCount());
  }

  @Test
  public void cellsWithNoValueAndImageColumnsTakeEdits() {
    String back = "/com/zalneno/tools/html/images/back.gif";
    String home = "/com/zalneno/tools/html/images/home.gif";
    p.setProperty("t.column.names", "name,size,icon");
    // The column class lists the image paths, each followed by its tooltip.
    p.setProperty("t.column.icon.class", "comboimage," + back + ",Back," + home + ",Home");
    p.setProperty("t.row.c.column.icon.value", back);
    // Row a has no name value, and with no sort the view order is a, b, c.
    p.remove("t.row.a.column.name.value");
    p.remove("t.sortcolumn");
    model = new PropertyTableModel(new StructuredProperties(p), "t");
    // Setting a cell that had no value creates its key.
    model.setValueAt("fig", 0, 0);
    assertEquals("fig", p.getProperty("t.row.a.column.name.value"));
    // before the images are loaded, and where there is none, the path given is stored
    model.setValueAt(home, 2, 2);
    assertEquals(home, p.getProperty("t.row.c.column.icon.value"));
    model.setValueAt(back, 1, 2);
    assertEquals(back, p.getProperty("t.row.b.column.icon.value"));
    JTable table = new JTable(model);
    // A second call leaves the path-to-tooltip mapping working, as the checks below show.
    model.modifyColumnModel(table.getColumnModel());
    model.modifyColumnModel(table.getColumnModel());
    assertEquals("Home", model.getToolTip(2, 2));
    assertEquals("Back", model.getToolTip(1, 2));

    // a cell with no value before its first change is kept for the rollback
    TransactedTableModel t = new TransactedTableModel() {
      public void commit() {}
      public void rollback() {}
      public int getRowCount() { return 1; }
      public int getColumnCount() { return 1; }
      public Object getValueAt(int row, int col) { return null; }
    };
    // The first store records the cell's earlier value, null, under key "0,0"; the second store
    // does not replace it.
    t.storeValue("0,0", null);
    t.storeValue("0,0", "new");
    assertTrue(t.rollbackValues.containsKey("0,0"));
    assertNull(t.rollbackValues.get("0,0"));
  }
}
