/*
 * Starts a full router in this JVM from a configuration file written here, opens the explorer
 * against it on the event thread, and drives the navigator through its nodes and Swing components,
 * checking each effect both in the tree and in the router's own entities. Every tree access runs
 * through invokeAndWait, and changes that cross between explorer and router are awaited by polling
 * with waitUntil. All tests share one router and navigator, so changes one test makes stay visible
 * to those run after it.
 */
package com.zalneno.admin.explorer.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalneno.admin.explorer.EntityDialog;
import com.zalneno.admin.explorer.Explorer;
import com.zalneno.admin.mgmt.RouterContext;
import com.zalneno.admin.util.AskDialog;
import com.zalneno.jms.QueueConnectionFactoryImpl;
import com.zalneno.jms.QueueImpl;
import com.zalneno.mgmt.Command;
import com.zalneno.mgmt.CommandRegistry;
import com.zalneno.mgmt.Configuration;
import com.zalneno.mgmt.Entity;
import com.zalneno.swiftlet.SwiftletManager;
import com.zalneno.swiftlet.queue.QueueManager;
import com.zalneno.tools.multiframe.NavigatorNode;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The explorer against a router started here: the tree, a set, an add and a delete through the
 * nodes, and updates from the router reaching the tree.
 */
public class ExplorerTest {
  /**
   * A class rule, so the folder outlives every test and holds the home directory, the
   * configuration file and both store directories.
   */
  @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
  static SwiftletManager sm = SwiftletManager.getInstance();
  static int port;
  static RouterContext context;
  static RouterNavigatorFrame navigator;

