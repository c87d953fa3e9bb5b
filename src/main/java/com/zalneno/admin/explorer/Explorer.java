/*
 * Starts the explorer. main takes the optional host, port, user and password, opens a
 * RouterContext and hands it to start on the Swing thread. start reads explorer.properties from
 * the class's package and builds a root entity over the router's configurations. It then wires a
 * RouterNavigatorFrame, whose root node wraps that entity, into a visible MainFrame.
 */
package com.zalneno.admin.explorer;

import com.zalneno.admin.explorer.navigator.EntityNavigatorNode;
import com.zalneno.admin.explorer.navigator.RouterNavigatorFrame;
import com.zalneno.admin.mgmt.RouterContext;
import com.zalneno.mgmt.Entity;
import com.zalneno.tools.multiframe.MainFrame;
import com.zalneno.tools.multiframe.NavigatorNode;
import com.zalneno.tools.multiframe.NodeFactory;
import com.zalneno.tools.multiframe.prop.PropertyResourceFactory;
import com.zalneno.tools.prop.StructuredProperties;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.SwingUtilities;

/**
 * The explorer: a router's configuration as a live tree.
 * Usage: Explorer [host [port [user [password]]]], default localhost 4001.
 */
public class Explorer {
  /**
   * Builds the tree of the router's configurations, its navigator and the main frame; call it on
   * the Swing thread.
   */
  public static MainFrame start(final RouterContext context) throws Exception {
    Properties p = new Properties();
    InputStream in = Explorer.class.getResourceAsStream("explorer.properties");
    p.load(in);
    in.close();
    StructuredProperties prop = new StructuredProperties(p);

    // The configurations hang below the root without becoming its children, so their contexts
    // still start with the swiftlet name.
    final Entity root = new Entity(context.getRouterName(), context.getRouterName(), "Router", null);
    Iterator it = context.getConfigurations().iterator();
    while (it.hasNext()) {
      Entity conf = (Entity)it.next();
      // Keyed by configuration name; two configurations with the same name leave only the last one
      // in the root's map.
      root.getEntities().put(conf.getName(), conf);
    }
    RouterNavigatorFrame navigator = new RouterNavigatorFrame(prop, new NodeFactory() {
      public NavigatorNode createRootNode() {
        // The root node gets null where list nodes pass their commands for children.
        return new EntityNavigatorNode(context, root, null);
      }
    });
    MainFrame mainFrame = new MainFrame(prop, new PropertyResourceFactory(prop), navigator);
    mainFrame.setVisible(true);
    return mainFrame;
  }

  public static void main(String[] args) throws Exception {
    String host = args.length > 0 ? args[0] : "localhost";
    int port = args.length > 1 ? Integer.parseInt(args[1]) : 4001;
    String user = args.length > 2 ? args[2] : null;
    String password = args.length > 3 ? args[3] : null;
    RouterContext context = null;
    try {
      // Any failure to connect, including the wait of up to 30 seconds for the router's info
      // reply, ends the process with status -1 before any window exists.
      context = new RouterContext(host, port, user, password);
    }
    catch (Exception e) {
      System.err.println(new StringBuffer("Cannot connect to the router at ").append(host).append(":").append(port).append(": ").append(e.getMessage()));
      System.exit(-1);
    }
    final RouterContext ctx = context;
    // invokeAndWait blocks main until the frame is built; a failure inside start is printed and
    // also exits with -1.
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        try {
          start(ctx);
        }
        catch (Exception e) {
          e.printStackTrace();
          System.exit(-1);
        }
      }
    });
  }
}
