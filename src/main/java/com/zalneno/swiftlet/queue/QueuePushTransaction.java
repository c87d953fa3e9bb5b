/*
 * Binds one queue transaction handle to its queue and forwards puts, commit and rollback with it.
 * The transaction keeps no state of its own, not even a closed flag.
 */
package com.zalneno.swiftlet.queue;

import javax.jms.Message;

/**
 * Messages put here reach the queue on commit.
 */
public class QueuePushTransaction {
	AbstractQueue queue = null;
	Object transaction = null;

	QueuePushTransaction(AbstractQueue queue, Object transaction) {
		this.queue = queue;
		this.transaction = transaction;
	}

	public void putMessage(Message message) throws QueueException {
		queue.putMessage(transaction, message);
	}

	public void commit() throws QueueException {
		queue.commit(transaction);
	}

	public void rollback() throws QueueException {
		// Always false for the redelivered flag, unlike a pull transaction, which uses its own
		// setting.
		queue.rollback(transaction, false);
	}
}
