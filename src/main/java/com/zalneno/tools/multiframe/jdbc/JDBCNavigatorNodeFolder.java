package com.zalneno.tools.multiframe.jdbc;

import com.zalneno.tools.dataset.AbstractDataset;
import com.zalneno.tools.dataset.DatasetFactory;
import com.zalneno.tools.dataset.DatasetRow;
import com.zalneno.tools.multiframe.CommandExecutor;
import com.zalneno.tools.multiframe.NavigatorNode;
import com.zalneno.tools.prop.StructuredProperties;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The JDBC folders which is stored in the JDBCNavigatorFrame. The method
 * setTreeNode must be used to set the correct tree node in the JTree to be
 * able to reload the tree.
 *
 */
public class JDBCNavigatorNodeFolder
    implements NavigatorNode {
  /**
   * Section names are built from these parts. For example, name "users" gives "node.users.menu"
   * for the folder's own menu and "node.users.child.menu" for its children's menu.
   */
  final static String PREFIX = "node";
  final static String LABEL = "label";
  final static String ICON = "icon";
  final static String MENU = "menu";
  final static String CHILD = "child";
  final static String CLASS = "class";
  StructuredProperties prop = null;
  String nodeName = null;
  ImageIcon icon = null;
  ImageIcon childIcon = null;
  Hashtable commandExecutors = null;
  Hashtable menuLabels = null;
  Hashtable childCommandExecutors = null;
  Hashtable childMenuLabels = null;
  String[] childMenuCommands = null;
  Vector rows = null;
  DefaultMutableTreeNode treeNode = null;

  /**
   * Create a new JDBCNavigatorNodeFolder object.
   *
   * @param prop StructuredProperties
   * @param name String
   */
  public JDBCNavigatorNodeFolder(StructuredProperties prop, String name) {
    this.prop = prop;
    nodeName = name;
    // Executors are created once here and reused for the lifetime of the folder. The child
    // executors are shared by every child node.
    commandExecutors = createCommandExecutors(new StringBuffer(PREFIX).append(
        ".").append(name).append(".").append(MENU).toString());
    menuLabels = createMenuLabels(new StringBuffer(PREFIX).append(".").
                                  append(name).append(".").append(MENU).toString());
    childCommandExecutors = createCommandExecutors(new StringBuffer(PREFIX).append(
        ".").append(name).append(".").append(CHILD).append(".").append(MENU).
        toString());
    childMenuLabels = createMenuLabels(new StringBuffer(PREFIX).append(".").
                                       append(name).append(".").append(CHILD).
                                       append(".").append(MENU).
                                       toString());
    // This can be null when the section is missing, and child nodes return it unchanged from
    // getMenuCommands.
    childMenuCommands = prop.getSectionElements(new StringBuffer(PREFIX).append(
        ".").append(name).append(".").append(CHILD).append(".").append(MENU).
                                                toString());
    String iconName = prop.getValue(PREFIX, name, CHILD + "." + ICON);
    if (iconName != null) {
      try {
        // If the resource is not found, getResource returns null and ImageIcon throws. The
        // exception is caught, childIcon stays null, and children show no icon.
        childIcon = new ImageIcon(getClass().getResource(iconName));
      }
      catch (Exception exception) {
        //Icon not found
      }
    }
  }

  /**
   * Maps each section element to a new instance of the class named by its "class" value, created
   * through the no-arg constructor. Elements without a class, or whose class fails to load or
   * cast, are skipped; load errors go to stderr. Never returns null.
   */
  private Hashtable createCommandExecutors(String section) {
    Hashtable ret = new Hashtable();
    String[] commands = prop.getSectionElements(section);
    if (commands == null) return ret;
    for (int i = 0; i < commands.length; i++) {
      String className = prop.getValue(section, commands[i], CLASS);
      if (className == null) {
        //The class is not defined in the properties file
        continue;
      }
      try {
        Class commandClazz = Class.forName(className);
        CommandExecutor ce = (CommandExecutor) commandClazz.newInstance();
        ret.put(commands[i], ce);
      }
      catch (Exception exception) {
        System.err.println(new StringBuffer("JDBCNavigatorNodeFolder, error during class load (").
                           append(section).append(".").append(commands[i]).append(".").append(CLASS).append("): ").
                           append(exception.getMessage()).toString());
      }
    }
    return ret;
  }

  /**
   * Maps each section element to its "label" value. Elements without a label are left out.
   */
  private Hashtable createMenuLabels(String section) {
    Hashtable ret = new Hashtable();
    String[] menus = prop.getSectionElements(section);
    if (menus == null) return ret;
    for (int i = 0; i < menus.length; i++) {
      String label = prop.getValue(section, menus[i], LABEL);
      if (label != null) {
        ret.put(menus[i], label);
      }
    }
    return ret;
  }

  /**
   * Load and set the datasetrows that this node will show in the frame.
   */
  public void load() {
    AbstractDataset ds = (AbstractDataset)DatasetFactory.Singleton().
        createDataset(nodeName, null);
    try {
      ds.loadDataset();
      // The list is copied before ds.close(), so the node keeps its own list apart from the
      // dataset's. With zero rows it is empty, so a reload after all rows are gone shows none.
      rows = (Vector)ds.getDatasetRows().clone();
    }
    finally {
      ds.close();
    }
  }

  public void setParent(NavigatorNode parent) {}

  /**
   * A folder has no parent: setParent is ignored and getParent always returns null.
   */
  public NavigatorNode getParent() {
    return null;
  }

  public String getLabel() {
    return prop.getValue(PREFIX, nodeName, LABEL);
  }

  public String getToolTipText() {
    return null;
  }

  public ImageIcon getIcon() {
    // The icon is loaded lazily and cached. A missing icon stays null and the lookup is retried on
    // every call.
    if (icon == null) {
      try {
        icon = new ImageIcon(getClass().getResource(prop.getValue(PREFIX,
            nodeName, ICON)));
      }
      catch (Exception exception) {
        //Icon not found
      }
    }
    return icon;
  }

  public int getChildCount() {
    return (rows == null ? 0 : rows.size());
  }

  /**
   * Returns new child objects on every call, or null (not an empty array) when there are no rows.
   * Column 0 of each row is the label; a non-String value throws ClassCastException.
   */
  public NavigatorNode[] getChildren() {
    if (rows == null || rows.size() == 0) {
      return null;
    }
    else {
      NavigatorNode[] navigators = new NavigatorNode[rows.size()];
      for (int i = 0; i < rows.size(); i++) {
        DatasetRow row = (DatasetRow) rows.elementAt(i);
        navigators[i] = new JDBCNavigatorNode(this, row,
                                              (String)row.getDatasetRowColumn(0).getValue(),
                                              childIcon);
      }
      return navigators;
    }
  }

  /**
   * Get all menu-commands for the child nodes.
   */
  public String[] getChildMenuCommands() {
    return childMenuCommands;
  }

  /**
   * Get all menu-labels for the child nodes.
   */
  public Hashtable getChildMenuLabels() {
    return childMenuLabels;
  }

  /**
   * Get all the commandexecutors for the child nodes.
   */
  public Hashtable getChildCommandExecutors() {
    return childCommandExecutors;
  }

  /**
   * Read from the properties on each call. Commands without a loadable class still appear here,
   * but isMenuEnabled returns false for them.
   */
  public String[] getMenuCommands() {
    return prop.getSectionElements(new StringBuffer(PREFIX).append(".").
                                   append(nodeName).append(".").append(MENU).
                                   toString());
  }

  public String getMenuLabel(String key) {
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
    // Child nodes pass an array of tree node and row; the folder passes only its tree node, which
    // is null until setTreeNode is called.
    if (ce != null && ce.isEnabled()) {
      //Pass the treenode as input
      ce.execute(treeNode);
    }
  }

  /**
   * Set the DefaultMutable TreeNode for the node.
   *
   * @param node DefaultMutableTreeNode
   */
  public void setTreeNode(DefaultMutableTreeNode node) {
    treeNode = node;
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
