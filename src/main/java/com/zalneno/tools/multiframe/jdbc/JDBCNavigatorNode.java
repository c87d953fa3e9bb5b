package com.zalneno.tools.multiframe.jdbc;

import com.zalneno.tools.dataset.DatasetRow;
import com.zalneno.tools.multiframe.CommandExecutor;
import com.zalneno.tools.multiframe.NavigatorNode;

import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The internal nodes of type JDBC. These nodes are stored in the
 * JDBCNavigatorNodeFolder store. The method setTreeNode must be used to set the
 * correct tree node in the JTree to be able to reload the tree.
 *
 */
public class JDBCNavigatorNode
    implements NavigatorNode {
  JDBCNavigatorNodeFolder parent = null;
  DatasetRow row = null;
  String label = null;
  ImageIcon icon = null;
  String[] menuCommands = null;
  Hashtable menuLabels = null;
  /**
   * setParent replaces this table with the parent's shared one, so all children of a folder use
   * the same executor instances.
   */
  Hashtable commandExecutors = new Hashtable();
  DefaultMutableTreeNode folderNode = null;

  /**
   * Create a new JDBCNavigatorNode object.
   *
   * @param parent JDBCNavigatorNodeFolder
   * @param row DatasetRow
   * @param label String
   * @param icon ImageIcon
   */
  public JDBCNavigatorNode(JDBCNavigatorNodeFolder parent, DatasetRow row, String label, ImageIcon icon) {
    this.row = row;
    this.label = label;
    this.icon = icon;
    // Parent must be a non-null JDBCNavigatorNodeFolder. Null throws NullPointerException, and any
    // other NavigatorNode throws ClassCastException.
    setParent(parent);
  }

  public void setParent(NavigatorNode parent) {
    this.parent = (JDBCNavigatorNodeFolder)parent;
    menuCommands = this.parent.getChildMenuCommands();
    menuLabels = this.parent.getChildMenuLabels();
    commandExecutors = this.parent.getChildCommandExecutors();
  }

  public NavigatorNode getParent() {
    return parent;
  }

  public String getLabel() {
    return label;
  }

  public String getToolTipText() {
    return null;
  }

  public ImageIcon getIcon() {
    return icon;
  }

  public int getChildCount() {
    return 0;
  }

  public NavigatorNode[] getChildren() {
    return null;
  }

  public String[] getMenuCommands() {
    return menuCommands;
  }

  public String getMenuLabel(String key) {
    // Returns null for a command that has no label in the properties.
    return (String) menuLabels.get(key);
  }

  public boolean isMenuEnabled(String command) {
    boolean ret = false;
    CommandExecutor ce = (CommandExecutor) commandExecutors.get(command);
    if (ce != null) {
      ret = ce.isEnabled();
    }
    return ret;
  }

  public void executeMenuCommand(String command) {
    CommandExecutor ce = (CommandExecutor) commandExecutors.get(command);
    if (ce != null && ce.isEnabled()) {
      // The executor receives a two-element array: the tree node set by setTreeNode (null until
      // then) and this node's row.
      ce.execute(new Object[] {folderNode, row});
    }
  }

  /**
   * Set the DefaultMutable TreeNode for the node.
   *
   * @param node DefaultMutableTreeNode
   */
  public void setTreeNode(DefaultMutableTreeNode node) {
    folderNode = node;
  }

  /**
   * Test to see if the given row matches the row for this node.
   *
   * @param row
   * @return boolean True if the rows are equals, false if not.
   */
  public boolean equals(DatasetRow row) {
    boolean ret = false;
    // This overloads equals rather than overriding Object.equals. A null argument throws
    // NullPointerException.
    if (row.equals(this.row)) ret = true;
    return ret;
  }

  public void close() {}

  /**
   * Return the label of the node. This node is used for showing the node in
   * the JTree.
   *
   * @return String
   */
  public String toString() {
    return getLabel();
  }

}
