/*
 * Binds one queue transaction handle to its queue and passes that handle with every call, so all
 * gets, processor registrations and acknowledgements of one pull land in the same transaction.
 * commit or rollback ends it, and from then on isClosed reports true. QueueReceiver uses that flag
 * to prune the transaction and to skip it when it closes.
 */
package com.zalneno.swiftlet.queue;

import javax.jms.Message;

/**
 * Messages got here stay locked until commit removes them or rollback gives them back.
 */
public class QueuePullTransaction {
	AbstractQueue queue = null;
	Object transaction = null;
	/**
	 * Passed only to the queue's rollback and chosen per transaction; a push transaction always
	 * passes false instead.
	 */
	boolean setRedelivered = false;
	boolean closed = false;

	QueuePullTransaction(AbstractQueue queue, Object transaction, boolean setRedelivered) {
		this.queue = queue;
		this.transaction = transaction;
		this.setRedelivered = setRedelivered;
	}

	// a timeout of 0 polls once: null if no message matches
	public Message getMessage(long timeout, Selector selector) throws QueueException {
		return queue.getMessage(transaction, timeout, selector);
	}

	public void registerMessageProcessor(MessageProcessor processor) throws QueueException {
		queue.registerMessageProcessor(transaction, processor);
	}

	public void unregisterMessageProcessor(MessageProcessor processor) {
		queue.unregisterMessageProcessor(processor);
	}

	// removes the message and every one delivered before it in this transaction
	public void acknowledgeMessage(String index) throws QueueException {
		queue.acknowledgeMessage(transaction, index);
	}

	public void commit() throws QueueException {
		// Set before the queue call, so the transaction counts as closed even if commit throws,
		// and QueueReceiver.close will not roll it back afterwards.
		closed = true;
		queue.commit(transaction);
	}

	public void rollback() throws QueueException {
		closed = true;
		queue.rollback(transaction, setRedelivered);
	}

	public boolean isClosed() {
		return closed;
	}
}
