/*
 * Base of a queue: the queue manager sets the name, and everything else is left to the
 * implementation. A transaction handle is opaque to callers and is passed back to the same queue's
 * put, get, register, acknowledge, commit and rollback calls. When a queue is deleted, stopQueue
 * and then deleteContent are called, in that order.
 */
package com.zalneno.swiftlet.queue;

import javax.jms.Message;
import java.util.List;

/**
 * A queue as the queue manager, receivers and senders see it. A transaction is the handle that
 * createPullTransaction or createPushTransaction returns.
 */
public abstract class AbstractQueue {
	/**
	 * Set by QueueManager.createQueue before startQueue runs.
	 */
	String queueName = null;

	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	public abstract void startQueue() throws QueueException;

	// fails the waiting processors with a QueueHandlerClosedException; the messages stay
	public abstract void stopQueue();

	// removes every message of the stopped queue, also from the store
	public abstract void deleteContent() throws QueueException;

	public abstract Object createPullTransaction() throws QueueException;

	public abstract Object createPushTransaction() throws QueueException;

	public abstract void putMessage(Object transaction, Message message) throws QueueException;

	// the first matching message, locked in the transaction; a timeout > 0 waits that long for one
	public abstract Message getMessage(Object transaction, long timeout, Selector selector) throws QueueException;

	// the unexpired messages the selector takes, in delivery order, without locking or taking them
	public abstract List browse(Selector selector) throws QueueException;

	public abstract void registerMessageProcessor(Object transaction, MessageProcessor processor) throws QueueException;

	public abstract void unregisterMessageProcessor(MessageProcessor processor);

	// matches the waiting processors again: one that was not valid may be now
	public abstract void matchMessageProcessors();

	/**
	 * index is the value that processMessage gave for that message.
	 */
	public abstract void acknowledgeMessage(Object transaction, String index) throws QueueException;

	public abstract void commit(Object transaction) throws QueueException;

	public abstract void rollback(Object transaction, boolean setRedelivered) throws QueueException;

	// the delay (ms) a producer should wait after a send
	public abstract long getFlowControlDelay();
}
