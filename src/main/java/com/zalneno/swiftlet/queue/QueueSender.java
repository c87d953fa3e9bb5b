/*
 * Creates push transactions on one queue and reports the queue's name and flow-control delay.
 * Besides the queue it keeps nothing.
 */
package com.zalneno.swiftlet.queue;

public class QueueSender {
	AbstractQueue queue = null;

	QueueSender(AbstractQueue queue) {
		this.queue = queue;
	}

	public String getQueueName() {
		return queue.getQueueName();
	}

	public long getFlowControlDelay() {
		return queue.getFlowControlDelay();
	}

	/**
	 * Each call gets a fresh transaction from the queue. The sender does not keep it, which is why
	 * close has nothing to roll back.
	 */
	public QueuePushTransaction createTransaction() throws QueueException {
		return new QueuePushTransaction(queue, queue.createPushTransaction());
	}

	// holds nothing of its own: the producer rolls back its transaction before it closes
	public void close() {
	}
}
