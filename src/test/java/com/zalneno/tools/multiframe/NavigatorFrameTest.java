/*
 * Tests the navigator tree frame and its JDBC variants. The first test builds a NavigatorFrame and
 * a MainFrame from the properties MainFrameTest loads, reads the rendered tree rows, and
 * right-clicks a node to run its command from the popup. The JDBC tests use H2 in-memory databases
 * through the JDBCConnectionRegistry singleton. They set the connection back to null at the end so
 * later tests start without one.
 */
package com.zalneno.tools.multiframe;

import static com.zalneno.tools.multiframe.MainFrameTest.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalneno.tools.dataset.DatasetFactory;
import com.zalneno.tools.jdbc.JDBCConnectionRegistry;
import com.zalneno.tools.multiframe.jdbc.JDBCNavigatorFrame;
import com.zalneno.tools.multiframe.jdbc.JDBCNavigatorNodeFolder;
import com.zalneno.tools.multiframe.prop.PropertyNodeFactory;
import com.zalneno.tools.multiframe.prop.PropertyResourceFactory;
import com.zalneno.tools.prop.StructuredProperties;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.MenuSelectionManager;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NavigatorFrameTest {
  @ClassRule public static TemporaryFolder home = new TemporaryFolder();

  /**
   * These are fields because they are assigned inside lambdas.
   */
  NavigatorFrame nav;
  MainFrame mf;

  // the renderer's one label is painted on the Swing thread too: read a copy made there
  JLabel rendered(JTree tree, int row) throws Exception {
    JLabel[] copy = new JLabel[1];
    onEdt(() -> {
      // The flags ask for an unselected, collapsed leaf without focus at the given row.
      JLabel l = (JLabel) tree.getCellRenderer().getTreeCellRendererComponent(tree,
          tree.getPathForRow(row).getLastPathComponent(), false, false, true, row, false);
      // The texts and icon are copied into a new label because the renderer's label is reused for
      // the next row.
      copy[0] = new JLabel(l.getText(), l.getIcon(), l.getHorizontalAlignment());
    });
    return copy[0];
  }

  @Test
  public void treeShowsTheNodesAndARightClickRunsANodeCommand() throws Exception {
    System.setProperty("user.home", home.getRoot().getPath());
    StructuredProperties sp = MainFrameTest.load();
    onEdt(() -> {
      nav = new NavigatorFrame(sp, new PropertyNodeFactory(sp));
      mf = new MainFrame(sp, new PropertyResourceFactory(sp), nav);
    });
    assertTrue(nav.isVisible());
    JMenu window = mf.windowMenu;
    // The navigator frame is the last entry of the Window menu.
    assertEquals("Nav", window.getItem(window.getItemCount() - 1).getText());

    JTree tree = nav.getTree();
    // There are three visible rows; the third is checked only for having an icon.
    assertEquals(3, tree.getRowCount());
    assertEquals("Root", rendered(tree, 0).getText());
    assertEquals("One", rendered(tree, 1).getText());
    assertNotNull(rendered(tree, 2).getIcon());

    // the popup is taken in the same Swing task that opens it: a window event arriving later
    // (a frame moved or deactivated) may close it again
    JPopupMenu[] popup = new JPopupMenu[1];
    onEdt(() -> {
      Rectangle r = tree.getRowBounds(1);
      // A right-button press flagged as a popup trigger, 2 px inside row 1, selects the "One" node
      // and opens its popup.
      tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
          InputEvent.BUTTON3_DOWN_MASK, r.x + 2, r.y + 2, 1, true, MouseEvent.BUTTON3));
      // The first element of the selected path is the popup just opened.
      popup[0] = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
    });
    JMenuItem run = (JMenuItem) popup[0].getComponent(0);
    assertEquals("Run it", run.getText());
    assertTrue(run.isEnabled());
    onEdt(() -> run.doClick());
    // Count's counters are static and never reset, so this value depends on the other executions
    // run in the same JVM.
    assertEquals(1, MainFrameTest.Count.runs);
    assertNull(MainFrameTest.Count.arg);
  }

  // a connection set while one is set, as when switching databases, rebuilds the tree
  @Test
  public void aJDBCNavigatorGivenANewConnectionHoldsOneCopyOfItsNodes() throws Exception {
    StructuredProperties sp = MainFrameTest.load();
    // Each database name is distinct, so the tests do not share tables.
    Connection con = DriverManager.getConnection("jdbc:h2:mem:navigator");
    JDBCNavigatorFrame[] jdbcNav = new JDBCNavigatorFrame[1];
    onEdt(() -> jdbcNav[0] = new JDBCNavigatorFrame(sp, new PropertyNodeFactory(sp)));
    onEdt(() -> JDBCConnectionRegistry.Singleton().setConnection(con));
    // Setting the same connection a second time rebuilds the tree, leaving 2 children rather than
    // 4.
    onEdt(() -> JDBCConnectionRegistry.Singleton().setConnection(con));
    assertEquals(2, jdbcNav[0].getRootNode().getChildCount());
    onEdt(() -> JDBCConnectionRegistry.Singleton().setConnection(null));
    con.close();
  }

  @Test
  public void aJDBCFolderLoadedAfterAllItsRowsAreDeletedHasNoChildren() throws Exception {
    Properties p = new Properties();
    // The "names" dataset selects column `name` from table `parts`.
    p.setProperty("datasetinfo.names.select.column.names", "name");
    p.setProperty("datasetinfo.names.select.table.names", "parts");
    StructuredProperties sp = new StructuredProperties(p);
    // The factory singleton gets these properties, replacing any set by an earlier test.
    DatasetFactory.Singleton().setStructuredProperties(sp);
    Connection con = DriverManager.getConnection("jdbc:h2:mem:folder");
    con.createStatement().execute("CREATE TABLE parts (name VARCHAR(20))");
    con.createStatement().execute("INSERT INTO parts VALUES ('bolt'), ('nut')");
    onEdt(() -> JDBCConnectionRegistry.Singleton().setConnection(con));
    JDBCNavigatorNodeFolder folder = new JDBCNavigatorNodeFolder(sp, "names");
    folder.load();
    assertEquals(2, folder.getChildCount());
    con.createStatement().execute("DELETE FROM parts");
    // After the delete, a reload leaves no child from the first load.
    folder.load();
    assertEquals(0, folder.getChildCount());
    onEdt(() -> JDBCConnectionRegistry.Singleton().setConnection(null));
    con.close();
  }
}
