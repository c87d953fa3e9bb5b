/*
 * Sits between MessageQueue and the BackStore, keyed by the StoreId's string form in insertion
 * order. Every method holds the cache's lock. A message is looked up in memory first and read from
 * the store on a miss.
 */
package com.zalneno.router.swiftlets.queue;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jms.Message;

/**
 * Keeps at most size messages of a queue in memory; the others are read from the store when
 * needed. Persistent messages are always written to the store, non-persistent ones only when
 * they do not fit.
 */
public class Cache
{
	int size = 0;
	BackStore store = null;
	Map messages = new LinkedHashMap(); // StoreId string -> Message
	
	public Cache(int size, BackStore store)
	{
		this.size = size;
		this.store = store;
	}
	
	/**
	 * A smaller size moves the messages beyond it out of memory at once.
	 */
	public synchronized void setSize(int size)
	{
		this.size = size;
		Iterator iter = messages.entrySet().iterator();
		while (messages.size() > Math.max(size, 0) && iter.hasNext())
		{
			Map.Entry entry = (Map.Entry) iter.next();
			// Rebuilds the id from its key, relying on StoreId(String) reading back what toString
			// produced.
			StoreId storeId = new StoreId((String) entry.getKey());
			try
			{
				// Persistent messages are already on disk from put, so only non-persistent ones
				// are written before they leave memory; a failed write keeps that entry, and the
				// loop moves on to the next one.
				if (!storeId.isPersistent())
					store.add(storeId, (Message) entry.getValue());
				iter.remove();
			}
			catch (Exception e) {} // stays in memory
		}
	}
	
	/**
	 * Adds the message or replaces the one with that id.
	 */
	public synchronized void put(StoreId storeId, Message message)
		throws Exception
	{
		String key = storeId.toString();
		if (storeId.isPersistent())
			store.add(storeId, message);
		// With size 2 and two held messages, a new id is kept in memory only if it replaces one.
		// Otherwise a non-persistent message goes to the store alone, and a persistent one stays
		// only in the store written above.
		if (messages.containsKey(key) || messages.size() < size)
			messages.put(key, message);
		else if (!storeId.isPersistent())
			store.add(storeId, message);
	}
	
	public synchronized Message get(StoreId storeId)
		throws Exception
	{
		Message message = (Message) messages.get(storeId.toString());
		if (message == null)
		{
			message = store.getEntry(storeId);
			// A message read from the store is kept in memory only if there is room.
			if (messages.size() < size)
				messages.put(storeId.toString(), message);
		}
		return message;
	}
	
	public synchronized void remove(StoreId storeId)
		throws Exception
	{
		messages.remove(storeId.toString());
		store.remove(storeId);
	}
}
