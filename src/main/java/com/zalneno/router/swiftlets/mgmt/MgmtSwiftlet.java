package com.zalneno.router.swiftlets.mgmt;

import com.zalneno.admin.protocol.AdminProtocol;
import com.zalneno.admin.protocol.MgmtUpdate;
import com.zalneno.mgmt.Command;
import com.zalneno.mgmt.CommandExecutor;
import com.zalneno.mgmt.CommandRegistry;
import com.zalneno.mgmt.Configuration;
import com.zalneno.mgmt.Entity;
import com.zalneno.mgmt.EntityList;
import com.zalneno.mgmt.EntityWatchListener;
import com.zalneno.mgmt.MetaData;
import com.zalneno.mgmt.Property;
import com.zalneno.mgmt.PropertyChangeException;
import com.zalneno.mgmt.PropertyWatchListener;
import com.zalneno.swiftlet.Swiftlet;
import com.zalneno.swiftlet.SwiftletException;
import com.zalneno.swiftlet.SwiftletManager;
import com.zalneno.util.SwiftUtilities;

import java.util.Iterator;

/**
 * 管理子服务: gives every swiftlet configuration the commands add, delete and set, and follows
 * each entity added later, so each entity added or removed and each property changed becomes a
 * MgmtUpdate.
 */
public class MgmtSwiftlet extends Swiftlet implements EntityWatchListener, PropertyWatchListener {
	Configuration config = null;

	public Configuration getConfigurationTemplate() {
		MetaData meta = new MetaData("管理子服务", "示例企业", "2.0.0", "路由器的管理");
		meta.setName("sys$mgmt");
		meta.setClassName("com.zalneno.router.swiftlets.mgmt.MgmtSwiftlet");
		return new Configuration(meta);
	}

	static String[] error(String message) {
		return new String[]{AdminProtocol.ERROR, message};
	}

	// converts the text by the property's type and sets it; no text sets null
	static String[] setValue(Entity entity, String name, String text) {
		Property prop = entity.getProperty(name);
		if (prop == null)
			return error(new StringBuffer("Unknown property '").append(name).append("' in ").append(SwiftUtilities.concat(entity.getContext(), "/")).toString());
		if (prop.isReadOnly())
			return error(new StringBuffer("Property '").append(name).append("' is read-only").toString());
		try {
			prop.setValue(prop.convert(text));
		} catch (PropertyChangeException e) {
			return error(e.getMessage());
		}
		return null;
	}

	// set <property> [<value>]
	CommandExecutor setExecutor = new CommandExecutor() {
		public String[] execute(String[] context, Entity entity, String[] cmdline) {
			if (cmdline.length < 2)
				return error("Usage: set <property> [<value>]");
			return setValue(entity, cmdline[1], cmdline.length > 2 ? cmdline[2] : null);
		}
	};

	// add <name> [<property> <value>]...: a new entry from the list's template
	CommandExecutor addExecutor = new CommandExecutor() {
		public String[] execute(String[] context, Entity entity, String[] cmdline) {
			if (cmdline.length < 2)
				return error("Usage: add <name> [<property> <value>]...");
			EntityList list = (EntityList) entity;
			if (list.getEntity(cmdline[1]) != null)
				return error(new StringBuffer("Entity '").append(cmdline[1]).append("' already exists").toString());
			Entity newEntity = list.createEntity();
			newEntity.setName(cmdline[1]);
			for (int i = 2; i < cmdline.length; i += 2) {
				String[] result = setValue(newEntity, cmdline[i], i + 1 < cmdline.length ? cmdline[i + 1] : null);
				if (result != null)
					return result;
			}
			for (Iterator iter = newEntity.getProperties().values().iterator(); iter.hasNext(); ) {
				Property prop = (Property) iter.next();
				if (prop.isMandatory() && prop.getValue() == null)
					return error(new StringBuffer("Mandatory property '").append(prop.getName()).append("' has no value").toString());
			}
			list.addEntity(newEntity);
			return null;
		}
	};

	// delete <name>: removes the entry
	CommandExecutor deleteExecutor = new CommandExecutor() {
		public String[] execute(String[] context, Entity entity, String[] cmdline) {
			if (cmdline.length < 2)
				return error("Usage: delete <name>");
			Entity child = entity.getEntity(cmdline[1]);
			if (child == null)
				return error(new StringBuffer("Unknown entity '").append(cmdline[1]).append("' in ").append(SwiftUtilities.concat(entity.getContext(), "/")).toString());
			entity.removeEntity(child);
			return null;
		}
	};

	/**
	 * Gives the entity and everything below it the commands and watches them: add on a list that
	 * is not dynamic, delete on a list whose entries may go (a dynamic list only when its swiftlet
	 * watches it, as the topic manager watches usage/durables), set on every entity.
	 */
	void install(Entity entity) {
		CommandRegistry registry = entity.getCommandRegistry();
		if (registry == null) {
			registry = new CommandRegistry();
			entity.setCommandRegistry(registry);
		}
		if (entity instanceof EntityList) {
			if (!entity.isDynamic())
				registry.addCommand(new Command("add", "添加", true, false, addExecutor));
			if (!entity.isDynamic() || entity.getWatchListeners().length > 0)
				registry.addCommand(new Command("delete", "删除", true, true, deleteExecutor));
		}
		registry.addCommand(new Command("set", "设置属性值", false, false, setExecutor));
		for (Iterator iter = entity.getProperties().values().iterator(); iter.hasNext(); )
			((Property) iter.next()).addPropertyWatchListener(this);
		Object[] subs = entity.getEntities().values().toArray();
		for (int i = 0; i < subs.length; i++)
			install((Entity) subs[i]);
		entity.addEntityWatchListener(this);
	}

	// runs the command line on the entity that the context names, from the swiftlet's name down
	String[] execute(String[] context, String[] cmdline) {
		Entity entity = null;
		Configuration[] configs = SwiftletManager.getInstance().getConfigurations();
		for (int i = 0; context.length > 0 && i < configs.length; i++)
			if (configs[i].getName().equals(context[0]))
				entity = configs[i];
		for (int i = 1; entity != null && i < context.length; i++)
			entity = entity.getEntity(context[i]);
		if (entity == null || entity.getCommandRegistry() == null)
			return error("Unknown context: " + SwiftUtilities.concat(context, "/"));
		return entity.getCommandRegistry().executeCommand(context, cmdline);
	}

	public void entityAdded(Entity parent, Entity child) {
		install(child);
		push(AdminProtocol.MGMT_OPERATION_ENTITY_ADD, new MgmtUpdate(MgmtUpdate.ENTITY_ADD, parent.getContext(), child.getName(), child));
	}

	public void entityRemoved(Entity parent, Entity child) {
		push(AdminProtocol.MGMT_OPERATION_ENTITY_REMOVE, new MgmtUpdate(MgmtUpdate.ENTITY_REMOVE, parent.getContext(), child.getName(), null));
	}

	public void propertyValueChanged(Property property) {
		push(AdminProtocol.MGMT_OPERATION_PROP_CHANGE, new MgmtUpdate(MgmtUpdate.PROPERTY_CHANGE, property.getParent().getContext(), property.getName(), property.getValue()));
	}

	void push(String operation, MgmtUpdate update) {
	}

	protected void startup(Configuration config) throws SwiftletException {
		this.config = config;
		Configuration[] configs = SwiftletManager.getInstance().getConfigurations();
		for (int i = 0; i < configs.length; i++)
			install(configs[i]);
		install(config);
	}

	protected void shutdown() throws SwiftletException {
	}
}
