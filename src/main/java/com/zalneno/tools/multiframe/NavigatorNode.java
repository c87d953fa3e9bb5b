/*
 * Contract NavigatorFrame relies on: it builds the tree from getChildCount and getChildren, hands
 * each node its tree node through setTreeNode, renders label, icon and tooltip, and passes each
 * string from getMenuCommands back to getMenuLabel, isMenuEnabled and executeMenuCommand.
 */
package com.zalneno.tools.multiframe;

import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node shown in the NavigatorFrame tree: label, icon, tooltip, children and a right-click menu
 * of commands.
 */
public interface NavigatorNode {
  public void setParent(NavigatorNode parent);

  public NavigatorNode getParent();

  public void setTreeNode(DefaultMutableTreeNode node);

  public String getLabel();

  public String getToolTipText();

  public ImageIcon getIcon();

  public int getChildCount();

  public NavigatorNode[] getChildren();

  public String[] getMenuCommands();

  public String getMenuLabel(String command);

  public boolean isMenuEnabled(String command);

  public void executeMenuCommand(String command);

  public void close();
}
