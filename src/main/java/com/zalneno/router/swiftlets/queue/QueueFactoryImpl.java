/*
 * Builds message queues from a queue's management entity and keeps each queue tied to later
 * changes of that entity. The constructor looks up the thread pool and timer swiftlets once, and
 * every queue it creates gets the same timeout thread pool, timer and backing store. createQueue
 * reads each property and applies its current value. It then registers a listener, so a later
 * change to cache size, message maximum, persistence mode or flow-control start size reaches the
 * same Cache or MessageQueue.
 */
package com.zalneno.router.swiftlets.queue;

import com.zalneno.mgmt.Entity;
import com.zalneno.mgmt.Property;
import com.zalneno.mgmt.PropertyChangeAdapter;
import com.zalneno.mgmt.PropertyChangeException;
import com.zalneno.swiftlet.SwiftletManager;
import com.zalneno.swiftlet.queue.AbstractQueue;
import com.zalneno.swiftlet.queue.QueueException;
import com.zalneno.swiftlet.queue.QueueFactory;
import com.zalneno.swiftlet.threadpool.ThreadPool;
import com.zalneno.swiftlet.threadpool.ThreadpoolSwiftlet;
import com.zalneno.swiftlet.timer.TimerSwiftlet;
import com.zalneno.util.SwiftUtilities;

public class QueueFactoryImpl
	implements QueueFactory
{
	static final String TP_TIMEOUTPROC = "sys$queuemanager/timeoutprocessor";
	ThreadpoolSwiftlet threadpoolSwiftlet = null;
	ThreadPool myTP = null;
	TimerSwiftlet timerSwiftlet = null;
	BackStore store = null;
	
	QueueFactoryImpl(BackStore store)
	{
		this.store = store;
		threadpoolSwiftlet = (ThreadpoolSwiftlet)SwiftletManager.getInstance().getSwiftlet("sys$threadpool");
		timerSwiftlet = (TimerSwiftlet) SwiftletManager.getInstance().getSwiftlet("sys$timer");
		
       	// The pool is fetched once here, so every queue made by this factory runs its timeout
       	// processing on the same pool.
       	myTP = threadpoolSwiftlet.getPool(TP_TIMEOUTPROC);
	}
	
	public AbstractQueue createQueue(String name, Entity queueEntity)
		throws QueueException
	{
		Property prop = queueEntity.getProperty("cache.size");
        int cacheSize = ((Integer)prop.getValue()).intValue();
        // The cache is created before the queue because the queue takes it as an argument, and the
        // cache stays resizable through its own listener.
        Cache cache = new Cache(cacheSize, store);
        
        // The adapter receives the cache and hands it back as configObject, so the listener
        // resizes this queue's cache and no other.
        prop.setPropertyChangeListener(new PropertyChangeAdapter(cache)
			{
				public void propertyChanged(Property prop, Object oldValue, Object newValue)
					throws PropertyChangeException
				{
					Cache cache = (Cache) configObject;
					cache.setSize(((Integer)newValue).intValue());
				}
			}
		);
        
        prop = queueEntity.getProperty("cleanup.interval");
        long cleanupInterval = ((Long)prop.getValue()).longValue();
		MessageQueue queue = new MessageQueue(cache, store, cleanupInterval,
		    timerSwiftlet, myTP);
        		
		prop = queueEntity.getProperty("messages.maximum");
		int maxMessages = ((Integer)prop.getValue()).intValue();
	    queue.setMaxMessages(maxMessages);
	    
	    prop.setPropertyChangeListener(new PropertyChangeAdapter(queue)
			{
				public void propertyChanged(Property prop, Object oldValue, Object newValue)
					throws PropertyChangeException
				{
					MessageQueue queue = (MessageQueue) configObject;
					queue.setMaxMessages(((Integer)newValue).intValue());
				}
			}
		);
	    
	    prop = queueEntity.getProperty("persistence");
	    String mode = (String)prop.getValue();
	    int persistenceMode = SwiftUtilities.persistenceModeToInt(mode);
	    queue.setPersistenceMode(persistenceMode);
	    prop.setPropertyChangeListener(new PropertyChangeAdapter(queue)
			{
				public void propertyChanged(Property prop, Object oldValue, Object newValue)
					throws PropertyChangeException
				{
					MessageQueue queue = (MessageQueue) configObject;
					queue.setPersistenceMode(SwiftUtilities.persistenceModeToInt((String)newValue));
				}
			}
		);
	    
		prop = queueEntity.getProperty("flowcontrol.start.queuesize");
		int startFlowcontrolQueueSize = ((Integer)prop.getValue()).intValue();
		// A negative start size means no flow control: -1 leaves the queue without a controller,
		// while 0 or 500 installs one with that size.
		if (startFlowcontrolQueueSize >= 0)
			queue.setFlowController(new FlowControllerImpl(startFlowcontrolQueueSize));
			
	    // Unlike the initial setup, a change to a negative value also removes an existing
	    // controller by setting it to null.
	    prop.setPropertyChangeListener(new PropertyChangeAdapter(queue)
			{
				public void propertyChanged(Property prop, Object oldValue, Object newValue)
					throws PropertyChangeException
				{
					MessageQueue queue = (MessageQueue) configObject;
					int startFlowcontrolQueueSize = ((Integer)newValue).intValue();
					if (startFlowcontrolQueueSize >= 0)
						queue.setFlowController(new FlowControllerImpl(startFlowcontrolQueueSize));
					else
						queue.setFlowController(null);
				}
			}
		);
	    
	    return queue;
	}
}