  @BeforeClass
  public static void startRouterAndExplorer() throws Exception {
    // Set before anything starts, so whatever the router or explorer writes under the home
    // directory lands in the temporary folder.
    System.setProperty("user.home", tmp.getRoot().getPath());
    // Port 0 lets the system choose a free loopback port; the socket is closed at once so the
    // router's listener can bind it.
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = s.getLocalPort();
    }
    File f = tmp.newFile();
    FileWriter w = new FileWriter(f);
    // Parallel arrays: the swiftlet named at index i is configured with the class at the same
    // index.
    String[] names = {"log", "trace", "threadpool", "timer", "net", "authentication", "queuemanager", "topicmanager", "jms", "mgmt"};
    String[] classes = {"log.LogSwiftletImpl", "trace.TraceSwiftletImpl", "threadpool.ThreadpoolSwiftletImpl", "timer.TimerSwiftletImpl",
      "net.NetworkSwiftletImpl", "auth.AuthenticationSwiftletImpl", "queue.QueueManagerImpl", "topic.TopicManagerImpl", "jms.JMSSwiftlet", "mgmt.MgmtSwiftlet"};
    // The leading "sys$" plus the ",sys$" separator prefixes every name:
    // "sys$log,sys$trace,...,sys$mgmt".
    w.write("swiftlets.names=sys$" + String.join(",sys$", names) + "\n");
    for (int i = 0; i < names.length; i++)
      w.write("swiftlets.sys$" + names[i] + ".class=com.zalneno.router.swiftlets." + classes[i] + "\n");
    // Entries the tests depend on: the kernel trace space, the queue testqueue, fresh store
    // directories and the plain socket listener on loopback at the chosen port.
    w.write("sys$trace.spaces.names=kernel\n"
      + "sys$authentication.resourcelimitgroups.names=public\n"
      + "sys$queuemanager.backstore.directory=" + tmp.newFolder().getPath() + "\n"
      + "sys$queuemanager.queues.names=testqueue\n"
      + "sys$topicmanager.durablestore.directory=" + tmp.newFolder().getPath() + "\n"
      + "sys$jms.listeners.names=plainsocket\n"
      + "sys$jms.listeners.plainsocket.bindaddress=127.0.0.1\n"
      + "sys$jms.listeners.plainsocket.port=" + port + "\n");
    w.close();
    // The writer is closed above, so the file is complete when the router reads it.
    sm.startRouter(f.getPath());
    context = new RouterContext("localhost", port, null, null);
    onEdt(() -> {
      try {
        // Runnable cannot throw checked exceptions, so failures are wrapped; invokeAndWait reports
        // them as InvocationTargetException, failing the setup.
        navigator = (RouterNavigatorFrame)Explorer.start(context).getNavigator();
      }
      catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
  }

  @AfterClass
  public static void stop() {
    sm.shutdown();
  }

  static void onEdt(Runnable r) throws Exception {
    SwingUtilities.invokeAndWait(r);
  }

  /**
   * Polls on the event thread every 20 ms for up to 10 s; an exception counts as false, so a node
   * not yet in the tree simply means waiting longer. The one-element array carries the result out
   * of the lambda.
   */
  static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
    boolean[] ok = new boolean[1];
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
      onEdt(() -> {
        try {
          ok[0] = condition.call();
        }
        catch (Exception e) {
          ok[0] = false;
        }
      });
      if (ok[0]) return;
    }
    fail("timed out: " + what);
  }

  // the tree node whose entity, list or property has these names, from the swiftlet down
  static DefaultMutableTreeNode treeNode(String... path) {
    DefaultMutableTreeNode tn = navigator.getRootNode();
    // One path element per level; when an element is missing, tn becomes null, the loop ends and
    // null is returned instead of an exception. Among children with the same name the last one
    // wins.
    for (int i = 0; tn != null && i < path.length; i++) {
      DefaultMutableTreeNode found = null;
      for (int j = 0; j < tn.getChildCount(); j++) {
        DefaultMutableTreeNode c = (DefaultMutableTreeNode)tn.getChildAt(j);
        if (path[i].equals(name((NavigatorNode)c.getUserObject())))
          found = c;
      }
      tn = found;
    }
    return tn;
  }

  static String name(NavigatorNode n) {
    if (n instanceof EntityNavigatorNode) return ((EntityNavigatorNode)n).getEntity().getName();
    if (n instanceof EntityListNavigatorNode) return ((EntityListNavigatorNode)n).entityList.getName();
    // Any node that is neither an entity nor a list node is cast to a property node, which throws
    // for other kinds.
    return ((PropertyNavigatorNode)n).property.getName();
  }

  static NavigatorNode node(String... path) {
    DefaultMutableTreeNode tn = treeNode(path);
    return tn == null ? null : (NavigatorNode)tn.getUserObject();
  }

  static Entity routerEntity(String... path) {
    Entity e = null;
    // Reads the router's own configuration, not the explorer's, so assertions check the server
    // side; an unknown first name leaves e null and the next step throws.
    for (Configuration c : sm.getConfigurations())
      if (c.getName().equals(path[0])) e = c;
    for (int i = 1; i < path.length; i++)
      e = e.getEntity(path[i]);
    return e;
  }

  static <T extends Window> T waitForWindow(Class<T> type) throws Exception {
    List<T> found = new ArrayList<T>();
    waitUntil("a " + type.getSimpleName(), () -> {
      // found is filled only in the poll that succeeds, so get(0) is the first showing window of
      // the type in Window.getWindows order.
      for (Window w : Window.getWindows())
        if (type.isInstance(w) && w.isShowing()) found.add(type.cast(w));
      return !found.isEmpty();
    });
    return found.get(0);
  }

  // the option pane of the dialog that Util shows
  static JOptionPane waitForOptionPane() throws Exception {
    List<JOptionPane> found = new ArrayList<JOptionPane>();
    waitUntil("an option pane", () -> {
      // JOptionPane.createDialog puts the pane into the dialog's content pane, so its first
      // content component identifies such a dialog.
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing() && ((JDialog)w).getContentPane().getComponent(0) instanceof JOptionPane)
          found.add((JOptionPane)((JDialog)w).getContentPane().getComponent(0));
      return !found.isEmpty();
    });
    return found.get(0);
  }

  static <T extends Component> T find(Container c, Class<T> type, String text) {
    // Depth-first in component order; when text is given, only an AbstractButton whose text equals
    // it matches.
    for (Component child : c.getComponents()) {
      if (type.isInstance(child) && (text == null || (child instanceof AbstractButton && text.equals(((AbstractButton)child).getText()))))
        return type.cast(child);
      if (child instanceof Container) {
        T t = find((Container)child, type, text);
        if (t != null) return t;
      }
    }
    return null;
  }

  @Test(timeout = 60000)
  public void treeShowsEachSwiftletWithItsPropertiesListsAndMetadata() throws Exception {
    // One top-level node per router configuration, each labelled with the configuration's display
    // name.
    Configuration[] configs = sm.getConfigurations();
    assertEquals(configs.length, navigator.getRootNode().getChildCount());
    for (int i = 0; i < configs.length; i++)
      assertEquals(configs[i].getDisplayName(), node(configs[i].getName()).getLabel());
    // A property's label is its display name followed by its current value in brackets, here
    // 60000.
    assertEquals("清理间隔 [60000]", node("sys$queuemanager", "queues", "testqueue", "cleanup.interval").getLabel());
    assertEquals("队列", node("sys$queuemanager", "queues").getLabel());
    // Entities whose names start with a dot, like .metadata, appear in the tree as well; its name
    // property holds the swiftlet's name.
    assertEquals("sys$queuemanager", ((PropertyNavigatorNode)node("sys$queuemanager", ".metadata", "name")).property.getValue());
    assertTrue(node("sys$jms", "usage") instanceof EntityListNavigatorNode);

    // an entity removed from an entity (not a list) leaves the tree too
    Entity log = (Entity)context.getConfigurations().get(0);
    // Run on the event thread and asserted without waiting, so the removal must update the tree
    // synchronously; the test relies on the first configuration being sys$log, the first name in
    // swiftlets.names.
    onEdt(() -> log.removeEntity(log.getEntity(".metadata")));
    assertNull(node("sys$log", ".metadata"));
  }

  @Test
  public void delegatedCommandsAreFoundByName() {
    // remove is second in the list, so the label and enablement must be found by command name, not
    // by position.
    ArrayList<Command> delegated = new ArrayList<Command>();
    delegated.add(new Command("delete", "Delete it", true, true, null));
    delegated.add(new Command("remove", "Remove it", true, true, null));
    EntityNavigatorNode n = new EntityNavigatorNode(context, new Entity("e", "E", "", new CommandRegistry()), delegated);
    assertEquals("Remove it", n.getMenuLabel("remove"));
    assertTrue(n.isMenuEnabled("remove"));
  }

  @Test(timeout = 60000)
  public void setsGoToTheRouterAndItsUpdatesComeBack() throws Exception {
    // a Boolean shows as a check box that a click toggles
    DefaultMutableTreeNode tn = treeNode("sys$trace", "spaces", "kernel", "enabled");
    Rectangle[] r = new Rectangle[1];
    onEdt(() -> {
      navigator.getTree().expandPath(new TreePath(((DefaultMutableTreeNode)tn.getParent()).getPath()));
      r[0] = navigator.getTree().getPathBounds(new TreePath(tn.getPath()));
      // The parent is expanded first because getPathBounds returns null for a row that is not
      // visible; the synthetic click lands 5 pixels inside the row.
      navigator.getTree().dispatchEvent(new MouseEvent(navigator.getTree(), MouseEvent.MOUSE_CLICKED, 0, 0, r[0].x + 5, r[0].y + 5, 1, false, MouseEvent.BUTTON1));
    });
    Entity kernel = routerEntity("sys$trace", "spaces", "kernel");
    // The click's result arrives asynchronously, hence the wait before the router-side check.
    waitUntil("enabled", () -> ((PropertyNavigatorNode)tn.getUserObject()).isSelected());
    assertEquals(Boolean.TRUE, kernel.getProperty("enabled").getValue());
    JCheckBox[] box = new JCheckBox[1];
    // Renders the cell directly to check that the check box reflects the node's current value.
    onEdt(() -> box[0] = (JCheckBox)navigator.getTree().getCellRenderer().getTreeCellRendererComponent(navigator.getTree(), tn, false, false, true, 0, false));
    assertTrue(box[0].isSelected());
    // a change made in the router reaches the tree
    kernel.getProperty("enabled").setValue(Boolean.FALSE);
    // The value was set in the router off the event thread; the wait shows the change is pushed to
    // the explorer.
    waitUntil("disabled", () -> !((PropertyNavigatorNode)tn.getUserObject()).isSelected());

    // a value asked for in a dialog
    NavigatorNode cacheSize = node("sys$queuemanager", "queues", "testqueue", "cache.size");
    // invokeLater rather than onEdt: the command opens a modal dialog, which would block
    // invokeAndWait until it closed.
    SwingUtilities.invokeLater(() -> cacheSize.executeMenuCommand("set"));
    AskDialog ask = waitForWindow(AskDialog.class);
    onEdt(() -> {
      find(ask, JTextField.class, null).setText("800");
      // The confirm button is found by its label text.
      find(ask, AbstractButton.class, "确认").doClick();
    });
    waitUntil("label 800", () -> cacheSize.getLabel().equals("缓存大小 [800]"));
    // The int literal boxes to Integer, so this also checks that the router stores an Integer, not
    // a Long or a String.
    assertEquals(800, routerEntity("sys$queuemanager", "queues", "testqueue").getProperty("cache.size").getValue());

    // the router refuses a missing folder: the error is shown, the value stays
    PropertyNavigatorNode dir = (PropertyNavigatorNode)node("sys$queuemanager", "backstore.directory");
    Object before = dir.property.getValue();
    SwingUtilities.invokeLater(() -> dir.executeMenuCommand("set"));
    AskDialog ask2 = waitForWindow(AskDialog.class);
    // Also run later: the click leads to a modal error dialog, which would block an onEdt call.
    SwingUtilities.invokeLater(() -> {
      find(ask2, JTextField.class, null).setText(new File(tmp.getRoot(), "missing").getPath());
      find(ask2, AbstractButton.class, "确认").doClick();
    });
    JOptionPane error = waitForOptionPane();
    assertEquals(JOptionPane.ERROR_MESSAGE, error.getMessageType());
    // Setting the pane's value closes its dialog.
    onEdt(() -> error.setValue(JOptionPane.OK_OPTION));
    // The refused set leaves the explorer's property value unchanged.
    assertEquals(before, dir.property.getValue());
  }

  @Test(timeout = 60000)
  public void addAndDeleteThroughTheListNode() throws Exception {
    EntityListNavigatorNode queues = (EntityListNavigatorNode)node("sys$queuemanager", "queues");
    // Run later, since add opens a modal EntityDialog.
    SwingUtilities.invokeLater(() -> queues.executeMenuCommand("add"));
    EntityDialog dialog = waitForWindow(EntityDialog.class);
    // the name is required
    SwingUtilities.invokeLater(() -> find(dialog, AbstractButton.class, "确认").doClick());
    // Confirming with an empty name shows an error pane whose message is checked exactly.
    JOptionPane missing = waitForOptionPane();
    assertEquals("名称必须填写", missing.getMessage());
    onEdt(() -> missing.setValue(JOptionPane.OK_OPTION));
    onEdt(() -> {
      find(dialog, JTextField.class, null).setText("q2");
      find(dialog, AbstractButton.class, "确认").doClick();
    });
    // Awaited because the new node appears asynchronously.
    waitUntil("node q2", () -> node("sys$queuemanager", "queues", "q2") != null);
    QueueManager qm = (QueueManager)sm.getSwiftlet("sys$queuemanager");
    assertTrue(qm.isQueueDefined("q2"));

    // a client can use the new queue
    QueueConnection connection = new QueueConnectionFactoryImpl("localhost", port).createQueueConnection();
    // A real JMS client on the configured listener shows that the new queue works, not just its
    // entity.
    QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    session.createSender(new QueueImpl("q2")).send(session.createObjectMessage("hello"));
    // Sending works before start; start is needed only for delivery to the receiver.
    connection.start();
    assertEquals("hello", ((javax.jms.ObjectMessage)session.createReceiver(new QueueImpl("q2")).receive(5000)).getObject());
    connection.close();

    // the table view lists the queues
    onEdt(() -> queues.executeMenuCommand("table"));
    // onEdt suffices above because the table view is a non-modal frame; it is found by its title,
    // which is the queues list label.
    JTable table = null;
    for (Frame fr : Frame.getFrames())
      if (fr.isShowing() && "队列".equals(fr.getTitle()))
        table = find((JFrame)fr, JTable.class, null);
    assertNotNull(table);
    List<Object> shown = new ArrayList<Object>();
    // Column 0 holds the queue names.
    for (int i = 0; i < table.getRowCount(); i++)
      shown.add(table.getValueAt(i, 0));
    assertTrue(shown.toString(), shown.contains("testqueue") && shown.contains("q2"));

    // a Long beyond the int range comes back unchanged from its dialog
    Entity q2entity = routerEntity("sys$queuemanager", "queues", "q2");
    // 5000000000 exceeds Integer.MAX_VALUE (2147483647), so the value only fits a Long.
    q2entity.getProperty("cleanup.interval").setValue(5000000000L);
    NavigatorNode cleanup = node("sys$queuemanager", "queues", "q2", "cleanup.interval");
    waitUntil("label 5000000000", () -> cleanup.getLabel().equals("清理间隔 [5000000000]"));
    SwingUtilities.invokeLater(() -> cleanup.executeMenuCommand("set"));
    AskDialog ask = waitForWindow(AskDialog.class);
    // Confirmed without editing, so the text shown must parse back to the same Long.
    onEdt(() -> find(ask, AbstractButton.class, "确认").doClick());
    // An empty invokeAndWait runs after any event-thread work the confirm queued, so the set has
    // been handled before the check.
    onEdt(() -> {});
    // The Long literal makes this also check the stored type.
    assertEquals(5000000000L, q2entity.getProperty("cleanup.interval").getValue());

    // delete asks, then the router removes the queue and the node goes
    NavigatorNode q2 = node("sys$queuemanager", "queues", "q2");
    SwingUtilities.invokeLater(() -> q2.executeMenuCommand("delete"));
    // Delete first asks for confirmation; YES_OPTION confirms it.
    JOptionPane confirm = waitForOptionPane();
    onEdt(() -> confirm.setValue(JOptionPane.YES_OPTION));
    waitUntil("q2 gone", () -> node("sys$queuemanager", "queues", "q2") == null);
    // Checked in the queue manager and in the configuration entity alike.
    assertFalse(qm.isQueueDefined("q2"));
    assertNull(routerEntity("sys$queuemanager", "queues").getEntity("q2"));
  }
}
