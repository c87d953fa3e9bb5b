/*
 * Builds the navigator tree node for a management Entity and keeps it in step with that entity.
 * The constructor eagerly creates all children: one PropertyNavigatorNode per property, then one
 * node per sub-entity (an EntityListNavigatorNode for lists, otherwise a nested
 * EntityNavigatorNode). The menu is made of commands delegated by the parent plus the entity's own
 * GUI-enabled commands. Commands marked for children are held back and handed to child
 * Configuration extensions and to children added later. Menu actions become command lines run
 * through RouterContext.execute. The node watches its entity's parent so that a removal, whether
 * started from the menu or from an event, detaches it once and then closes its subtree.
 */
package com.zalneno.admin.explorer.navigator;

import com.zalneno.admin.explorer.EntityDialog;
import com.zalneno.admin.mgmt.RouterContext;
import com.zalneno.admin.protocol.AdminProtocol;
import com.zalneno.admin.util.Util;
import com.zalneno.mgmt.Command;
import com.zalneno.mgmt.CommandRegistry;
import com.zalneno.mgmt.Configuration;
import com.zalneno.mgmt.Entity;
import com.zalneno.mgmt.EntityList;
import com.zalneno.mgmt.EntityWatchListener;
import com.zalneno.mgmt.Property;
import com.zalneno.mgmt.RouterConfigInstance;
import com.zalneno.tools.multiframe.MainFrame;
import com.zalneno.tools.multiframe.NavigatorFrame;
import com.zalneno.tools.multiframe.NavigatorNode;
import com.zalneno.util.SwiftUtilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * NavigatorNode implementation for Entities.
 * @see com.zalneno.mgmt.Entity
 */
public class EntityNavigatorNode implements NavigatorNode, EntityWatchListener {

  /**
   * The resource paths are absolute, so they resolve from the classpath root whichever class is
   * used to load them.
   */
  static ImageIcon iconInfo = new ImageIcon(PropertyNavigatorNode.class.getResource("/com/zalneno/admin/explorer/images/infofolder.gif"));
  static ImageIcon iconStatic = new ImageIcon(PropertyNavigatorNode.class.getResource("/com/zalneno/admin/explorer/images/entity.gif"));
  static ImageIcon iconDynamic = new ImageIcon(PropertyNavigatorNode.class.getResource("/com/zalneno/admin/explorer/images/entitydyn.gif"));

  RouterContext context = null;
  DefaultMutableTreeNode treeNode = null;
  NavigatorNode parent = null;
  Entity entity = null;
  CommandRegistry commandRegistry = null;
  String[] menuCommands = null;
  String[] ctx = null;
  String helpKey = null;
  NavigatorNode[] children = null;
  ArrayList delegatedCommands = null;
  ArrayList childDelegated = null;
  String label = null;
  boolean removeInProgress = false;

