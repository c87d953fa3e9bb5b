/*
 * Implements the backing store on the file system. add writes one file, getEntry reads it back and
 * remove deletes it. getEntries rebuilds a queue's ids by parsing the file names in both
 * directories. queueNames records every queue ever written to, so isQueueInStore tells a starting
 * queue whether to scan. Id creation and the name set share the store's lock, while file I/O runs
 * outside it.
 */
package com.zalneno.router.swiftlets.queue;

import com.zalneno.jms.MessageImpl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.jms.DeliveryMode;
import javax.jms.Message;

/**
 * One file per message, named by its StoreId, in the persistent or the non-persistent directory.
 * A file holds the message's stream form (MessageImpl.writeContent).
 */
public class FileBackStore
	implements BackStore
{
	String persistentDir = null;
	String nonPersistentDir = null;
	Set queueNames = null;
	long lastTime = 0;
	long lastExtension = 0;
	
	public FileBackStore(String persistentDir, String nonPersistentDir, Set queueNames)
	{
		this.persistentDir = persistentDir;
		this.nonPersistentDir = nonPersistentDir;
		this.queueNames = queueNames;
	}
	
	/**
	 * Ids made in the same millisecond get increasing extensions, so each is unique and they
	 * keep their order.
	 */
	public synchronized StoreId createStoreId(String queueName, Message message, int priority)
	{
		long time = System.currentTimeMillis();
		// Two ids made in millisecond 1000 get extensions 0 and 1; the next one, at 1001, starts
		// again at 0.
		lastExtension = time == lastTime ? lastExtension + 1 : 0;
		lastTime = time;
		long expiration = 0;
		boolean persistent = false;
		try
		{
			// If the message cannot report these values, the id is non-persistent with expiration
			// 0.
			expiration = message.getJMSExpiration();
			persistent = message.getJMSDeliveryMode() == DeliveryMode.PERSISTENT;
		}
		catch (Exception e) {}
		return new StoreId(queueName, persistent, priority, time, expiration, lastExtension);
	}
	
	public synchronized boolean isQueueInStore(String queueName)
	{
		return queueNames.contains(queueName);
	}
	
	public StoreId add(String queueName, Message message)
		throws Exception
	{
		// Passes the message's JMS priority unchanged, whereas MessageQueue.commit passes 9 minus
		// it.
		StoreId storeId = createStoreId(queueName, message, message.getJMSPriority());
		add(storeId, message);
		return storeId;
	}
	
	public void add(StoreId storeId, Message message)
		throws Exception
	{
		synchronized (this)
		{
			// The name is recorded before the file is written, so a failed write still marks the
			// queue as present.
			queueNames.add(storeId.getStoreName());
		}
		// FileOutputStream truncates an existing file, so adding an id again replaces its content;
		// the cast needs a MessageImpl.
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(getFile(storeId))));
		try
		{
			((MessageImpl) message).writeContent(out);
		}
		finally
		{
			out.close();
		}
	}
	
	public void remove(StoreId storeId)
		throws Exception
	{
		// File.delete reports failure by returning false, which is ignored here, so removing a
		// missing id does nothing.
		getFile(storeId).delete();
	}
	
	public void removeAll(String queueName)
		throws Exception
	{
		// The queue's name stays in queueNames after all its files are gone.
		for (Iterator iter = getEntries(queueName).iterator(); iter.hasNext(); )
			remove((StoreId) iter.next());
	}
	
	public SortedSet getEntries(String queueName)
		throws Exception
	{
		TreeSet entries = new TreeSet();
		String[] dirs = {persistentDir, nonPersistentDir};
		for (int i=0; i<dirs.length; i++)
		{
			String[] files = new File(dirs[i]).list();
			// A missing directory lists as null and is skipped.
			for (int j=0; files != null && j<files.length; j++)
			{
				StoreId storeId = new StoreId(files[j]);
				if (queueName.equals(storeId.getStoreName()))
					entries.add(storeId);
			}
		}
		return entries;
	}
	
	public Message getEntry(StoreId storeId)
		throws Exception
	{
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(getFile(storeId))));
		try
		{
			// The first int read selects the message class; readContent then reads the rest in the
			// form writeContent wrote.
			MessageImpl message = MessageImpl.createInstance(in.readInt());
			message.readContent(in);
			return message;
		}
		finally
		{
			in.close();
		}
	}
	
	File getFile(StoreId storeId)
	{
		return new File(storeId.isPersistent() ? persistentDir : nonPersistentDir, storeId.toString());
	}
}
