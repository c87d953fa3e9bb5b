/*
 * Gives queue producers their shared state, checks and send steps; subclasses supply getQueue and
 * the send overloads. A subclass send is expected to call initMessageForSend to stamp the headers
 * and then processSend, which sends the message through the session's connection and sleeps for
 * the delay the router's reply asks for. The Destination overloads narrow their argument to a
 * Queue with toQueue. All setters and getters check that the producer and its session are still
 * open, and close tells the router only when the producer holds a producer id.
 */
package com.zalneno.jms;

import com.zalneno.jms.smqp.CloseProducerRequest;
import com.zalneno.jms.smqp.ProduceMessageReply;
import com.zalneno.jms.smqp.ProduceMessageRequest;
import com.zalneno.tools.requestreply.RequestRegistry;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageProducer;
import javax.jms.Queue;

public abstract class MessageProducerImpl
  implements MessageProducer
{
  /**
   * Shared by every producer in the JVM; it is read and advanced only inside nextMessageCount,
   * under the class lock.
   */
  static long messageCount = 0;

  SessionImpl mySession = null;
  int dispatchId = 0;
  /**
   * -1 means the producer holds no id, so close sends no request for it.
   */
  int producerId = -1;
  RequestRegistry requestRegistry = null;
  String clientId = null;
  boolean closed = false;
  boolean disableMessageID = false;
  boolean disableMessageTimestamp = false;
  int deliveryMode = Message.DEFAULT_DELIVERY_MODE;
  int priority = Message.DEFAULT_PRIORITY;
  /**
   * Zero means sent messages do not expire, as initMessageForSend shows.
   */
  long timeToLive = Message.DEFAULT_TIME_TO_LIVE;

  public MessageProducerImpl(SessionImpl session, int dispatchId, int producerId, RequestRegistry requestRegistry, String clientId)
  {
    this.mySession = session;
    this.dispatchId = dispatchId;
    this.producerId = producerId;
    this.requestRegistry = requestRegistry;
    this.clientId = clientId;
  }

  public abstract Queue getQueue()
    throws JMSException;

  public abstract void send(Queue queue, Message message)
    throws JMSException;

  public abstract void send(Queue queue, Message message, int deliveryMode, int priority, long timeToLive)
    throws JMSException;

  protected void verifyState()
    throws JMSException
  {
    if (this.closed)
      throw new javax.jms.IllegalStateException("Message producer is closed");
    // A producer whose session is closed fails even when the producer itself is still open.
    this.mySession.verifyState();
  }

  static synchronized long nextMessageCount()
  {
    // Post-increment, so the first call returns 0, the next returns 1, and so on across all
    // producers.
    return messageCount++;
  }

  /**
   * Sets the message id (host or client id and a counter) and the timestamp unless disabled, and
   * the delivery mode, priority and expiration of this producer.
   */
  Message initMessageForSend(Message message)
    throws JMSException
  {
    if (!(message instanceof MessageImpl))
      throw new MessageFormatException("Only messages of this session can be sent: " + message);
    long now = System.currentTimeMillis();
    // For example, clientId "c1", a time of 1000 and a counter of 4 give "ID:c1/1000/4". Without a
    // client id, the session's host text takes the place of "c1".
    message.setJMSMessageID(this.disableMessageID ? null : "ID:" + (this.clientId != null ? this.clientId : this.mySession.myHostname) + "/" + now + "/" + nextMessageCount());
    message.setJMSTimestamp(this.disableMessageTimestamp ? 0L : now);
    message.setJMSDeliveryMode(this.deliveryMode);
    message.setJMSPriority(this.priority);
    // For example, a time to live of 5000 sent at time 1000 expires at 6000, while a time to live
    // of 0 gives expiration 0.
    message.setJMSExpiration(this.timeToLive != 0L ? now + this.timeToLive : 0L);
    return message;
  }

  // waits the flow-control delay the router's reply carries
  void processSend(int producerId, Message message)
    throws JMSException
  {
    // The producer id comes from the caller, not the field. The router's reply carries a delay in
    // milliseconds.
    ProduceMessageReply reply = (ProduceMessageReply)this.mySession.connection.request(new ProduceMessageRequest(this.dispatchId, producerId, (MessageImpl)message));
    if (reply.getDelay() > 0L)
    {
      try
      {
        // Blocks the sending thread for the delay. An interrupt ends the wait early, and the send
        // still counts as done.
        Thread.sleep(reply.getDelay());
      }
      catch (InterruptedException ignored)
      {
      }
    }
  }

  public void send(Destination destination, Message message)
    throws JMSException
  {
    send(toQueue(destination), message);
  }

  public void send(Destination destination, Message message, int deliveryMode, int priority, long timeToLive)
    throws JMSException
  {
    send(toQueue(destination), message, deliveryMode, priority, timeToLive);
  }

  Queue toQueue(Destination destination)
    throws JMSException
  {
    // Null also fails this check, because instanceof is false for null.
    if (!(destination instanceof Queue))
      throw new InvalidDestinationException("Only queues are supported: " + destination);
    return (Queue)destination;
  }

  public Destination getDestination()
    throws JMSException
  {
    return getQueue();
  }

  public void setDisableMessageID(boolean value)
    throws JMSException
  {
    verifyState();
    this.disableMessageID = value;
  }

  public boolean getDisableMessageID()
    throws JMSException
  {
    verifyState();
    return this.disableMessageID;
  }

  public void setDisableMessageTimestamp(boolean value)
    throws JMSException
  {
    verifyState();
    this.disableMessageTimestamp = value;
  }

  public boolean getDisableMessageTimestamp()
    throws JMSException
  {
    verifyState();
    return this.disableMessageTimestamp;
  }

  public void setDeliveryMode(int deliveryMode)
    throws JMSException
  {
    verifyState();
    this.deliveryMode = deliveryMode;
  }

  public int getDeliveryMode()
    throws JMSException
  {
    verifyState();
    return this.deliveryMode;
  }

  public void setPriority(int priority)
    throws JMSException
  {
    verifyState();
    this.priority = priority;
  }

  public int getPriority()
    throws JMSException
  {
    verifyState();
    return this.priority;
  }

  public void setTimeToLive(long timeToLive)
    throws JMSException
  {
    verifyState();
    this.timeToLive = timeToLive;
  }

  public long getTimeToLive()
    throws JMSException
  {
    verifyState();
    return this.timeToLive;
  }

  public void close()
    throws JMSException
  {
    // Calling close again does nothing; a closed session makes the first close throw in
    // verifyState.
    if (this.closed)
      return;
    verifyState();
    // Marked closed before the request, so the producer stays closed even if the router's close
    // request fails.
    this.closed = true;
    if (this.producerId != -1)
      this.mySession.connection.request(new CloseProducerRequest(this.dispatchId, this.producerId));
  }
}
