/*
 * Keeps one queue's StoreIds in a sorted set, while Cache and BackStore hold the messages. Push
 * transactions collect messages until commit gives them ids and stores them. Pull transactions
 * take messages either through getMessage, which waits on the queue's monitor, or through
 * registered processors that match() serves. A delivered id is marked locked and listed under its
 * pull transaction until acknowledge or commit removes it, or rollback unlocks it. All state is
 * guarded by the queue's monitor, whose notifyAll also wakes waiters, and startQueue must run
 * before any transaction can be created.
 */
package com.zalneno.router.swiftlets.queue;

import com.zalneno.swiftlet.queue.AbstractQueue;
import com.zalneno.swiftlet.queue.MessageProcessor;
import com.zalneno.swiftlet.queue.QueueException;
import com.zalneno.swiftlet.queue.QueueHandlerClosedException;
import com.zalneno.swiftlet.queue.QueueTimeoutException;
import com.zalneno.swiftlet.queue.Selector;
import com.zalneno.swiftlet.threadpool.AsyncTask;
import com.zalneno.swiftlet.threadpool.ThreadPool;
import com.zalneno.swiftlet.timer.TimerSwiftlet;
import com.zalneno.swiftlet.timer.event.TimerListener;
import com.zalneno.tools.timer.TimerEvent;
import com.zalneno.util.SwiftUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import javax.jms.Message;

/**
 * A queue: its messages ordered by StoreId (higher JMS priority first, then first in, first out),
 * pull transactions that lock what they deliver and push transactions that store on commit.
 * Processors are called outside the queue's lock.
 */
