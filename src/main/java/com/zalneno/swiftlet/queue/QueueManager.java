/*
 * Keeps the running queues by name: startup creates one queue per entry of the "queues" list and
 * then watches that list, so adding an entry creates a queue and removing one deletes the queue
 * with its messages. Temporary queues are made from a template entity that is never added to the
 * list. Every create and delete goes through createQueue or deleteQueue under the manager's lock,
 * and receivers and senders are handed out only for queues in the map.
 */
package com.zalneno.swiftlet.queue;

import com.zalneno.mgmt.Configuration;
import com.zalneno.mgmt.Entity;
import com.zalneno.mgmt.EntityList;
import com.zalneno.mgmt.EntityWatchListener;
import com.zalneno.swiftlet.Swiftlet;
import com.zalneno.swiftlet.SwiftletException;
import com.zalneno.swiftlet.SwiftletManager;
import com.zalneno.swiftlet.auth.ActiveLogin;
import com.zalneno.swiftlet.log.LogSwiftlet;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Keeps a started queue for each entry of the "queues" list and for each temporary queue.
 */
public abstract class QueueManager extends Swiftlet {
	Configuration config = null;
	HashMap queues = new HashMap(); // name -> AbstractQueue

	protected abstract QueueFactory getQueueFactory();

	protected abstract String createTemporaryQueueName();

	public abstract boolean isTemporaryQueue(String queueName);

	public abstract boolean isSystemQueue(String queueName);

	/**
	 * Called last by the implementation, once its factory exists: starts a queue per entry of
	 * "queues" and follows the entries added to or removed from that list.
	 */
	protected void startup(Configuration config) throws SwiftletException {
		this.config = config;
		EntityList list = (EntityList) config.getEntity("queues");
		Object[] entries = list.getEntities().values().toArray();
		try {
			for (int i = 0; i < entries.length; i++)
				createQueue(((Entity) entries[i]).getName(), (Entity) entries[i]);
		} catch (QueueException e) {
			// Stops the queues created before the failure, so a failed startup leaves none
			// running.
			shutdown();
			throw new SwiftletException(e.getMessage());
		}
		// Registered after the initial queues exist, so only later changes to the list reach it.
		list.addEntityWatchListener(new EntityWatchListener() {
			public void entityAdded(Entity parent, Entity child) {
				try {
					// A failure here is logged to sys$log, not thrown, and the entry stays in the
					// list with no queue.
					createQueue(child.getName(), child);
				} catch (QueueException e) {
					((LogSwiftlet) SwiftletManager.getInstance().getSwiftlet("sys$log")).logError("sys$queuemanager", "Unable to create queue " + child.getName() + ": " + e.getMessage());
				}
			}

			public void entityRemoved(Entity parent, Entity child) {
				deleteQueue(child.getName());
			}
		});
	}

	synchronized void createQueue(String queueName, Entity queueEntity) throws QueueException {
		AbstractQueue queue = getQueueFactory().createQueue(queueName, queueEntity);
		queue.setQueueName(queueName);
		// Only a started queue goes into the map; a failing startQueue leaves it out.
		queue.startQueue();
		queues.put(queueName, queue);
	}

	// stops the queue and removes its messages
	synchronized void deleteQueue(String queueName) {
		AbstractQueue queue = (AbstractQueue) queues.remove(queueName);
		// Unknown names, including names already deleted, are ignored.
		if (queue == null)
			return;
		// Stopped first because deleteContent works on a stopped queue; waiting processors get a
		// QueueHandlerClosedException.
		queue.stopQueue();
		try {
			queue.deleteContent();
		} catch (QueueException e) {
			((LogSwiftlet) SwiftletManager.getInstance().getSwiftlet("sys$log")).logError("sys$queuemanager", "Unable to delete the messages of queue " + queueName + ": " + e.getMessage());
		}
	}

	synchronized AbstractQueue getQueue(String queueName) throws UnknownQueueException {
		AbstractQueue queue = (AbstractQueue) queues.get(queueName);
		if (queue == null)
			throw new UnknownQueueException("Unknown queue: " + queueName);
		return queue;
	}

	public synchronized boolean isQueueDefined(String queueName) {
		return queues.containsKey(queueName);
	}

	// a queue not defined yet gets an entry in the "queues" list, whose watch listener makes it
	public synchronized void defineQueue(String queueName) {
		if (isQueueDefined(queueName))
			return;
		EntityList list = (EntityList) config.getEntity("queues");
		Entity queueEntity = list.createEntity();
		queueEntity.setName(queueName);
		// The watch listener's entityAdded then creates the queue; if that fails, the failure is
		// only logged.
		list.addEntity(queueEntity);
	}

	public QueueReceiver createQueueReceiver(String queueName, ActiveLogin activeLogin, Selector selector) throws QueueException {
		// Fails with UnknownQueueException when the name is not in the map.
		return new QueueReceiver(getQueue(queueName));
	}

	public QueueSender createQueueSender(String queueName, ActiveLogin activeLogin) throws QueueException {
		return new QueueSender(getQueue(queueName));
	}

	// a queue made from a fresh copy of the "queues" template, not listed there; returns its name
	public synchronized String createTemporaryQueue() throws QueueException {
		String queueName = createTemporaryQueueName();
		// The entity is not added to the list, so the watch listener never sees it;
		// deleteTemporaryQueue deletes the queue.
		createQueue(queueName, ((EntityList) config.getEntity("queues")).createEntity());
		return queueName;
	}

	public void deleteTemporaryQueue(String queueName) {
		deleteQueue(queueName);
	}

	protected synchronized void shutdown() throws SwiftletException {
		for (Iterator iter = queues.values().iterator(); iter.hasNext(); )
			((AbstractQueue) iter.next()).stopQueue();
		queues.clear();
	}
}