  /**
   * Constructs an EntityNavigatorNode.
   * @param ctx The RouterContext.
   * @param e The Entity for which to create a node.
   * @param commands Commands delegated from the parent node, or null.
   */
  public EntityNavigatorNode(RouterContext ctx, Entity e, ArrayList commands) {
    context = ctx;
    entity = e;
    delegatedCommands = commands;
    this.ctx = entity.getContext();
    // helpKey is the context path joined with "/"; getIcon also uses it as the NodeIconFactory
    // lookup key.
    this.helpKey = SwiftUtilities.concat(this.ctx, "/");
    // Metadata entities, entities that contain a ".metadata" child, ".env" and "usage" show their
    // display name; every other entity shows its raw name.
    if (e.getName().equals(".metadata") || (e.getEntity(".metadata") != null)) {
      label = e.getDisplayName();
    }
    else if (e.getName().equals(".env") ||
             e.getName().equals("usage")) {
      label = e.getDisplayName();
    }
    else
      label = e.getName();

    commandRegistry = e.getCommandRegistry();
    ArrayList commandNames = new ArrayList();

    // Delegated command names are added first, so they come before the entity's own commands in
    // the menu.
    if (commands != null) {
      for (int i = 0; i < commands.size(); i++) {
        Command c = (Command)commands.get(i);
        commandNames.add(c.getName());
      }
    }
    // childDelegated is non-null after construction even when the entity has no command registry,
    // because addChild passes it on.
    childDelegated = new ArrayList();

    if (commandRegistry != null) {
      ArrayList cmds = commandRegistry.getCommands();

      if (cmds != null) {
        for (int i = 0; i < cmds.size(); i++) {
          Command c = (Command)cmds.get(i);
          // Only GUI-enabled commands are considered; those flagged for children skip this node's
          // menu and are kept for extension children instead.
          if (c.isGuiEnabled()) {
            if (c.isGuiForChild())
              childDelegated.add(c);
            else
              commandNames.add(c.getName());
          }
        }
      }
    }
    // menuCommands stays null when neither delegated nor own commands were collected.
    if (commandNames.size() > 0) {
      menuCommands = (String[])commandNames.toArray(new String[commandNames.size()]);
    }

    // Add children for Properties
   Map props = e.getProperties();
    // Property nodes fill the array in the map's iteration order.
    if (props.size() > 0) {
      children = new PropertyNavigatorNode[props.size()];

      int i = 0;
      Iterator it = props.entrySet().iterator();
      while (it.hasNext()) {
        Property p = (Property)((Map.Entry)it.next()).getValue();
        PropertyNavigatorNode node = new PropertyNavigatorNode(ctx, p);
        node.setParent(this);
        children[i++] = node;
      }
    }

    // Add children for Sub-Entities
    Map ents = e.getEntities();

    // Sub-entity nodes are appended after the property nodes; for example, 2 properties and 3
    // sub-entities give a 5-slot array with the entities at indexes 2 to 4.
    if (ents.size() > 0) {
      NavigatorNode[] newChildren = null;
      int offset = 0;
      if (children != null) {
        newChildren = new NavigatorNode[ents.size() + children.length];
        // append existing children
        System.arraycopy(children, 0, newChildren, 0, children.length);
        offset = children.length;
      }
      else
        newChildren = new NavigatorNode[ents.size()];

      int i = offset;
      Iterator it = ents.entrySet().iterator();

      while (it.hasNext()) {
        Entity ent = (Entity)((Map.Entry)it.next()).getValue();
        NavigatorNode node = null;
        // List children get no delegated commands, Configuration extensions receive
        // childDelegated, and all other sub-entities get null.
        if (ent instanceof EntityList)
          node = new EntityListNavigatorNode(ctx, (EntityList)ent);
        else {
          ArrayList cmds = null;
          if (ent instanceof Configuration) {
            Configuration conf = (Configuration)ent;
            if (conf.isExtension())
              cmds = childDelegated;
          }
          node = new EntityNavigatorNode(ctx, ent, cmds);
        }
        node.setParent(this);
        newChildren[i++] = node;
      }
      children = newChildren;
    }
    // Removal events arrive through the parent's listener list, so an entity without a parent is
    // never watched.
    if (entity.getParent() != null) {
      entity.getParent().addEntityWatchListener(this);
   }
  }

  /**
   * Adds a child to this EntityNavigatorNode.
   * @param entity The Entity of the child to add.
   */
  public void addChild(Entity entity) {
    // A child added later always inherits childDelegated, the same commands an extension child
    // gets in the constructor.
    EntityNavigatorNode child = new EntityNavigatorNode(context, entity, childDelegated);
    child.setParent(this);
    if (children == null) {
      children = new NavigatorNode[1];
      children[0] = child;
    }
    else {
      // The array grows by one and the new child goes last.
      NavigatorNode[] newChildren = new NavigatorNode[children.length+1];
      System.arraycopy(children, 0, newChildren, 0, children.length);
      newChildren[newChildren.length-1] = child;
      children = newChildren;
    }
    // Requires the main frame's navigator to be a RouterNavigatorFrame, and treeNode must already
    // be set because it becomes the insertion parent.
    RouterNavigatorFrame navigator = (RouterNavigatorFrame)MainFrame.getInstance().getNavigator();
    navigator.addNode(treeNode, child);
  }

