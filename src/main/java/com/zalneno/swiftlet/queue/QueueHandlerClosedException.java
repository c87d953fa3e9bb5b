/*
 * QueueException that waiting processors get when their queue is stopped.
 */
package com.zalneno.swiftlet.queue;

public class QueueHandlerClosedException extends QueueException {
	public QueueHandlerClosedException(String msg) {
		super(msg);
	}
}
