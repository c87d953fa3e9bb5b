/*
 * Checked exception, carrying a message only, for failed queue operations.
 */
package com.zalneno.swiftlet.queue;

public class QueueException extends Exception {
	public QueueException(String msg) {
		super(msg);
	}
}
