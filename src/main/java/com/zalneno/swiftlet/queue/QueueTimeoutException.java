/*
 * A QueueException that carries only a message and that callers can catch by its type.
 */
package com.zalneno.swiftlet.queue;

public class QueueTimeoutException extends QueueException {
	public QueueTimeoutException(String msg) {
		super(msg);
	}
}
