/*
 * One hook; MessageQueue.rollback passes it the cached message and a null argument.
 */
package com.zalneno.router.swiftlets.queue;

import javax.jms.Message;

/**
 * Changes a message in the queue, e.g. RedeliveredSetter on a rollback, and returns it.
 */
public interface MessageManipulator
{
	public Message manipulate(Message msg, Object argument);
}
