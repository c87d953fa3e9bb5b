/*
 * Builds the navigator tree once, in the constructor: the factory's root node and, recursively
 * through createNodes, all its children are wrapped in DefaultMutableTreeNodes, and each
 * NavigatorNode is handed its own tree node through setTreeNode. A custom renderer draws every
 * cell from its node's label, icon and tooltip, and the popup trigger on a row builds a menu from
 * that node's commands. removeNode goes through the DefaultTreeModel so the JTree is told of the
 * change.
 */
package com.zalneno.tools.multiframe;

import com.zalneno.tools.prop.StructuredProperties;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Frame with a tree of NavigatorNodes, made by a NodeFactory. Each node gives its label, icon and
 * tooltip to the tree, and its menu commands to a right-click popup. The title is read from
 * "navigator.title".
 */
public class NavigatorFrame extends JFrame {
  public static final String PROP_TITLE = "navigator.title";

  NavigatorNode rootNavigatorNode = null;
  DefaultMutableTreeNode rootNode = null;
  DefaultTreeModel model = null;
  JTree tree = null;

  public NavigatorFrame(StructuredProperties prop, NodeFactory nodeFactory) {
    // Read as a plain key of the base properties, not from a section; without it the frame keeps
    // an empty title.
    String title = (String) prop.getBaseProperties().get(PROP_TITLE);
    if (title != null) setTitle(title);

    rootNavigatorNode = nodeFactory.createRootNode();
    rootNode = new DefaultMutableTreeNode(rootNavigatorNode);
    rootNavigatorNode.setTreeNode(rootNode);
    // The whole tree is built before the model exists, so the initial build needs no model events.
    createNodes(rootNode, rootNavigatorNode);
    model = new DefaultTreeModel(rootNode);
    tree = new JTree(model);
    tree.setCellRenderer(new NodeRenderer());
    // A JTree shows tooltips only once registered with the ToolTipManager; without this the
    // renderer's tooltips would never appear.
    ToolTipManager.sharedInstance().registerComponent(tree);
    tree.addMouseListener(new MouseAdapter() {
      // Checked on press and on release because platforms differ in which of the two is the popup
      // trigger.
      public void mousePressed(MouseEvent e) {
        if (e.isPopupTrigger()) showPopup(e);
      }

      public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) showPopup(e);
      }
    });
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(new JScrollPane(tree), BorderLayout.CENTER);
  }

  /**
   * Adds a tree node for each child of the navigator node, recursively, and tells each child its
   * tree node.
   */
  protected void createNodes(DefaultMutableTreeNode treeNode, NavigatorNode navigatorNode) {
    NavigatorNode[] children = navigatorNode.getChildren();
    if (children == null) return;
    for (int i = 0; i < children.length; i++) {
      DefaultMutableTreeNode newTN = new DefaultMutableTreeNode(children[i]);
      children[i].setTreeNode(newTN);
      // Descent follows getChildCount, so a child reporting 0 stays a leaf whatever its
      // getChildren returns.
      if (children[i].getChildCount() > 0) createNodes(newTN, children[i]);
      treeNode.add(newTN);
    }
  }

  // selects the node under the mouse and shows its commands; nodes without commands show nothing
  void showPopup(MouseEvent e) {
    TreePath path = tree.getPathForLocation(e.getX(), e.getY());
    if (path == null) return;
    tree.setSelectionPath(path);
    // The cast throws for a tree node holding anything but a NavigatorNode, whereas the renderer
    // simply skips such nodes.
    final NavigatorNode node = (NavigatorNode) ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
    String[] commands = node.getMenuCommands();
    if (commands == null || commands.length == 0) return;
    JPopupMenu popup = new JPopupMenu();
    for (int i = 0; i < commands.length; i++) {
      // The command string serves as action command and as key for label and enablement, so
      // executeMenuCommand receives exactly a string that getMenuCommands returned.
      JMenuItem mi = new JMenuItem(node.getMenuLabel(commands[i]));
      mi.setActionCommand(commands[i]);
      mi.setEnabled(node.isMenuEnabled(commands[i]));
      mi.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          node.executeMenuCommand(ae.getActionCommand());
        }
      });
      popup.add(mi);
    }
    popup.show(tree, e.getX(), e.getY());
  }

  public DefaultMutableTreeNode getRootNode() {
    return rootNode;
  }

  public NavigatorNode getRootNavigatorNode() {
    return rootNavigatorNode;
  }

  public JTree getTree() {
    return tree;
  }

  public DefaultTreeModel getModel() {
    return model;
  }

  public void removeNode(DefaultMutableTreeNode node) {
    // Going through the model lets the JTree update; removeNodeFromParent throws
    // IllegalArgumentException for the root, which has no parent.
    model.removeNodeFromParent(node);
  }

  class NodeRenderer extends DefaultTreeCellRenderer {
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                                                  boolean leaf, int row, boolean hasFocus) {
      // The renderer returns itself for every cell, so each call resets text and tooltip; when a
      // node has no icon, the default icon set by the super call stays.
      super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
      Object o = ((DefaultMutableTreeNode) value).getUserObject();
      if (o instanceof NavigatorNode) {
        NavigatorNode node = (NavigatorNode) o;
        setText(node.getLabel());
        if (node.getIcon() != null) setIcon(node.getIcon());
        setToolTipText(node.getToolTipText());
      }
      return this;
    }
  }
}
