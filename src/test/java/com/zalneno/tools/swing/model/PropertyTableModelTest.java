package com.zalneno.tools.swing.model;

import static org.junit.Assert.assertEquals;

import com.zalneno.tools.prop.StructuredProperties;

import java.util.Arrays;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

public class PropertyTableModelTest {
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
    assertEquals("banana", model.getValueAt(0, 0));
    assertEquals("avocado", model.getValueAt(1, 0));
    assertEquals("apple", model.getValueAt(2, 0));
    assertEquals(Integer.valueOf(7), model.getValueAt(1, "size"));
    // a wrong number keeps the old value
    model.setValueAt("x", 1, 1);
    assertEquals("7", p.getProperty("t.row.c.column.size.value"));
    model.setValueAt("9", 1, 1);
    assertEquals("9", p.getProperty("t.row.c.column.size.value"));
  }

  @Test
  public void filterHidesRowsAndInsertRemoveKeepTheHiddenOnes() {
    model.setFilter(new String[] {"a*", null});
    model.activateFilter(true);
    assertEquals(2, model.getRowCount());
    assertEquals("avocado", model.getValueAt(0, 0));

    model.removeRow(0);
    assertEquals(1, model.getRowCount());
    assertEquals("apple", model.getValueAt(0, 0));
    assertEquals(Arrays.asList("a", "b"), Arrays.asList(names()));

    model.insertRow(0, "d", new Object[] {"apricot", "1"});
    assertEquals(2, model.getRowCount());
    assertEquals(Arrays.asList("a", "b", "d"), Arrays.asList(names()));
    assertEquals("1", p.getProperty("t.row.d.column.size.value"));

    model.activateFilter(false);
    assertEquals(3, model.getRowCount());
    assertEquals("banana", model.getValueAt(0, 0));
    assertEquals("apricot", model.getValueAt(1, 0));
  }
}
