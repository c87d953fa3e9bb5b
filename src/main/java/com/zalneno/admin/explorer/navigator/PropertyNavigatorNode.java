/*
 * Leaf tree node for a single property, labelled with its display name and current value. A
 * writable non-boolean property offers one "set" command, which asks the user for a new value. A
 * writable boolean toggles through changeSelection instead. Both paths run "set <name> <value>"
 * against the property's parent entity. The node listens to the property and repaints its tree
 * node when the value changes; close() stops the listening.
 */
package com.zalneno.admin.explorer.navigator;

import com.zalneno.admin.mgmt.RouterContext;
import com.zalneno.admin.util.Util;
import com.zalneno.mgmt.Property;
import com.zalneno.mgmt.PropertyWatchListener;
import com.zalneno.tools.multiframe.MainFrame;
import com.zalneno.tools.multiframe.NavigatorFrame;
import com.zalneno.tools.multiframe.NavigatorNode;
import com.zalneno.util.SwiftUtilities;

import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * NavigatorNode implementation for Properties.
 * @see com.zalneno.mgmt.Property
 */
public class PropertyNavigatorNode implements NavigatorNode, PropertyWatchListener {
  
  static ImageIcon iconProp = new ImageIcon(PropertyNavigatorNode.class.getResource("/com/zalneno/admin/explorer/images/prop.gif"));
  static ImageIcon iconPropRO = new ImageIcon(PropertyNavigatorNode.class.getResource("/com/zalneno/admin/explorer/images/propro.gif"));
  
  RouterContext context = null;
  DefaultMutableTreeNode treeNode = null;
  NavigatorNode parent = null;
  Property property = null;
  String[] menuCommands = null;
  String[] ctx = null;
  String[] cmd;
  String helpKey = null;
  
  /**
   * Constructs a PropertyNavigatorNode.
   * @param ctx The RouterContext.
   * @param prop The Property for which to create a node.
   */
  public PropertyNavigatorNode(RouterContext ctx, Property prop) {
    context = ctx;
    property = prop;    
    // The listener is registered at construction and stays registered until close() is called.
    property.addPropertyWatchListener(this);
    // A read-only property gets no menu and cmd stays null; a boolean gets cmd but no menu,
    // because it is toggled through changeSelection.
    if (!prop.isReadOnly()) {
      if (property.getType() != Boolean.class)
        menuCommands = new String[] {"set"};
      // cmd is reused on every execution; slot 2 receives the new value each time.
      cmd = new String[3];
      cmd[0] = "set";
      cmd[1] = property.getName();
    }    
    // Properties of the ".env" entity use the fixed context {".env"} instead of their parent's
    // context path.
    if (prop.getParent().getName().equals(".env"))
      this.ctx = new String[] { ".env" };
    else
      this.ctx = prop.getParent().getContext();
    // The property name is appended directly after the joined context, with no separator added.
    this.helpKey = new StringBuffer().append(SwiftUtilities.concat(this.ctx, "/")).append(prop.getName()).toString();
  }
  
  public void setTreeNode(DefaultMutableTreeNode treeNode) { 
    this.treeNode = treeNode; 
  }  
  
  public void setParent(NavigatorNode parent) { this.parent = parent; }
  public NavigatorNode getParent() { return parent; }
  
  public String getLabel() { 
    // For example, display name "Port" with value 4001 gives "Port [4001]", and a null value gives
    // "Port []"; booleans show only the name.
    StringBuffer sb = new StringBuffer(property.getDisplayName()); 
    if (property.getType() != Boolean.class) {
      sb.append(" [");
      if (property.getValue() != null)
        sb.append(property.getValue().toString());
      sb.append("]");
    }
    return sb.toString();
  }
  
  public String getToolTipText() {
    return property.getDescription();
  }
  
  public ImageIcon getIcon() { 
    // Boolean properties return no icon; others use the read-only or the editable icon.
    return (property.getType() == Boolean.class) ? null : property.isReadOnly() ? iconPropRO : iconProp;  
  }
  
  public int getChildCount() { return 0; }
  
    public NavigatorNode[] getChildren() { return null; }

  public String[] getMenuCommands() { return menuCommands; }
  
  // Doesn't really support multiple commands!
  public String getMenuLabel(String command) {
    return "修改 ...";
  }
  
  // Doesn't really support multiple commands!
  public boolean isMenuEnabled(String command) {
    return true;
  }
  
  public void executeMenuCommand(String command) {
    boolean notOk = true;
    String val = null;
    if (property.getType() == Boolean.class) {
      // A boolean flips its current value; true is sent as "false".
      val = (new Boolean(!((Boolean)property.getValue()).booleanValue())).toString();
      notOk = false;
    }
    else {
      // A null answer means the user cancelled and nothing is sent; an empty string is sent as a
      // null value.
      Object value = Util.askValue(helpKey, property.getType(), property.getDisplayName(), property.getValue());
      if (value != null) {
        val = value.toString();
        if (val.length() == 0)
          val = null;
        notOk = false;
      }
    }

    if (!notOk) {
      // The act context is set to this property's context before the command runs.
      context.setActContext(ctx);
      if (val == null)
        cmd[2] = null;
      else
        cmd[2] = val.toString();
      String[] result = context.execute(ctx, property.getParent(), cmd);
      if (result != null)
        Util.showResult(result);
    }
  }
  
  public boolean isBoolean() {
    return property.getType() == Boolean.class;
  }
  
  public boolean isSelected() {
    return ((Boolean)property.getValue()).booleanValue();
  }
  
  public void changeSelection() {
    // Read-only properties ignore toggles, and only writable ones have cmd built.
    if (!property.isReadOnly())
      executeMenuCommand("set");
  }
  
  public void close() {
    property.removePropertyWatchListener(this);
  }
  
  public void propertyValueChanged(Property property) {
    // Tells the tree model this node changed so the label is recomputed from getLabel; treeNode
    // must already be set.
    NavigatorFrame navigator = (NavigatorFrame)MainFrame.getInstance().getNavigator();
    navigator.getModel().nodeChanged(treeNode);
    navigator.getTree().repaint();
  }
  
  public String toString() {
    return getLabel();
  }

}
