/*
 * Connects stored durable subscriptions with the management list usage/durables. startup first
 * finds the list, then loads every stored durable and adds an entry for each through addUsage.
 * Only after that does it register a watch listener, so from then on removing an entry deletes the
 * stored durable of the same name. Any failure while loading or listing aborts startup as a
 * SwiftletException. The subclass supplies the storage through loadDurables, saveDurable and
 * deleteDurable.
 */
package com.zalneno.swiftlet.topic;

import com.zalneno.mgmt.Configuration;
import com.zalneno.mgmt.Entity;
import com.zalneno.mgmt.EntityList;
import com.zalneno.mgmt.EntityWatchListener;
import com.zalneno.mgmt.PropertyChangeException;
import com.zalneno.swiftlet.Swiftlet;
import com.zalneno.swiftlet.SwiftletException;
import com.zalneno.swiftlet.SwiftletManager;
import com.zalneno.swiftlet.log.LogSwiftlet;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The topic manager. Each durable subscription is stored by the implementation under the name
 * "<clientid>$<durablename>" and listed under usage/durables; an entry removed from that list (as
 * the management does) deletes the durable.
 */
public abstract class TopicManager extends Swiftlet {
	/**
	 * Set by startup; addUsage uses it, so addUsage only works after startup has run.
	 */
	EntityList durableList = null;

	/**
	 * Keys are the entry names and values must be DurableSubscription objects; another value type
	 * fails the cast in startup and aborts startup.
	 */
	protected abstract HashMap loadDurables() throws IOException;

	protected abstract void saveDurable(String name, Serializable object) throws IOException;

	protected abstract void deleteDurable(String name) throws IOException;

	// lists the stored durables once and watches their list
	protected void startup(Configuration config) throws SwiftletException {
		durableList = (EntityList) config.getEntity("usage").getEntity("durables");
		try {
			HashMap durables = loadDurables();
			for (Iterator iter = durables.entrySet().iterator(); iter.hasNext(); ) {
				Map.Entry entry = (Map.Entry) iter.next();
				addUsage((String) entry.getKey(), (DurableSubscription) entry.getValue());
			}
		} catch (Exception e) {
			throw new SwiftletException("Unable to load the durable subscriptions: " + e);
		}
		durableList.addEntityWatchListener(new EntityWatchListener() {
			// Adding an entry stores nothing here.
			public void entityAdded(Entity parent, Entity child) {
			}

			public void entityRemoved(Entity parent, Entity child) {
				try {
					// The entry name is used as the storage key. If the delete fails, it is logged
					// to sys$log and the entry stays removed from the list.
					deleteDurable(child.getName());
				} catch (IOException e) {
					LogSwiftlet logSwiftlet = (LogSwiftlet) SwiftletManager.getInstance().getSwiftlet("sys$log");
					logSwiftlet.logError("sys$topicmanager", "Unable to delete durable " + child.getName() + ": " + e);
				}
			}
		});
	}

	/**
	 * The storage name becomes the entry name, and each field goes into the property of matching
	 * meaning; nolocal is boxed as a Boolean. A PropertyChangeException from any setValue stops
	 * before the entity is added.
	 */
	void addUsage(String name, DurableSubscription durable) throws PropertyChangeException {
		Entity entity = durableList.createEntity();
		entity.setName(name);
		entity.getProperty("clientid").setValue(durable.clientId);
		entity.getProperty("durablename").setValue(durable.durableName);
		entity.getProperty("topic").setValue(durable.topicName);
		entity.getProperty("selector").setValue(durable.selector);
		entity.getProperty("nolocal").setValue(Boolean.valueOf(durable.noLocal));
		entity.getProperty("boundto").setValue(durable.boundTo);
		// Added only after all properties are set, so the list never shows a half-filled entry.
		durableList.addEntity(entity);
	}

	// the durables stay stored for the next start
	protected void shutdown() throws SwiftletException {
	}
}