public class MessageQueue
	extends AbstractQueue
{
	Cache cache = null;
	BackStore store = null;
	long cleanupInterval = 0;
	TimerSwiftlet timerSwiftlet = null;
	ThreadPool timeoutPool = null;
	int maxMessages = -1;
	int persistenceMode = SwiftUtilities.MODE_AS_MESSAGE;
	FlowControllerImpl flowController = null;
	
	/**
	 * Holds every stored message of the queue, locked ones included. Expired ones stay until
	 * removeExpired drops them, and select and browse skip them meanwhile.
	 */
	TreeSet entries = new TreeSet(); // StoreId
	HashMap transactions = new HashMap(); // TransactionId -> delivered StoreIds (pull) or messages (push)
	ArrayList processors = new ArrayList(); // Registration, in registration order
	/**
	 * One counter numbers both kinds of transaction, so ids 0, 1 and 2 may be pull, push and pull.
	 */
	int txCount = 0;
	/**
	 * False before startQueue and after stopQueue; getTransaction then refuses every call.
	 */
	boolean running = false;
	MessageManipulator redeliveredSetter = new RedeliveredSetter();
	/**
	 * Called by the timer; removeExpired takes the queue's lock itself.
	 */
	TimerListener cleanupListener = new TimerListener()
	{
		public void performTimeAction(TimerEvent evt)
		{
			removeExpired();
		}
	};
	
	/**
	 * A processor waiting in a transaction; with a timeout it also is the task that waits for
	 * its deadline in the timeout pool.
	 */
	class Registration
		implements AsyncTask
	{
		Object transaction = null;
		MessageProcessor processor = null;
		long deadline = 0;
		boolean done = false;
		/**
		 * The index and message, or the exception, are filled in by match() or closeRegistrations
		 * for fire() to deliver after the lock is released.
		 */
		String index = null;
		Message message = null;
		Exception exception = null;
		
		Registration(Object transaction, MessageProcessor processor)
		{
			this.transaction = transaction;
			this.processor = processor;
			// A timeout of 5000 registered at time t gives a deadline of t+5000; a timeout of 0 or
			// less never starts a timeout task.
			deadline = System.currentTimeMillis() + processor.getTimeout();
		}
		
		public boolean isValid() { return true; }
		public boolean isLongRunner() { return false; }
		public String getDispatchToken() { return QueueFactoryImpl.TP_TIMEOUTPROC; }
		public String getDescription() { return "timeout on queue " + getQueueName(); }
		public void stop() {}
		
		public void run()
		{
			// Waits on the queue's monitor, so match, closeRegistrations and
			// unregisterMessageProcessor wake it through notifyAll; the loop rechecks done and the
			// time left after every wake.
			synchronized (MessageQueue.this)
			{
				long left;
				while (!done && (left = deadline - System.currentTimeMillis()) > 0)
				{
					try
					{
						MessageQueue.this.wait(left);
					}
					catch (InterruptedException e)
					{
						// An interrupt ends the wait without reporting a timeout to the processor.
						return;
					}
				}
				if (done)
					return;
				done = true;
				// It is marked done and removed while the lock is held, so match can no longer
				// serve it; the exception is passed on outside the lock.
				processors.remove(this);
			}
			processor.processException(new QueueTimeoutException("No message within " + processor.getTimeout() + " ms on queue " + getQueueName()));
		}
	}
	
	public MessageQueue(Cache cache, BackStore store, long cleanupInterval, TimerSwiftlet timerSwiftlet, ThreadPool timeoutPool)
	{
		this.cache = cache;
		this.store = store;
		this.cleanupInterval = cleanupInterval;
		this.timerSwiftlet = timerSwiftlet;
		this.timeoutPool = timeoutPool;
	}
	
	// <= 0 is unlimited
	public synchronized void setMaxMessages(int maxMessages)
	{
		this.maxMessages = maxMessages;
	}
	
	// SwiftUtilities.MODE_AS_MESSAGE keeps the message's delivery mode, the others override it
	public synchronized void setPersistenceMode(int persistenceMode)
	{
		this.persistenceMode = persistenceMode;
	}
	
	public synchronized void setFlowController(FlowControllerImpl flowController)
	{
		this.flowController = flowController;
	}
	
	public synchronized long getFlowControlDelay()
	{
		return flowController == null ? 0 : flowController.getDelay(entries.size());
	}
	
	public void startQueue()
		throws QueueException
	{
		synchronized (this)
		{
			try
			{
				// Reloads the ids of messages already written for this queue; a store failure
				// leaves the queue stopped.
				if (store.isQueueInStore(getQueueName()))
					entries.addAll(store.getEntries(getQueueName()));
			}
			catch (Exception e)
			{
				throw new QueueException(e.toString());
			}
			running = true;
		}
		// the timer calls the listener under its own lock: never add or remove it holding the queue's
		if (cleanupInterval > 0)
			timerSwiftlet.addTimerListener(cleanupInterval, cleanupListener, true);
	}
	
	public void stopQueue()
	{
		if (cleanupInterval > 0)
			timerSwiftlet.removeTimerListener(cleanupInterval, cleanupListener);
		ArrayList calls = null;
		synchronized (this)
		{
			running = false;
			// Every waiting processor, of any transaction, gets a QueueHandlerClosedException
			// after the lock is released. Open transactions stay in the map but are refused from
			// now on.
			calls = closeRegistrations(null);
		}
		fire(calls);
	}
	
	public synchronized void deleteContent()
		throws QueueException
	{
		try
		{
			// The store goes first, so a failure there leaves entries as they were.
			store.removeAll(getQueueName());
		}
		catch (Exception e)
		{
			throw new QueueException(e.toString());
		}
		entries.clear();
	}
	
	public synchronized Object createPullTransaction()
		throws QueueException
	{
		return createTransaction(TransactionId.PULL_TRANSACTION);
	}
	
	public synchronized Object createPushTransaction()
		throws QueueException
	{
		return createTransaction(TransactionId.PUSH_TRANSACTION);
	}
	
	Object createTransaction(int type)
		throws QueueException
	{
		if (!running)
			throw new QueueHandlerClosedException("Queue " + getQueueName() + " is stopped");
		TransactionId transactionId = new TransactionId(type, txCount++);
		transactions.put(transactionId, new ArrayList());
		return transactionId;
	}
	
	ArrayList getTransaction(Object transaction)
		throws QueueException
	{
		if (!running)
			throw new QueueHandlerClosedException("Queue " + getQueueName() + " is stopped");
		ArrayList list = (ArrayList) transactions.get(transaction);
		// A transaction counts as closed once commit or rollback has removed it from the map.
		if (list == null)
			throw new QueueException(transaction + " is closed");
		return list;
	}
	
	public synchronized void putMessage(Object transaction, Message message)
		throws QueueException
	{
		// Nothing is stored or visible to consumers until commit.
		getTransaction(transaction).add(message);
	}
	
	/**
	 * A timeout of 0 or less makes one attempt and returns null at once. With 2000, the call waits
	 * up to 2000 ms in total and selects again on every wake. The transaction is checked each
	 * round, so a stopQueue or the end of the transaction during the wait throws.
	 */
	public synchronized Message getMessage(Object transaction, long timeout, Selector selector)
		throws QueueException
	{
		long end = System.currentTimeMillis() + timeout;
		while (true)
		{
			ArrayList delivered = getTransaction(transaction);
			StoreId storeId = select(selector);
			if (storeId != null)
				return lock(delivered, storeId);
			long left = end - System.currentTimeMillis();
			if (timeout <= 0 || left <= 0)
				return null;
			try
			{
				// wait releases the queue's lock, so commits can add messages meanwhile.
				wait(left);
			}
			catch (InterruptedException e)
			{
				return null;
			}
		}
	}
	
	/**
	 * Returns the messages without locking them, locked ones included; each may be read from the
	 * store.
	 */
	public synchronized List browse(Selector selector)
		throws QueueException
	{
		ArrayList messages = new ArrayList();
		long now = System.currentTimeMillis();
		for (Iterator iter = entries.iterator(); iter.hasNext(); )
		{
			StoreId storeId = (StoreId) iter.next();
			if (storeId.getExpiration() != 0 && storeId.getExpiration() < now)
				continue;
			Message message = load(storeId);
			if (selector == null || selector.isSelected(message))
				messages.add(message);
		}
		return messages;
	}
	
	public void registerMessageProcessor(Object transaction, MessageProcessor processor)
		throws QueueException
	{
		// Built outside the lock, so the deadline counts from the call.
		Registration registration = new Registration(transaction, processor);
		ArrayList calls = null;
		boolean timed = false;
		synchronized (this)
		{
			getTransaction(transaction);
			// A processor registered again replaces its earlier registration, whose timeout task
			// then ends quietly.
			removeRegistration(processor);
			processors.add(registration);
			calls = match();
			// If match already served it, no timeout task is needed.
			timed = !registration.done && processor.getTimeout() > 0;
		}
		if (timed)
			timeoutPool.dispatchTask(registration);
		fire(calls);
	}
	
	public void matchMessageProcessors()
	{
		ArrayList calls = null;
		synchronized (this)
		{
			calls = match();
		}
		fire(calls);
	}
	
	public synchronized void unregisterMessageProcessor(MessageProcessor processor)
	{
		removeRegistration(processor);
		// Wakes the removed registration's timeout task, so it sees done and ends without calling
		// the processor.
		notifyAll();
	}
	
	void removeRegistration(MessageProcessor processor)
	{
		for (Iterator iter = processors.iterator(); iter.hasNext(); )
		{
			Registration registration = (Registration) iter.next();
			if (registration.processor == processor)
			{
				registration.done = true;
				iter.remove();
			}
		}
	}
	
	/**
	 * The index is the string a processor received, and everything delivered before it counts as
	 * acknowledged too. Delivered [a, b, c] with the index of b removes a and b from the queue and
	 * leaves [c]. An unknown index changes nothing.
	 */
	public synchronized void acknowledgeMessage(Object transaction, String index)
		throws QueueException
	{
		ArrayList delivered = getTransaction(transaction);
		for (int i=0; i<delivered.size(); i++)
		{
			if (delivered.get(i).toString().equals(index))
			{
				List acknowledged = delivered.subList(0, i + 1);
				remove(acknowledged);
				// Clearing the view removes the acknowledged ids from the transaction's own list.
				acknowledged.clear();
				return;
			}
		}
	}
	
	public void commit(Object transaction)
		throws QueueException
	{
		ArrayList calls = null;
		synchronized (this)
		{
			ArrayList list = getTransaction(transaction);
			if (((TransactionId) transaction).getTransactionType() == TransactionId.PULL_TRANSACTION)
			{
				// Pull commit: the delivered messages leave the queue, and the transaction's
				// remaining registrations end with a closed exception.
				transactions.remove(transaction);
				remove(list);
				calls = closeRegistrations(transaction);
			}
			else
			{
				// Locked messages count too. With a maximum of 10, 8 held and 3 pending, the 3 are
				// discarded and the transaction stays open.
				if (maxMessages > 0 && entries.size() + list.size() > maxMessages)
				{
					list.clear();
					throw new QueueException("Maximum of " + maxMessages + " messages reached in queue " + getQueueName());
				}
				transactions.remove(transaction);
				for (int i=0; i<list.size(); i++)
				{
					Message message = (Message) list.get(i);
					try
					{
						// Overriding the delivery mode before the id is made puts the message in
						// the directory that matches the queue's mode.
						if (persistenceMode != SwiftUtilities.MODE_AS_MESSAGE)
							message.setJMSDeliveryMode(persistenceMode);
						// the store's order puts the lower number first
						StoreId storeId = store.createStoreId(getQueueName(), message, 9 - message.getJMSPriority());
						cache.put(storeId, message);
						entries.add(storeId);
					}
					catch (Exception e)
					{
						// Stops at the first failure; earlier messages are already queued, and the
						// transaction is gone.
						throw new QueueException(e.toString());
					}
				}
				calls = match();
			}
		}
		fire(calls);
	}
	
	/**
	 * Gives the messages of a pull transaction back, marked as redelivered if asked; they keep
	 * their place in the queue.
	 */
	public void rollback(Object transaction, boolean setRedelivered)
		throws QueueException
	{
		ArrayList calls = null;
		synchronized (this)
		{
			ArrayList list = getTransaction(transaction);
			transactions.remove(transaction);
			// A push transaction's messages are simply dropped; a pull transaction's ids are
			// unlocked where they stand.
			if (((TransactionId) transaction).getTransactionType() == TransactionId.PULL_TRANSACTION)
			{
				for (int i=0; i<list.size(); i++)
				{
					StoreId storeId = (StoreId) list.get(i);
					storeId.setLocked(false);
					try
					{
						// Replacing the message through the cache also rewrites the stored copy of
						// a persistent message.
						if (setRedelivered)
							cache.put(storeId, redeliveredSetter.manipulate(cache.get(storeId), null));
					}
					catch (Exception e) {} // goes back unmarked
				}
			}
			calls = closeRegistrations(transaction);
			// The released messages may now go to other waiting processors.
			calls.addAll(match());
		}
		fire(calls);
	}
	
	synchronized void removeExpired()
	{
		long now = System.currentTimeMillis();
		for (Iterator iter = entries.iterator(); iter.hasNext(); )
		{
			StoreId storeId = (StoreId) iter.next();
			// Locked messages are kept, so a transaction never loses what it was given; an
			// expiration of 0 means never.
			if (!storeId.isLocked() && storeId.getExpiration() != 0 && storeId.getExpiration() < now)
			{
				iter.remove();
				try
				{
					cache.remove(storeId);
				}
				catch (Exception e) {}
			}
		}
	}
	
	void remove(List storeIds)
		throws QueueException
	{
		// Stops at the first cache failure; the ids before it are already gone.
		for (int i=0; i<storeIds.size(); i++)
		{
			StoreId storeId = (StoreId) storeIds.get(i);
			entries.remove(storeId);
			try
			{
				cache.remove(storeId);
			}
			catch (Exception e)
			{
				throw new QueueException(e.toString());
			}
		}
	}
	
	// the first unlocked, unexpired message the selector takes
	StoreId select(Selector selector)
		throws QueueException
	{
		long now = System.currentTimeMillis();
		for (Iterator iter = entries.iterator(); iter.hasNext(); )
		{
			StoreId storeId = (StoreId) iter.next();
			if (storeId.isLocked() || (storeId.getExpiration() != 0 && storeId.getExpiration() < now))
				continue;
			// Without a selector no message is loaded, so choosing needs no store reads.
			if (selector == null || selector.isSelected(load(storeId)))
				return storeId;
		}
		return null;
	}
	
	Message load(StoreId storeId)
		throws QueueException
	{
		try
		{
			return cache.get(storeId);
		}
		catch (Exception e)
		{
			throw new QueueException(e.toString());
		}
	}
	
	Message lock(ArrayList delivered, StoreId storeId)
		throws QueueException
	{
		// Loads first, so a load failure leaves the id unlocked and unlisted.
		Message message = load(storeId);
		storeId.setLocked(true);
		delivered.add(storeId);
		return message;
	}
	
	/**
	 * Gives each waiting processor the first message it takes, once; one that is not valid now
	 * (a stopped consumer's) waits on for a later match or its timeout.
	 */
	ArrayList match()
	{
		ArrayList calls = new ArrayList();
		// Registrations are visited in registration order, so earlier ones take earlier messages.
		// A served or failed registration is removed, and a skipped one stays.
		for (Iterator iter = processors.iterator(); iter.hasNext(); )
		{
			Registration registration = (Registration) iter.next();
			try
			{
				if (!registration.processor.isValid())
					continue;
				StoreId storeId = select(registration.processor.getSelector());
				if (storeId == null)
					continue;
				registration.message = lock((ArrayList) transactions.get(registration.transaction), storeId);
				registration.index = storeId.toString();
				calls.add(registration);
			}
			catch (QueueException e)
			{
				registration.exception = e;
				calls.add(registration);
			}
			registration.done = true;
			iter.remove();
		}
		// Wakes the timeout tasks of served registrations and any getMessage waiters.
		notifyAll();
		return calls;
	}
	
	// ends the registrations of the transaction (all when null) with a QueueHandlerClosedException
	ArrayList closeRegistrations(Object transaction)
	{
		ArrayList calls = new ArrayList();
		for (Iterator iter = processors.iterator(); iter.hasNext(); )
		{
			Registration registration = (Registration) iter.next();
			if (transaction == null || registration.transaction == transaction)
			{
				registration.done = true;
				registration.exception = new QueueHandlerClosedException(transaction == null ? "Queue " + getQueueName() + " is stopped" : transaction + " is closed");
				calls.add(registration);
				iter.remove();
			}
		}
		notifyAll();
		return calls;
	}
	
	/**
	 * Runs without the queue's lock so processors may call back into the queue; an exception is
	 * reported instead of a message.
	 */
	void fire(ArrayList calls)
	{
		for (int i=0; i<calls.size(); i++)
		{
			Registration registration = (Registration) calls.get(i);
			if (registration.exception != null)
				registration.processor.processException(registration.exception);
			else
				registration.processor.processMessage(registration.index, registration.message);
		}
	}
}
