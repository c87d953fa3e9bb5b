/*
 * A QueueException that carries only a message and that callers can catch by its type.
 */
package com.zalneno.swiftlet.queue;

public class UnknownQueueException extends QueueException {
	public UnknownQueueException(String msg) {
		super(msg);
	}
}
