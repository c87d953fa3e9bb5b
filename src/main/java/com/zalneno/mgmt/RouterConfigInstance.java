/*
 * Abstract entity whose subclasses supply createEntity; the constructor passes the name, display
 * name, description and command registry to Entity unchanged.
 */
package com.zalneno.mgmt;

/**
 * An entity that makes new children.
 */
public abstract class RouterConfigInstance extends Entity {
	public RouterConfigInstance(String name, String displayName, String description, CommandRegistry commandRegistry) {
		super(name, displayName, description, commandRegistry);
	}

	public abstract Entity createEntity();
}
