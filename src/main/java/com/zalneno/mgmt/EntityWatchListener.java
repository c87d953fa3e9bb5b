/*
 * Entity calls these methods after a child is added to or removed from a parent.
 */
package com.zalneno.mgmt;

public interface EntityWatchListener {
	public void entityAdded(Entity parent, Entity child);

	public void entityRemoved(Entity parent, Entity child);
}
