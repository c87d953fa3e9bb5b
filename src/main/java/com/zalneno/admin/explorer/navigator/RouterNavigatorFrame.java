/*
 * Extends the generic navigator so nodes can be inserted while it runs. The constructor wraps the
 * tree's existing renderer and adds a click handler. Both ask getBooleanNode, so a row drawn as a
 * check box is exactly a row that a left click toggles, and every other row keeps the original
 * rendering.
 */
package com.zalneno.admin.explorer.navigator;

import com.zalneno.tools.multiframe.NavigatorFrame;
import com.zalneno.tools.multiframe.NavigatorNode;
import com.zalneno.tools.multiframe.NodeFactory;
import com.zalneno.tools.prop.StructuredProperties;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * The explorer's navigator. Nodes are added while it runs, and a Boolean property shows as a check
 * box that a click toggles through PropertyNavigatorNode.changeSelection.
 */
public class RouterNavigatorFrame extends NavigatorFrame {

  public RouterNavigatorFrame(StructuredProperties prop, NodeFactory nodeFactory) {
    super(prop, nodeFactory);
    final TreeCellRenderer renderer = getTree().getCellRenderer();
    // One check box is reused for every Boolean row; a renderer component is only painted, so
    // refilling its text, state and tooltip on each call is enough.
    final JCheckBox checkBox = new JCheckBox();
    checkBox.setOpaque(false);
    getTree().setCellRenderer(new TreeCellRenderer() {
      public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                                                    boolean leaf, int row, boolean hasFocus) {
        PropertyNavigatorNode node = getBooleanNode(value);
        if (node == null)
          return renderer.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        checkBox.setText(node.getLabel());
        checkBox.setSelected(node.isSelected());
        checkBox.setToolTipText(node.getToolTipText());
        return checkBox;
      }
    });
    getTree().addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        // A click outside any row gives a null path and is ignored.
        TreePath path = getTree().getPathForLocation(e.getX(), e.getY());
        if (path != null && SwingUtilities.isLeftMouseButton(e)) {
          PropertyNavigatorNode node = getBooleanNode(path.getLastPathComponent());
          if (node != null)
            node.changeSelection();
        }
      }
    });
  }

  static PropertyNavigatorNode getBooleanNode(Object treeNode) {
    // Every value the tree hands in is cast to DefaultMutableTreeNode, the type addNode creates.
    Object o = ((DefaultMutableTreeNode)treeNode).getUserObject();
    if (o instanceof PropertyNavigatorNode && ((PropertyNavigatorNode)o).isBoolean())
      return (PropertyNavigatorNode)o;
    return null;
  }

  /**
   * Adds the child with its subtree as the last child of the parent tree node.
   */
  public void addNode(DefaultMutableTreeNode parent, NavigatorNode child) {
    DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(child);
    child.setTreeNode(treeNode);
    // The child's subtree is built before insertion, so it arrives in the model together with its
    // root.
    createNodes(treeNode, child);
    // Inserting at parent.getChildCount() appends; going through the model notifies the JTree,
    // which direct changes to the parent node would not.
    getModel().insertNodeInto(treeNode, parent, parent.getChildCount());
  }
}
