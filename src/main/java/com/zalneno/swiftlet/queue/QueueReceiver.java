/*
 * Hands out pull transactions on one queue and keeps each one, so close can roll back those still
 * open. createTransaction and close are synchronized on the receiver, so no transaction can be
 * created while close runs. After close, createTransaction throws QueueHandlerClosedException.
 */
package com.zalneno.swiftlet.queue;

import java.util.ArrayList;
import java.util.List;

public class QueueReceiver {
	AbstractQueue queue = null;
	/**
	 * Holds the pull transactions this receiver created; closed ones are pruned on the next
	 * createTransaction.
	 */
	ArrayList transactions = new ArrayList();
	boolean closed = false;

	QueueReceiver(AbstractQueue queue) {
		this.queue = queue;
	}

	public String getQueueName() {
		return queue.getQueueName();
	}

	public synchronized QueuePullTransaction createTransaction(boolean setRedelivered) throws QueueException {
		if (closed)
			throw new QueueHandlerClosedException("Receiver on queue " + getQueueName() + " is closed");
		// Runs backwards so that removing an entry does not shift the indexes still to be visited;
		// without pruning, the list would grow with every transaction.
		for (int i = transactions.size() - 1; i >= 0; i--)
			if (((QueuePullTransaction) transactions.get(i)).isClosed())
				transactions.remove(i);
		QueuePullTransaction t = new QueuePullTransaction(queue, queue.createPullTransaction(), setRedelivered);
		transactions.add(t);
		return t;
	}

	// what a queue browser shows: the messages stay in the queue
	public List browse(Selector selector) throws QueueException {
		return queue.browse(selector);
	}

	// a consumer started again takes the messages its waiting processors let pass while stopped
	public void matchMessageProcessors() {
		queue.matchMessageProcessors();
	}

	// rolls back the open transactions: their messages go back, their processors get a QueueHandlerClosedException
	public synchronized void close() {
		closed = true;
		// Only transactions not yet committed or rolled back are rolled back. A failing rollback
		// is ignored so that the remaining transactions are still rolled back.
		for (int i = 0; i < transactions.size(); i++) {
			QueuePullTransaction t = (QueuePullTransaction) transactions.get(i);
			try {
				if (!t.isClosed())
					t.rollback();
			} catch (QueueException e) {
			}
		}
		transactions.clear();
	}
}
