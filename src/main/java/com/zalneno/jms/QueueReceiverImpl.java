/*
 * Consumer bound to one queue, which it keeps only for getQueue; all receiving comes from
 * MessageConsumerImpl.
 */
package com.zalneno.jms;

import com.zalneno.tools.requestreply.RequestRegistry;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;

public class QueueReceiverImpl extends MessageConsumerImpl
  implements QueueReceiver
{
  Queue queue = null;

  public QueueReceiverImpl(boolean transacted, int acknowledgeMode, int dispatchId, RequestRegistry requestRegistry, Queue queue, String messageSelector, SessionImpl session)
  {
    super(transacted, acknowledgeMode, dispatchId, requestRegistry, messageSelector, session);
    this.queue = queue;
  }

  public Queue getQueue()
    throws JMSException
  {
    // Asking a closed consumer for its queue throws rather than returning it.
    verifyState();
    return this.queue;
  }
}
