/*
 * Queue sender that works in one of two modes. A sender with a non-null queue uses the sends
 * without a queue argument and its own producerId. An unidentified sender, with a null queue,
 * takes the queue on every call and sends with producer id -1. Each send checks state, prepares
 * the message through initMessageForSend, sets its headers and hands it to processSend.
 */
package com.zalneno.jms;

import com.zalneno.tools.requestreply.RequestRegistry;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueSender;

public class QueueSenderImpl extends MessageProducerImpl
  implements QueueSender
{
  Queue queue = null;
  int producerId = -1;

  public QueueSenderImpl(QueueSessionImpl session, Queue queue, int dispatchId, int producerId, RequestRegistry requestRegistry, String clientId)
  {
    super(session, dispatchId, producerId, requestRegistry, clientId);
    this.queue = queue;
    this.producerId = producerId;
  }

  public Queue getQueue()
    throws JMSException
  {
    verifyState();
    return this.queue;
  }

  public void send(Message message)
    throws JMSException
  {
    verifyState();
    // Using the wrong send form for the mode raises an unchecked exception, not a JMSException.
    if (this.queue == null)
      throw new UnsupportedOperationException("Cannot send unidentified on an unidentified QueueSender!");
    // The message returned by initMessageForSend is used from here on instead of the argument.
    message = initMessageForSend(message);
    message.setJMSDestination(this.queue);
    processSend(this.producerId, message);
  }

  public void send(Message message, int deliveryMode, int priority, long timeToLive)
    throws JMSException
  {
    verifyState();
    if (this.queue == null)
      throw new UnsupportedOperationException("Cannot send unidentified on an unidentified QueueSender!");
    message = initMessageForSend(message);
    message.setJMSDeliveryMode(deliveryMode);
    message.setJMSPriority(priority);
    // A timeToLive of 5000 at time T gives expiration T+5000; 0 stays 0, which in JMS means the
    // message never expires.
    message.setJMSExpiration(timeToLive != 0L ? System.currentTimeMillis() + timeToLive : timeToLive);
    message.setJMSDestination(this.queue);
    processSend(this.producerId, message);
  }

  public void send(Queue queue, Message message)
    throws JMSException
  {
    verifyState();
    if (this.queue != null)
      throw new UnsupportedOperationException("This send method is only supported for unidentified QueueSender!");
    message = initMessageForSend(message);
    message.setJMSDestination(queue);
    // Unidentified sends pass -1 because no producer id applies to a destination chosen per call.
    processSend(-1, message);
  }

  public void send(Queue queue, Message message, int deliveryMode, int priority, long timeToLive)
    throws JMSException
  {
    verifyState();
    if (this.queue != null)
      throw new UnsupportedOperationException("This send method is only supported for unidentified QueueSender!");
    message = initMessageForSend(message);
    message.setJMSDeliveryMode(deliveryMode);
    message.setJMSPriority(priority);
    message.setJMSExpiration(timeToLive != 0L ? System.currentTimeMillis() + timeToLive : timeToLive);
    message.setJMSDestination(queue);
    processSend(-1, message);
  }
}
