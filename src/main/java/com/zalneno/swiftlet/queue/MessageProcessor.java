/*
 * A waiter for one message that a queue serves: it holds a selector and a timeout, and the queue
 * answers with processMessage on a match or with processException on failure, such as a timeout or
 * a closed queue.
 */
package com.zalneno.swiftlet.queue;

import com.zalneno.swiftlet.threadpool.AsyncTask;

import javax.jms.Message;

/**
 * Waits on a queue for one message that its selector matches. A timeout <= 0 waits without
 * deadline; after a timeout > 0 it gets a QueueTimeoutException instead.
 */
public abstract class MessageProcessor implements AsyncTask {
	Selector selector = null;
	long timeout = -1;

	public MessageProcessor(Selector selector) {
		// -1 waits without a deadline.
		this(selector, -1);
	}

	public MessageProcessor(Selector selector, long timeout) {
		this.selector = selector;
		this.timeout = timeout;
	}

	public Selector getSelector() {
		return selector;
	}

	public long getTimeout() {
		return timeout;
	}

	// index names the message in its transaction (acknowledgeMessage)
	public abstract void processMessage(String index, Message message);

	public abstract void processException(Exception e);
}
