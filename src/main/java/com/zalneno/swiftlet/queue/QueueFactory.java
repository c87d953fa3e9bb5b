/*
 * Makes the queue implementation for a name and its configuration entity; QueueManager then names
 * the queue and starts it.
 */
package com.zalneno.swiftlet.queue;

import com.zalneno.mgmt.Entity;

public interface QueueFactory {
	public AbstractQueue createQueue(String name, Entity queueEntity) throws QueueException;
}