  /**
   * Removes the child node whose Entity has the given name.
   * @param name The name of the Entity whose node is removed.
   */
  public void removeChild(String name) {
    // Only the first EntityNavigatorNode whose entity name matches is removed; nothing happens
    // when none matches.
    if (children != null) {
      EntityNavigatorNode childNode = null;
      for (int i = 0; i < children.length; i++) {
        // property and list nodes can't match an entity name
        if (!(children[i] instanceof EntityNavigatorNode))
          continue;
        EntityNavigatorNode node = (EntityNavigatorNode)children[i];
        if (node.getEntity().getName().equals(name)) {
          childNode = node;
          break;
        }
      }
      if (childNode != null)
        removeChild(childNode);
    }
  }

  public void removeChild(EntityNavigatorNode node) {
    // Nodes are compared by identity; removing the only child sets children to null, so
    // getChildCount then returns 0.
    if (children.length != 1) {
      NavigatorNode[] newChildren = new NavigatorNode[children.length-1];
      int index = 0;
      for (int i = 0; i < children.length; i++) {
        if (children[i] != node)
          newChildren[index++] = children[i];
      }
      children = newChildren;
    }
    else
      children = null;

    // The child's tree node is also removed from the frame's tree.
    NavigatorFrame navigator = (NavigatorFrame)MainFrame.getInstance().getNavigator();
    navigator.removeNode(node.getTreeNode());
  }

  public Entity getEntity() { return entity; }

  public void setTreeNode(DefaultMutableTreeNode treeNode) {
    this.treeNode = treeNode;
  }

  public DefaultMutableTreeNode getTreeNode() { return treeNode; }

  public void setParent(NavigatorNode parent) {
    this.parent = parent;
  }

  public NavigatorNode getParent() { return parent; }

  public String getLabel() { return label; }

  public String getToolTipText() {
    return entity.getDescription();
  }

  public ImageIcon getIcon() {
    // Icon priority: the entity's own icon, then the info icon for names starting with ".", then a
    // factory icon keyed by helpKey, then the dynamic or static default.
    ImageIcon icon = entity.getIcon();
    if (icon != null)
      return icon;
    else if (entity.getName().startsWith(".")) // Entity is supplementary information
      return iconInfo;
    else {
      icon = NodeIconFactory.getInstance().getIcon(helpKey);
      if (icon == null)
        icon = entity.isDynamic() ? iconDynamic : iconStatic;
    }

    return icon;
  }

  public int getChildCount() {
    return children != null ? children.length : 0;
  }

  public NavigatorNode[] getChildren() { return children; }

  public String[] getMenuCommands() { return menuCommands; }

  // Returns the delegated command named by the command line
  private Command getDelegatedCommand(String[] cmdline) {
    // Only the first token of the command line is compared with the command names; returns null
    // when none matches.
    for (int i = 0; i < delegatedCommands.size(); i++) {
      Command cmd = (Command)delegatedCommands.get(i);
      if (cmd.getName().equals(cmdline[0]))
        return cmd;
    }
    return null;
  }

  /**
   * A command missing from this entity's registry falls back to the delegated command of that name.
   */
  public String getMenuLabel(String command) {
    // The command string is split on spaces so that the registry can match multi-word commands.
    String[] cmdline = SwiftUtilities.tokenize(command, " ");
    Command cmd = commandRegistry.findCommand(cmdline);
    if (cmd == null)
      cmd = getDelegatedCommand(cmdline);
    return cmd.getDescription();
  }

  public boolean isMenuEnabled(String command) {
    String[] cmdline = SwiftUtilities.tokenize(command, " ");
    Command cmd = commandRegistry.findCommand(cmdline);
    if (cmd == null)
      cmd = getDelegatedCommand(cmdline);
    return cmd.isEnabled();
  }

