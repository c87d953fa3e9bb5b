/*
 * Builds a MainFrame from the mainframe.properties resource and a PropertyResourceFactory, then
 * drives its toolbar, File menu and Window menu on the Swing thread. Frames opened through
 * resources must join the Window menu and leave it when closed, after which the factory hands out
 * a fresh proxy. A command resource must run the Count executor, and a menu item whose resource
 * the factory can no longer make must be disabled. `user.home` points at a temporary folder once
 * for the whole class.
 */
package com.zalneno.tools.multiframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalneno.tools.multiframe.prop.PropertyResourceFactory;
import com.zalneno.tools.prop.StructuredProperties;

import java.awt.BorderLayout;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainFrameTest {
  @ClassRule public static TemporaryFolder home = new TemporaryFolder();

  // the executor of the "cmd" resource and of the navigator node command
  public static class Count implements CommandExecutor {
    static int runs = 0;
    static Object arg = "none";

    public boolean isEnabled() { return true; }

    public void execute(Object a) { runs++; arg = a; }
  }

  MainFrame mf;
  /**
   * The anonymous factory subclass reads this flag on every `createResource` call.
   */
  boolean gone = false; // the factory no longer makes its resources

  @BeforeClass
  public static void keepFramePositionsInTemp() {
    // the MainFrame reads and writes its position in ~/<class>.properties
    System.setProperty("user.home", home.getRoot().getPath());
  }

  /**
   * NavigatorFrameTest reuses this loader.
   */
  static StructuredProperties load() throws Exception {
    Properties p = new Properties();
    try (InputStream in = MainFrameTest.class.getResourceAsStream("mainframe.properties")) {
      p.load(in);
    }
    return new StructuredProperties(p);
  }

  static void onEdt(Runnable r) throws Exception {
    SwingUtilities.invokeAndWait(r);
  }

  static List<String> items(JMenu menu) {
    List<String> l = new ArrayList<String>();
    for (int i = 0; i < menu.getItemCount(); i++)
      l.add(menu.getItem(i) == null ? "-" : menu.getItem(i).getText());
    return l;
  }

  JFrame frame(String name) {
    // The proxy's resource is the Swing frame itself.
    return (JFrame) mf.resourceFactory.getResource(name).getResource();
  }

  @Test
  public void toolbarAndMenusOpenResourcesThatTheWindowMenuFollows() throws Exception {
    StructuredProperties sp = load();
    // The override lets the test later make the factory return null. The null third argument means
    // no navigator frame.
    onEdt(() -> mf = new MainFrame(sp, new PropertyResourceFactory(sp) {
      protected ResourceProxy createResource(String name) { return gone ? null : super.createResource(name); }
    }, null));
    assertEquals("Test", mf.getTitle());
    JMenuBar bar = mf.getJMenuBar();
    assertEquals(2, bar.getMenuCount());
    assertEquals("File", bar.getMenu(0).getText());
    assertEquals(Arrays.asList("Frame B", "-", "cmd"), items(bar.getMenu(0)));
    assertEquals(Arrays.asList("Cascade", "Arrange"), items(mf.windowMenu));
    // The toolbar sits in the NORTH area of the content pane's BorderLayout.
    JToolBar tb = (JToolBar) ((BorderLayout) mf.getContentPane().getLayout()).getLayoutComponent(BorderLayout.NORTH);
    JButton open = (JButton) tb.getComponent(0);
    assertEquals("Open A", open.getToolTipText());

    // the toolbar button and the menu item open their frames, which join the Window menu
    onEdt(() -> open.doClick());
    JFrame a = frame("frameA");
    assertTrue(a.isVisible());
    assertEquals("A", a.getTitle());
    onEdt(() -> bar.getMenu(0).getItem(0).doClick());
    assertTrue(frame("frameB").isVisible());
    // An empty task waits until events queued by the earlier click have run, since `invokeAndWait`
    // goes to the end of the event queue.
    onEdt(() -> {});
    assertEquals(Arrays.asList("Cascade", "Arrange", "-", "A", "B"), items(mf.windowMenu));

    // closing a frame takes it out of the Window menu and out of the factory
    ResourceProxy proxyA = mf.resourceFactory.getResource("frameA");
    onEdt(() -> a.dispatchEvent(new WindowEvent(a, WindowEvent.WINDOW_CLOSING)));
    onEdt(() -> {});
    assertFalse(a.isDisplayable());
    assertEquals(Arrays.asList("Cascade", "Arrange", "-", "B"), items(mf.windowMenu));
    // Closing the frame dropped the old proxy, so the factory makes a new one.
    assertNotSame(proxyA, mf.resourceFactory.getResource("frameA"));
    // the toolbar opens it again through the new proxy, which the Window menu follows as well
    onEdt(() -> open.doClick());
    onEdt(() -> {});
    // The reopened A is appended after B.
    assertEquals(Arrays.asList("Cascade", "Arrange", "-", "B", "A"), items(mf.windowMenu));

    // a command resource runs its executor
    onEdt(() -> bar.getMenu(0).getItem(2).doClick());
    assertEquals(1, Count.runs);
    assertNull(Count.arg);

    // a menu whose resource is gone from the factory opens with its item disabled
    gone = true;
    // Removing frameB while the factory returns null means the menu, on opening, finds no resource
    // for the item.
    onEdt(() -> mf.removeResource("frameB"));
    onEdt(() -> bar.getMenu(0).setSelected(true));
    assertFalse(bar.getMenu(0).getItem(0).isEnabled());
  }
}
