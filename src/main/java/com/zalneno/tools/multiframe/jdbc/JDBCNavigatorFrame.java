package com.zalneno.tools.multiframe.jdbc;

import com.zalneno.tools.dataset.DatasetRow;
import com.zalneno.tools.jdbc.JDBCConnectionRegistry;
import com.zalneno.tools.jdbc.event.JDBCConnectionEvent;
import com.zalneno.tools.jdbc.event.JDBCConnectionListener;
import com.zalneno.tools.multiframe.NavigatorFrame;
import com.zalneno.tools.multiframe.NavigatorNode;
import com.zalneno.tools.multiframe.NodeFactory;
import com.zalneno.tools.prop.StructuredProperties;

import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Implementation of the NavigatorFrame which use the JDBC to load data
 */
public class JDBCNavigatorFrame
    extends NavigatorFrame
    implements JDBCConnectionListener {

  /**
   * Create a new JDBCNavigatorFrame object.
   *
   * @param prop StructuredProperties
   * @param nodeFactory NodeFactory
   */
  public JDBCNavigatorFrame(StructuredProperties prop, NodeFactory nodeFactory) {
    super(prop, nodeFactory);
    // Connection changes rebuild or clear the tree through performJDBCConnectionAction. This class
    // never unregisters the frame.
    JDBCConnectionRegistry.Singleton().addJDBCConnectionListener(this);
  }

  /**
   * This method creates nodes in the JTree. It is called recursively since
   * multiple levels of nodes are created.
   *
   * @param treeNode DefaultMutableTreeNode
   * @param navigatorNode NavigatorNode
   */
  protected void createNodes(DefaultMutableTreeNode treeNode, NavigatorNode navigatorNode) {
    // If the connection check throws, the exception is ignored and nodes are still built. Only a
    // clear "not connected" stops here.
    try {
      if (!JDBCConnectionRegistry.Singleton().isConnected()) return;
    } catch (Exception exception) {
      //No connection is registered
    }

    NavigatorNode[] navigators = navigatorNode.getChildren();
    if (navigators == null) return;
    for (int i = 0; i < navigators.length; i++) {
      DefaultMutableTreeNode newTN = new DefaultMutableTreeNode(navigators[i]);
      // A leaf gets its parent's tree node, so its commands act on the folder. A folder gets its
      // own tree node and loads its rows here.
      if (navigators[i] instanceof JDBCNavigatorNode) {
        navigators[i].setTreeNode(treeNode);
      }
      else if (navigators[i] instanceof JDBCNavigatorNodeFolder) {
        navigators[i].setTreeNode(newTN);
        ((JDBCNavigatorNodeFolder)navigators[i]).load();
      }
      // Folders must be loaded before this check. Otherwise getChildCount is 0 and the folder's
      // rows never appear.
      if (navigators[i].getChildCount() > 0) {
        createNodes(newTN, navigators[i]);
      }
      treeNode.add(newTN);
    }
  }

  /**
   * Searches direct children only and returns the first whose row equals the given row, or null.
   * Every child's user object must be a NavigatorNode, or the cast throws ClassCastException.
   */
  public DefaultMutableTreeNode findNode(DefaultMutableTreeNode node, DatasetRow row) {
    DefaultMutableTreeNode ret = null;
    Enumeration children = node.children();
    while (children.hasMoreElements()) {
      DefaultMutableTreeNode child = (DefaultMutableTreeNode)children.nextElement();
      NavigatorNode nn = (NavigatorNode)child.getUserObject();
      if (nn instanceof JDBCNavigatorNode) {
        if (((JDBCNavigatorNode)nn).equals(row)) {
          ret = child;
          break;
        }
      }
    }
    return ret;
  }

  /**
   * Reloads all nodes.
   */
  public void reload() {
    reloadNode(getRootNode());
  }

  /**
   * Reloads a specific DefaultMutableTreeNode.
   *
   * @param node DefaultMutableTreeNode
   */
  public void reloadNode(DefaultMutableTreeNode node) {
    // Children are removed first so the reload does not add duplicates.
    node.removeAllChildren();
    NavigatorNode nn = (NavigatorNode)node.getUserObject();
    if (nn instanceof JDBCNavigatorNodeFolder) {
      ((JDBCNavigatorNodeFolder) nn).load();
    }
    // When not connected, createNodes returns at once and the node stays empty.
    createNodes(node, nn);
    ((DefaultTreeModel)getTree().getModel()).nodeStructureChanged(node);
  }

  /**
   * The connection status has changed.
   *
   * @param event JDBCConnectionEvent
   */
  public void performJDBCConnectionAction(JDBCConnectionEvent event) {
    if (event.isConnected()) {
      // The root is cleared first, as in reloadNode, so a new connection does not add duplicates.
      getRootNode().removeAllChildren();
      if (getRootNavigatorNode().getChildCount() > 0) {
        createNodes(getRootNode(), getRootNavigatorNode());
      }
      ((DefaultTreeModel)getTree().getModel()).nodeStructureChanged(getRootNode());
    }
    else {
      // Only the tree nodes are removed. The navigator nodes and their loaded rows are kept.
      getRootNode().removeAllChildren();
      ((DefaultTreeModel)getTree().getModel()).nodeStructureChanged(getRootNode());
    }
  }

}
