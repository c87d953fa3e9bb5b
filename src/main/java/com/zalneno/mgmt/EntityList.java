/*
 * Describes a list of entities that all share one template. createEntity hands out copies of that
 * template, and their properties then default to the template's values.
 */
package com.zalneno.mgmt;

/**
 * A list of entities made from one template, which is kept by reference: templates may get
 * children after they are handed over.
 */
public class EntityList extends RouterConfigInstance {
	Entity template = null;
	boolean flag1 = false;
	boolean flag2 = false;

	public EntityList(String name, String displayName, String description, CommandRegistry commandRegistry, Entity template) {
		super(name, displayName, description, commandRegistry);
		this.template = template;
	}

	public EntityList(String name, String displayName, String description, CommandRegistry commandRegistry, Entity template, boolean flag1) {
		this(name, displayName, description, commandRegistry, template);
		// flag1 and flag2 are kept as given and carried over by createCopy.
		this.flag1 = flag1;
	}

	public EntityList(String name, String displayName, String description, CommandRegistry commandRegistry, Entity template, boolean flag1, boolean flag2) {
		this(name, displayName, description, commandRegistry, template, flag1);
		this.flag2 = flag2;
	}

	public Entity getTemplate() {
		return template;
	}

	// a fresh copy of the template; its properties default to the template's
	public Entity createEntity() {
		return template.createCopy();
	}

	protected Entity createCopy() {
		// Unlike Entity.createCopy, this copies no properties or child entities and leaves the
		// command registry null. The copy shares the same template object.
		EntityList copy = new EntityList(name, displayName, description, null, template, flag1, flag2);
		copy.dynamic = dynamic;
		copy.icon = icon;
		return copy;
	}
}
