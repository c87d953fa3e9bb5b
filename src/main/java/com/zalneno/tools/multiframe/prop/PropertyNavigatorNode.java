/*
 * Builds a navigator tree node whose label, icon, children and context-menu commands are read from
 * a StructuredProperties set, using section names of the form node.<nodeName>.<suffix>. The
 * constructor creates a CommandExecutor for each menu entry that names a class. isMenuEnabled and
 * executeMenuCommand look those executors up by command name. getChildren builds new child nodes
 * on every call. It picks JDBCNavigatorNodeFolder when a child's type value is JDBC and another
 * node of this class otherwise, so the tree unfolds from one properties source.
 */
package com.zalneno.tools.multiframe.prop;

import com.zalneno.tools.multiframe.CommandExecutor;
import com.zalneno.tools.multiframe.NavigatorNode;
import com.zalneno.tools.multiframe.jdbc.JDBCNavigatorNodeFolder;
import com.zalneno.tools.prop.StructuredProperties;

import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;

public class PropertyNavigatorNode
  implements NavigatorNode
{
	/**
	 * Key parts for lookups: node-level values are read as (node, nodeName, key), and menu and
	 * child lists as sections named node.<nodeName>.menu or node.<nodeName>.child.
	 */
	static final String PREFIX = "node";
	static final String LABEL = "label";
	static final String ICON  = "icon";
	static final String MENU  = "menu";
	static final String CHILD = "child";
	static final String TYPE  = "type";
	static final String CLASS = "class";

	/**
	 * Type value that makes getChildren create a JDBCNavigatorNodeFolder; it is compared
	 * case-sensitively.
	 */
	static final String VAL_TYPE_JDBC = "JDBC";

	NavigatorNode parent = null;

	StructuredProperties prop = null;
	String nodeName = null;
	ImageIcon icon = null;

	/**
	 * Maps each menu command name to its CommandExecutor; it is filled only by the constructor, so
	 * a command whose class failed to load is absent and reported as disabled.
	 */
	Hashtable commandExecutors = new Hashtable();

	public PropertyNavigatorNode(StructuredProperties p, String nodeName) {
		this.prop = p;
		this.nodeName = nodeName;
    // For nodeName root this gives node.root.menu; each element of that section is a command name
    // whose executor class is read under the key class.
    String menuSectionName = new StringBuffer(PREFIX).append(".").append(nodeName)
                                                     .append(".").append(MENU)
                                                     .toString();		
		String[] commands = p.getSectionElements(menuSectionName);

		if (commands != null) {
			for (int i = 0; i < commands.length; i++) {
				String className = p.getValue(menuSectionName, commands[i], CLASS);
				if (className != null) {
					try {
						// Loads the class by name and calls its no-argument constructor; any
						// failure, including a class that is not a CommandExecutor, goes to the
						// catch below and only that command is skipped.
						Class commandClass = Class.forName(className);
						CommandExecutor ce = (CommandExecutor) commandClass.newInstance();
						this.commandExecutors.put(commands[i], ce);
					} catch (Exception e) {
            StringBuffer msg = new StringBuffer("PropertyNavigatorNode")
                      .append(", error during class load (")
                      .append(PREFIX).append(".")
                      .append(nodeName).append(".")
                      .append(MENU).append(".")
                      .append(commands[i]).append(".")
                      .append(CLASS).append("): ")
                      .append(e.getMessage());
            // The message names the full key, e.g. node.root.menu.open.class, and the loop
            // continues with the next command.
            System.err.println(msg);
					}

				}

			}

		}
	}

	/* (non-Javadoc)
	 * @see com.zalneno.tools.multiframe.NavigatorNode#setParent(com.zalneno.tools.multiframe.NavigatorNode)
	 */
	public void setParent(NavigatorNode parent) {
		this.parent = parent;
	}

	/* (non-Javadoc)
	 * @see com.zalneno.tools.multiframe.NavigatorNode#getParent()
	 */
	public NavigatorNode getParent() {
		return this.parent;
	}

	/* (non-Javadoc)
	 * @see com.zalneno.tools.multiframe.NavigatorNode#setTreeNode(javax.swing.tree.DefaultMutableTreeNode)
	 */
	public void setTreeNode(DefaultMutableTreeNode node) {

	}

	/* (non-Javadoc)
	 * @see com.zalneno.tools.multiframe.NavigatorNode#getLabel()
	 */
	public String getLabel() {
		// The label is read from the node section with element nodeName, not from the
		// node.<nodeName> sections used for menus and children.
		return this.prop.getValue(PREFIX, this.nodeName, LABEL);
	}

	/* (non-Javadoc)
	 * @see com.zalneno.tools.multiframe.NavigatorNode#getToolTipText()
	 */
	public String getToolTipText() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.zalneno.tools.multiframe.NavigatorNode#getIcon()
	 */
	public ImageIcon getIcon() {
		// The icon is resolved once and cached; if any step throws, the exception is ignored and
		// icon stays null, so the lookup is attempted again on the next call.
		if (this.icon == null) {
			try {
				this.icon = new ImageIcon(getClass().getResource(
						this.prop.getValue(PREFIX, this.nodeName, ICON)));
			} catch (Exception e) {
			}
		}
		return this.icon;
	}

	/* (non-Javadoc)
	 * @see com.zalneno.tools.multiframe.NavigatorNode#getChildCount()
	 */
	public int getChildCount() {
    String sectionName = new StringBuffer(PREFIX).append(".").append(this.nodeName)
                                                 .append(".").append(CHILD)
                                                 .toString();
		String[] childNodes = this.prop.getSectionElements(sectionName);
    // A missing child section counts as zero children.
    return (childNodes == null) ? 0 : childNodes.length;
	}

	/* (non-Javadoc)
	 * @see com.zalneno.tools.multiframe.NavigatorNode#getChildren()
	 */
	public NavigatorNode[] getChildren() {
		String sectionName = new StringBuffer(PREFIX).append(".").append(this.nodeName)
                                                 .append(".").append(CHILD)
                                                 .toString();
		String[] childNodes = this.prop.getSectionElements(sectionName);
		
		if(childNodes != null) {
			NavigatorNode[] ret = new NavigatorNode[childNodes.length];
			for (int i = 0; i < childNodes.length; i++) {
				// Each child's type is read from its own node-level entry, so the child name also
				// serves as the nodeName of the new node.
				String type = this.prop.getValue(PREFIX, childNodes[i], TYPE);
				if (type != null && type.equals(VAL_TYPE_JDBC)) {
					ret[i] = new JDBCNavigatorNodeFolder(this.prop, childNodes[i]);
				} else {
					ret[i] = new PropertyNavigatorNode(this.prop, childNodes[i]);
				}
			}
			return ret;

		}
		// Returns null rather than an empty array when there is no child section, while
		// getChildCount reports 0 for the same case.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.zalneno.tools.multiframe.NavigatorNode#getMenuCommands()
	 */
	public String[] getMenuCommands() {
		String sectionName = new StringBuffer(PREFIX).append(".").append(this.nodeName)
                                                 .append(".").append(MENU)
												 .toString();
		// These element names are the command names passed back to getMenuLabel, isMenuEnabled and
		// executeMenuCommand.
		return this.prop.getSectionElements(sectionName);
	}

	/* (non-Javadoc)
	 * @see com.zalneno.tools.multiframe.NavigatorNode#getMenuLabel(java.lang.String)
	 */
	public String getMenuLabel(String commandName) {
		String sectionName = new StringBuffer(PREFIX).append(".").append(this.nodeName)
												 .append(".").append(MENU)
												 .toString();
		return this.prop.getValue(sectionName, commandName, LABEL);
	}

	/* (non-Javadoc)
	 * @see com.zalneno.tools.multiframe.NavigatorNode#isMenuEnabled(java.lang.String)
	 */
	public boolean isMenuEnabled(String commandName) {
		boolean ret = false;
		// An unknown command name, or one whose class failed to load, yields false.
		CommandExecutor ce = (CommandExecutor) this.commandExecutors.get(commandName);
		if (ce != null) {
			ret = ce.isEnabled();
		}
		return ret;
	}

	/* (non-Javadoc)
	 * @see com.zalneno.tools.multiframe.NavigatorNode#executeMenuCommand(java.lang.String)
	 */
	public void executeMenuCommand(String commandName) {
		CommandExecutor ce = (CommandExecutor) this.commandExecutors.get(commandName);
		// The enabled state is checked again at execution time; disabled or unknown commands do
		// nothing, and execute receives null as its argument.
		if (ce != null && ce.isEnabled()) {
			ce.execute(null);
		}

	}

	public void close() {
	}

	public String toString() {
		// Shows the configured label, which is null when the node has no label value.
		return getLabel();
	}

}
