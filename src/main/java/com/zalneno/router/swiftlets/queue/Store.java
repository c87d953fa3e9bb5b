/*
 * Persistence contract for queue messages, keyed by StoreId: entries are added, fetched, listed as
 * a sorted set per queue, and removed one by one or for a whole queue name.
 */
package com.zalneno.router.swiftlets.queue;

import java.util.SortedSet;

import javax.jms.Message;

public interface Store
{
	public StoreId createStoreId(String queueName, Message message, int priority);
	public boolean isQueueInStore(String queueName);
	public StoreId add(String queueName, Message message)
		throws Exception;
	public void add(StoreId storeId, Message message)
		throws Exception;
	public void remove (StoreId storeId)
		throws Exception;
	public void removeAll(String queueName)
		throws Exception;
	public SortedSet getEntries(String queueName)
		throws Exception;
	public Message getEntry(StoreId storeId)
		throws Exception;
}