  /**
   * @param command The menu command that was executed.
   * @see com.zalneno.tools.multiframe.NavigatorNode
   */
  public void executeMenuCommand(String command) {
    // "add" treats this entity as a RouterConfigInstance: it creates a template entity, lets the
    // user edit it in a dialog, and sends it only if the dialog is confirmed.
    if (command.equals("add")) {
      Entity ent = ((RouterConfigInstance)entity).createEntity();
      EntityDialog dialog = new EntityDialog(helpKey, "创建新 "+ent.getDisplayName(),  ent, ent.getEntities());
      dialog.show();

      if (dialog.isOk()) {
        // The command line is "add", the new name, then name/value pairs; for example, a property
        // p set to 5 adds "p", "5".
        ArrayList data = new ArrayList();
        data.add("add");
        data.add(ent.getName());

        Map props = ent.getProperties();
        if (props.size() > 0) {
          Iterator it = props.entrySet().iterator();
          while (it.hasNext()) {
            Property prop = (Property)((Map.Entry)it.next()).getValue();
            // Properties are skipped when their value is null or is the same object as their
            // default.
            if (prop.getValue() != null && (prop.getValue() != prop.getDefaultValue())) {
              data.add(prop.getName());
              data.add(prop.getValue().toString());
            }
          }
        }
        String[] cmdline = (String[])data.toArray(new String[data.size()]);
        // The act context is set before execute, here to this entity's own path.
        context.setActContext(ctx);
        String[] result = context.execute(ctx, entity, cmdline);
        if (result != null)
          Util.showResult(result);
       }
    }
    else if (command.equals("delete") ||
             command.equals("remove")) {
       // The casts below expect "delete" on members of an entity list and "remove" on extensions
       // that sit under an EntityNavigatorNode.
       String msg = null;
       if (command.equals("delete"))
        msg = "你确实要删除实体 '"+label+"'?";
      else
        msg = "你确实要删除扩展插件 '"+label+"'?";

      if (Util.confirm("确认", msg)) {
        // The act context is the parent's path (the last element cut off), and the command names
        // this entity and runs against its parent entity.
        context.setActContext(SwiftUtilities.cutLast(ctx));
        String[] cmdline = {command, entity.getName()};
        String[] result = context.execute(ctx, entity.getParent(), cmdline);

        boolean ok = true;

        // A failure is only a result whose first element is AdminProtocol.ERROR; a null result
        // counts as success.
        if (result != null && result[0].equals(AdminProtocol.ERROR)) {
          ok = false;
        }

        if (ok) {
          // The flag is set before removal so that entityRemoved, fired when the parent entity
          // drops this one, does not remove the node a second time.
          removeInProgress = true; // prevent event handler from removing node too
          if (command.equals("delete"))
            ((EntityListNavigatorNode)parent).removeChild(this);
          else
            ((EntityNavigatorNode)parent).removeChild(this);
          close();
        }

        if (result != null) {
          Util.showResult(result);
        }
      }
    }
    else {
      // Any other command is sent as a single-token line against the parent entity, with this
      // entity's context active.
      context.setActContext(ctx);
      String[] cmdline = {command};
      String[] result = context.execute(ctx, entity.getParent(), cmdline);
      if (result != null)
        Util.showResult(result);
    }
  }

  /**
   * Additions reported by the parent entity are ignored by this listener.
   */
  public void entityAdded(Entity parent, Entity child) {
  }

  public void entityRemoved(Entity parent, Entity child) {
    // Acts only on removal of this node's own entity, and only once because of the flag.
    if ((child == entity) && !removeInProgress) {
      removeInProgress = true; // prevent event handler from removing node too
      if (this.parent instanceof EntityListNavigatorNode)
        ((EntityListNavigatorNode)this.parent).removeChild(this);
      else
        ((EntityNavigatorNode)this.parent).removeChild(this);
      close();
    }
  }

  /**
   * Unregisters from the parent entity and closes every child recursively, so property listeners
   * are released as well.
   */
  public void close() {
    if (entity.getParent() != null)
      entity.getParent().removeEntityWatchListener(this);
    if (children != null)
      for (int i = 0; i < children.length; i++)
        children[i].close();
  }

  public String toString() {
    return getLabel();
  }
}
