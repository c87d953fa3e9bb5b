/*
 * A queue whose name the router chose, holding its connection so that delete can send the removal
 * request over it.
 */
package com.zalneno.jms;

import com.zalneno.jms.smqp.DeleteTmpQueueRequest;

import javax.jms.JMSException;
import javax.jms.TemporaryQueue;

/**
 * A queue the router made for the connection; it goes when deleted or when the connection
 * closes.
 */
public class TemporaryQueueImpl extends QueueImpl
  implements TemporaryQueue
{
  /**
   * Being transient, the connection is left out when the object is serialized.
   */
  transient ConnectionImpl connection = null;

  TemporaryQueueImpl(String queueName, ConnectionImpl connection)
  {
    super(queueName);
    this.connection = connection;
  }

  public void delete()
    throws JMSException
  {
    // Only the connection's state is checked, since the queue belongs to the connection rather
    // than to a session.
    this.connection.verifyState();
    this.connection.request(new DeleteTmpQueueRequest(this.queueName));
  }
}
