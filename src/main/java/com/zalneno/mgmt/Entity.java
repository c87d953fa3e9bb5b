/*
 * Forms the tree of a swiftlet's configuration. Each entity keeps named properties and named child
 * entities and points back to its parent, which getContext follows to build a path. Adding or
 * removing a child updates the map under a lock on that map, then notifies a snapshot of the watch
 * listeners outside the lock. createCopy and copyContent build fresh instances from templates, and
 * the serialization hooks restore the transient parent links after reading.
 */
package com.zalneno.mgmt;

import javax.swing.ImageIcon;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A node of a swiftlet's configuration: properties and sub-entities keyed by name, in insertion
 * order.
 */
public class Entity implements Serializable {
	String name = null;
	String displayName = null;
	String description = null;
	CommandRegistry commandRegistry = null;
	transient Entity parent = null; // set again on reading, so an entity travels without its ancestors
	boolean dynamic = false;
	ImageIcon icon = null;
	Map properties = new LinkedHashMap();
	Map entities = new LinkedHashMap();
	transient ArrayList watchListeners = null;

	public Entity(String name, String displayName, String description, CommandRegistry commandRegistry) {
		this.name = name;
		this.displayName = displayName;
		this.description = description;
		// Goes through setCommandRegistry so that the registry's entity field points back to this
		// entity.
		setCommandRegistry(commandRegistry);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getDescription() {
		return description;
	}

	public CommandRegistry getCommandRegistry() {
		return commandRegistry;
	}

	public void setCommandRegistry(CommandRegistry commandRegistry) {
		this.commandRegistry = commandRegistry;
		if (commandRegistry != null)
			commandRegistry.entity = this;
	}

	public Entity getParent() {
		return parent;
	}

	public void setParent(Entity parent) {
		this.parent = parent;
	}

	public boolean isDynamic() {
		return dynamic;
	}

	public void setDynamic(boolean dynamic) {
		this.dynamic = dynamic;
	}

	public ImageIcon getIcon() {
		return icon;
	}

	// the names from the swiftlet's configuration down to this entity
	public String[] getContext() {
		ArrayList names = new ArrayList();
		// Each ancestor is inserted at the front, so the root comes first: a child b under a
		// yields [a, b]. On a deserialized entity the walk stops at the entity that was read.
		for (Entity e = this; e != null; e = e.parent)
			names.add(0, e.name);
		return (String[]) names.toArray(new String[names.size()]);
	}

	public void addProperty(String name, Property prop) {
		// Setting the parent first lets the property know its entity; a property with the same
		// name is replaced.
		prop.setParent(this);
		properties.put(name, prop);
	}

	public Property getProperty(String name) {
		return (Property) properties.get(name);
	}

	public Map getProperties() {
		return properties;
	}

	public void addEntity(Entity entity) {
		entity.setParent(this);
		synchronized (entities) {
			// An existing child with the same name is replaced without an entityRemoved call.
			entities.put(entity.getName(), entity);
		}
		Object[] l = getWatchListeners();
		for (int i = 0; i < l.length; i++)
			((EntityWatchListener) l[i]).entityAdded(this, entity);
	}

	public void removeEntity(Entity entity) {
		synchronized (entities) {
			// Removes only the exact instance stored under that name. An entity that has since
			// been replaced by another of the same name leaves the map and the listeners
			// untouched.
			if (entities.get(entity.getName()) != entity)
				return;
			entities.remove(entity.getName());
		}
		Object[] l = getWatchListeners();
		for (int i = 0; i < l.length; i++)
			((EntityWatchListener) l[i]).entityRemoved(this, entity);
	}

	public Entity getEntity(String name) {
		synchronized (entities) {
			return (Entity) entities.get(name);
		}
	}

	public Map getEntities() {
		return entities;
	}

	public synchronized void addEntityWatchListener(EntityWatchListener l) {
		if (watchListeners == null)
			watchListeners = new ArrayList();
		watchListeners.add(l);
	}

	public synchronized void removeEntityWatchListener(EntityWatchListener l) {
		if (watchListeners != null)
			watchListeners.remove(l);
	}

	public synchronized Object[] getWatchListeners() {
		// Returns a copy, so callers can iterate while listeners are added or removed. The result
		// is never null and is empty when no listener was ever added.
		return watchListeners == null ? new Object[0] : watchListeners.toArray();
	}

	// a fresh copy: each property defaults to this one's, sub-entities copied, no values or entries
	protected Entity createCopy() {
		Entity copy = new Entity(name, displayName, description, null);
		copyContent(copy);
		return copy;
	}

	void copyContent(Entity copy) {
		// dynamic and icon are carried over; the command registry and watch listeners are not.
		copy.dynamic = dynamic;
		copy.icon = icon;
		for (Iterator iter = properties.values().iterator(); iter.hasNext(); ) {
			Property p = (Property) iter.next();
			copy.addProperty(p.getName(), p.createCopy());
		}
		for (Iterator iter = entities.values().iterator(); iter.hasNext(); ) {
			Entity e = (Entity) iter.next();
			Entity c = e.createCopy();
			// Children are put straight into the map, so no entityAdded events fire during
			// copying, and the parent link has to be set here instead.
			c.setParent(copy);
			copy.entities.put(c.getName(), c);
		}
	}

	// children may be added or removed while the entity is written
	private void writeObject(ObjectOutputStream out) throws IOException {
		synchronized (entities) {
			out.defaultWriteObject();
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Parent fields are transient, so each property and each direct child gets its link back
		// here. Deeper levels are fixed by their own readObject.
		for (Iterator iter = properties.values().iterator(); iter.hasNext(); )
			((Property) iter.next()).parent = this;
		for (Iterator iter = entities.values().iterator(); iter.hasNext(); )
			((Entity) iter.next()).parent = this;
	}

	public String toString() {
		StringBuffer b = new StringBuffer("[Entity name=");
		b.append(name);
		b.append(" properties=");
		b.append(properties.keySet());
		b.append(" entities=");
		b.append(entities.keySet());
		b.append("]");
		return b.toString();
	}
}
