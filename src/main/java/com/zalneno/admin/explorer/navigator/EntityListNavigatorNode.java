/*
 * Presents an EntityList as a navigator tree node whose children wrap the list's entities. The
 * constructor sorts the list's GUI-enabled commands. Those marked for children go to every child
 * node; the rest, plus the table command, form this node's menu. It then creates a child per
 * current entity and registers as watch listener, so entityAdded appends later entities both to
 * children and to the tree. close unregisters and closes the children in turn.
 */
package com.zalneno.admin.explorer.navigator;

import com.zalneno.admin.explorer.EntityDialog;
import com.zalneno.admin.mgmt.RouterContext;
import com.zalneno.admin.util.Util;
import com.zalneno.mgmt.Command;
import com.zalneno.mgmt.Entity;
import com.zalneno.mgmt.EntityList;
import com.zalneno.mgmt.EntityWatchListener;
import com.zalneno.mgmt.Property;
import com.zalneno.tools.dataset.AbstractDataset;
import com.zalneno.tools.dataset.DatasetFactory;
import com.zalneno.tools.dataset.model.DatasetTableModel;
import com.zalneno.tools.dataset.panel.DatasetViewPanel;
import com.zalneno.tools.multiframe.JFrameResourceProxy;
import com.zalneno.tools.multiframe.MainFrame;
import com.zalneno.tools.multiframe.NavigatorFrame;
import com.zalneno.tools.multiframe.NavigatorNode;
import com.zalneno.tools.prop.StructuredProperties;
import com.zalneno.util.SwiftUtilities;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * NavigatorNode implementation for EntityLists. Its children are EntityNavigatorNodes that carry
 * the list's commands for children; it follows the entities added to the list, while each child
 * removes itself when its entity is removed.
 * @see com.zalneno.mgmt.EntityList
 */
public class EntityListNavigatorNode implements NavigatorNode, EntityWatchListener {
  static final String TABLE = "table";

  RouterContext context = null;
  DefaultMutableTreeNode treeNode = null;
  NavigatorNode parent = null;
  EntityList entityList = null;
  String[] menuCommands = null;
  String[] ctx = null;
  String helpKey = null;
  ArrayList children = new ArrayList();
  /**
   * Commands shared by every child made through createChild, including children added later by
   * entityAdded.
   */
  ArrayList childDelegated = new ArrayList();

  public EntityListNavigatorNode(RouterContext ctx, EntityList list) {
    context = ctx;
    entityList = list;
    this.ctx = list.getContext();
    // The context joined with "/" serves as help key, icon key, and id of the table's dataset and
    // frame resource.
    this.helpKey = SwiftUtilities.concat(this.ctx, "/");

    // GUI commands for children go to the entry nodes, the others to this menu, then the table view
    ArrayList commands = new ArrayList();
    if (list.getCommandRegistry() != null && list.getCommandRegistry().getCommands() != null) {
      ArrayList cmds = list.getCommandRegistry().getCommands();
      for (int i = 0; i < cmds.size(); i++) {
        Command c = (Command)cmds.get(i);
        if (c.isGuiEnabled()) {
          if (c.isGuiForChild())
            childDelegated.add(c);
          else
            commands.add(c.getName());
        }
      }
    }
    // The table view is always the last menu entry, even when the list has no command registry.
    commands.add(TABLE);
    menuCommands = (String[])commands.toArray(new String[commands.size()]);

    Iterator it = list.getEntities().values().iterator();
    while (it.hasNext())
      children.add(createChild((Entity)it.next()));
    list.addEntityWatchListener(this);
  }

  private EntityNavigatorNode createChild(Entity entity) {
    EntityNavigatorNode child = new EntityNavigatorNode(context, entity, childDelegated);
    child.setParent(this);
    return child;
  }

  /**
   * Drops the child and its tree node.
   * @param node The child to remove.
   */
  public void removeChild(EntityNavigatorNode node) {
    children.remove(node);
    // Removal goes through the navigator frame so the visible tree follows the children list.
    NavigatorFrame navigator = (NavigatorFrame)MainFrame.getInstance().getNavigator();
    navigator.removeNode(node.getTreeNode());
  }

  public void setTreeNode(DefaultMutableTreeNode treeNode) { this.treeNode = treeNode; }

  public void setParent(NavigatorNode parent) { this.parent = parent; }

  public NavigatorNode getParent() { return parent; }

  public String getLabel() { return entityList.getDisplayName(); }

  public String getToolTipText() { return entityList.getDescription(); }

  public ImageIcon getIcon() {
    // Icon lookup falls back in turn: the list's own icon, then one registered for the help key,
    // then the generic dynamic or static icon.
    ImageIcon icon = entityList.getIcon();
    if (icon == null)
      icon = NodeIconFactory.getInstance().getIcon(helpKey);
    if (icon == null)
      icon = entityList.isDynamic() ? EntityNavigatorNode.iconDynamic : EntityNavigatorNode.iconStatic;
    return icon;
  }

  public int getChildCount() { return children.size(); }

  public NavigatorNode[] getChildren() {
    return (NavigatorNode[])children.toArray(new NavigatorNode[children.size()]);
  }

  public String[] getMenuCommands() { return menuCommands; }

