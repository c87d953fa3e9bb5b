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
  StructuredProperties prop = null;
  RouterContext context = null;
  MainFrame mainFrame = null;

  /**
   * Connects to the router and builds the tree, its navigator and the main frame; call it on the
   * Swing thread.
   */
  public Explorer(RouterContext context) throws Exception {
    this.context = context;
    Properties p = new Properties();
    InputStream in = Explorer.class.getResourceAsStream("explorer.properties");
    p.load(in);
    in.close();
    prop = new StructuredProperties(p);

    // The configurations hang below the root without becoming its children, so their contexts
    // still start with the swiftlet name.
    final Entity root = new Entity(context.getRouterName(), context.getRouterName(), "Router", null);
    Iterator it = context.getConfigurations().iterator();
    while (it.hasNext()) {
      Entity conf = (Entity)it.next();
      root.getEntities().put(conf.getName(), conf);
    }
    final RouterContext ctx = context;
    RouterNavigatorFrame navigator = new RouterNavigatorFrame(prop, new NodeFactory() {
      public NavigatorNode createRootNode() {
        return new EntityNavigatorNode(ctx, root, null);
      }
    });
    mainFrame = new MainFrame(prop, new PropertyResourceFactory(prop), navigator);
    mainFrame.setVisible(true);
  }

  public static void main(String[] args) throws Exception {
    String host = args.length > 0 ? args[0] : "localhost";
    int port = args.length > 1 ? Integer.parseInt(args[1]) : 4001;
    String user = args.length > 2 ? args[2] : null;
    String password = args.length > 3 ? args[3] : null;
    final RouterContext context = new RouterContext(host, port, user, password);
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        try {
          new Explorer(context);
        }
        catch (Exception e) {
          e.printStackTrace();
          System.exit(-1);
        }
      }
    });
  }
}