  public String getMenuLabel(String command) {
    if (command.equals(TABLE))
      return "表格视图 ...";
    // Any other command is looked up in the registry by its space-separated tokens; the names in
    // menuCommands come from that same registry.
    return entityList.getCommandRegistry().findCommand(SwiftUtilities.tokenize(command, " ")).getDescription();
  }

  public boolean isMenuEnabled(String command) {
    if (command.equals(TABLE))
      return true;
    return entityList.getCommandRegistry().findCommand(SwiftUtilities.tokenize(command, " ")).isEnabled();
  }

  /**
   * "add" asks for the new entity in an EntityDialog and sends it as EntityNavigatorNode does; the
   * node for it comes with the router's update. "table" opens the table view.
   */
  public void executeMenuCommand(String command) {
    // Commands other than add are sent as a one-word command line.
    String[] cmdline = {command};
    if (command.equals(TABLE)) {
      showTable();
      return;
    }
    else if (command.equals("add")) {
      Entity ent = entityList.createEntity();
      EntityDialog dialog = new EntityDialog(helpKey, "创建新 "+ent.getDisplayName(), ent, ent.getEntities());
      dialog.show();
      if (!dialog.isOk())
        return;
      // For a new entity named q1 whose only other set property is maxsize with value 100, the
      // command line becomes add, q1, maxsize, 100.
      ArrayList data = new ArrayList();
      data.add("add");
      data.add(ent.getName());
      Iterator it = ent.getProperties().values().iterator();
      while (it.hasNext()) {
        Property prop = (Property)it.next();
        // A null value is left out, and so is a value that is the very default object.
        if (prop.getValue() != null && (prop.getValue() != prop.getDefaultValue())) {
          data.add(prop.getName());
          data.add(prop.getValue().toString());
        }
      }
      cmdline = (String[])data.toArray(new String[data.size()]);
    }
    // The act context must be set before execute, which puts it into the request as the tree path
    // the command runs on.
    context.setActContext(ctx);
    // A timeout or a failure in execute comes back as an error result and is shown like any other
    // result.
    String[] result = context.execute(ctx, entityList, cmdline);
    if (result != null)
      Util.showResult(result);
  }

  /**
   * Opens a frame with a table of the list's entries, a snapshot: a property dataset named by the
   * list's context, its columns made by Util.createDatasetTableModelProps from the list's template.
   * Opening it again replaces the frame.
   */
  void showTable() {
    String id = helpKey;
    // Column definitions are regenerated from the list's template each time. The rows are then
    // written into the dataset factory's shared base properties, keyed by the list's context.
    Util.createDatasetTableModelProps(id, entityList.getTemplate());
    StructuredProperties sp = DatasetFactory.Singleton().getStructuredProperties();
    Properties p = sp.getBaseProperties();
    String prefix = "datasetinfo." + id;
    String[] columns = sp.getSectionElements("datasettablemodel." + id + ".column");
    // The select column names are copied from the table model's column names so both describe the
    // same columns.
    p.put(prefix + ".select.column.names", p.get("datasettablemodel." + id + ".column.names"));
    StringBuffer rows = new StringBuffer();
    Object[] entities = entityList.getEntities().values().toArray();
    for (int i = 0; i < entities.length; i++) {
      Entity entity = (Entity)entities[i];
      // Rows are numbered by position in the entity map: three entities give row names 0,1,2.
      rows.append(i > 0 ? "," : "").append(i);
      for (int j = 0; j < columns.length; j++) {
        // Column 0 always shows the entity name; every other column names a property that
        // getProperty looks up on the entity.
        Object value = (j == 0) ? entity.getName() : entity.getProperty(columns[j]).getValue();
        String key = prefix + ".row." + i + ".column." + columns[j];
        // A null value removes its key so a value from an earlier opening of the table cannot
        // remain.
        if (value == null)
          p.remove(key);
        else
          p.put(key, value.toString());
      }
    }
    p.put(prefix + ".row.names", rows.toString());

    AbstractDataset dataset = (AbstractDataset)DatasetFactory.Singleton().createDataset(id, new Hashtable());
    dataset.loadDataset();
    DatasetTableModel model = new DatasetTableModel(id, dataset);
    model.setNeverEditable(true);
    JFrame frame = new JFrame(entityList.getDisplayName());
    frame.getContentPane().add(new DatasetViewPanel(model, false));
    frame.setSize(600, 300);
    MainFrame.getInstance().removeResource(id);
    MainFrame.getInstance().addResource(id, new JFrameResourceProxy(id, frame));
  }

  public void entityAdded(Entity parent, Entity child) {
    // A later entity gets the same delegated commands as those present at construction.
    EntityNavigatorNode node = createChild(child);
    children.add(node);
    RouterNavigatorFrame navigator = (RouterNavigatorFrame)MainFrame.getInstance().getNavigator();
    // treeNode is the one given by setTreeNode; the new node is appended after the existing
    // children.
    navigator.addNode(treeNode, node);
  }

  // each child removes itself (EntityNavigatorNode.entityRemoved)
  public void entityRemoved(Entity parent, Entity child) {
  }

  public void close() {
    entityList.removeEntityWatchListener(this);
    // Each child closes too, so no node in this subtree keeps listening after close.
    for (int i = 0; i < children.size(); i++)
      ((NavigatorNode)children.get(i)).close();
  }

  public String toString() {
    return getLabel();
  }
}
