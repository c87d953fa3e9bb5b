/*
 * Client-side message consumer that turns receive, listener and close calls into request objects
 * sent through a shared RequestRegistry. Each request is addressed by dispatchId and the
 * server-side queue consumer id, which the owner sets after construction. Synchronous receive and
 * an asynchronous listener exclude each other. The pending receive request is kept in
 * actReceiveRequest so that close can cancel it. After cancel, a failed receive returns null
 * instead of throwing.
 */
package com.zalneno.jms;

import com.zalneno.jms.smqp.AcknowledgeMessageRequest;
import com.zalneno.jms.smqp.CloseConsumerRequest;
import com.zalneno.jms.smqp.ConsumeMessageReply;
import com.zalneno.jms.smqp.ConsumeMessageRequest;
import com.zalneno.jms.smqp.RemoveMessageListenerRequest;
import com.zalneno.jms.smqp.SetMessageListenerRequest;
import com.zalneno.tools.requestreply.Reply;
import com.zalneno.tools.requestreply.Request;
import com.zalneno.tools.requestreply.RequestRegistry;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;

public class MessageConsumerImpl
  implements MessageConsumer
{
  // set by the router on each message it delivers, naming the consumer and the message
  public static final String ACK_ID_PROPERTY = "JMS_SWIFTMQ_ASID";

  /**
   * Set only by close or cancel and never reset, so a closed consumer stays closed.
   */
  boolean closed = false;
  int consumerId = 0;
  boolean transacted = false;
  int acknowledgeMode = 0;
  RequestRegistry requestRegistry = null;
  int dispatchId = 0;
  String messageSelector = null;
  MessageListener messageListener = null;
  SessionImpl mySession = null;
  /**
   * Stays -1 until setServerQueueConsumerId is called; every request built here carries it.
   */
  int serverQueueConsumerId = -1;
  /**
   * Set only by cancel; it makes receive failures return null instead of throwing.
   */
  boolean cancelled = false;
  /**
   * Holds a request only while receiveMessage waits for its reply, so close on another thread can
   * cancel that blocked receive.
   */
  Request actReceiveRequest = null;

  public MessageConsumerImpl(boolean transacted, int acknowledgeMode, int dispatchId, RequestRegistry requestRegistry, String messageSelector, SessionImpl session)
  {
    this.transacted = transacted;
    this.acknowledgeMode = acknowledgeMode;
    this.dispatchId = dispatchId;
    this.requestRegistry = requestRegistry;
    this.messageSelector = messageSelector;
    this.mySession = session;
  }

  protected void verifyState()
    throws JMSException
  {
    // The consumer's own flag is checked first, then the session's, so calls also fail once the
    // session is closed.
    if (this.closed)
      throw new javax.jms.IllegalStateException("Message consumer is closed");
    this.mySession.verifyState();
  }

  boolean isClosed()
  {
    // Unlike verifyState this reports rather than throws, for the delivery and acknowledge paths
    // where a closed consumer should drop work silently.
    return (this.closed) || (this.mySession.isClosed());
  }

  void setConsumerId(int consumerId)
  {
    this.consumerId = consumerId;
  }

  int getConsumerId()
  {
    return this.consumerId;
  }

  void setServerQueueConsumerId(int serverQueueConsumerId)
  {
    this.serverQueueConsumerId = serverQueueConsumerId;
  }

  int getServerQueueConsumerId()
  {
    return this.serverQueueConsumerId;
  }

  public String getMessageSelector()
    throws JMSException
  {
    verifyState();
    return this.messageSelector;
  }

  public MessageListener getMessageListener()
    throws JMSException
  {
    verifyState();
    return this.messageListener;
  }

  public void setMessageListener(MessageListener listener)
    throws JMSException
  {
    verifyState();
    // The listener is stored before the server is told, so it is set locally even when the request
    // below fails.
    this.messageListener = listener;
    Reply reply = null;
    try
    {
      // Registering sends the session's own dispatch id and this consumer id so the server can
      // route deliveries back here; removal needs only the queue consumer id.
      if (listener != null)
        reply = this.requestRegistry.request(new SetMessageListenerRequest(this.dispatchId, this.serverQueueConsumerId, this.mySession.getMyDispatchId(), this.consumerId));
      else
        reply = this.requestRegistry.request(new RemoveMessageListenerRequest(this.dispatchId, this.serverQueueConsumerId));
    }
    catch (Exception e)
    {
      throw ExceptionConverter.convert(e);
    }
    if (!reply.isOk())
      throw ExceptionConverter.convert(reply.getException());
  }

  void invokeMessageListener(MessageImpl message)
  {
    // A message arriving after close, or with no listener set, is dropped without error.
    if ((isClosed()) || (this.messageListener == null))
      return;
    // The consumer is attached to the message before the listener sees it, and a failing reset is
    // only printed, so delivery still goes ahead.
    message.setMessageConsumerImpl(this);
    message.decompressBody();
    try
    {
      message.reset();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    this.messageListener.onMessage(message);
  }

  void acknowledgeMessage(Message message)
    throws JMSException
  {
    if (isClosed())
      return;
    Reply reply = null;
    try
    {
      // The acknowledge request carries only the id from this property, not the message itself.
      String ackId = message.getStringProperty(ACK_ID_PROPERTY);
      reply = this.requestRegistry.request(new AcknowledgeMessageRequest(this.dispatchId, ackId));
    }
    catch (Exception e)
    {
      // Errors that arrive once the consumer is closed are swallowed rather than reported.
      if (isClosed())
        return;
      throw ExceptionConverter.convert(e);
    }
    if ((!reply.isOk()) && (!isClosed()))
      throw ExceptionConverter.convert(reply.getException());
  }

  Message receiveMessage(boolean wait, long timeout)
    throws JMSException
  {
    verifyState();
    if (this.messageListener != null)
      throw new JMSException("receive not allowed while a asynchronous message listener is set");
    ConsumeMessageReply reply = null;
    try
    {
      // The request is stored before it is sent, so a concurrent close can cancel it while this
      // thread blocks in request.
      this.actReceiveRequest = new ConsumeMessageRequest(this.dispatchId, this.serverQueueConsumerId, wait, timeout);
      reply = (ConsumeMessageReply)this.requestRegistry.request(this.actReceiveRequest);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      this.actReceiveRequest = null;
      // A receive cut off by cancel returns null, the same as receiving no message.
      if (this.cancelled)
        return null;
      throw ExceptionConverter.convert(e);
    }
    this.actReceiveRequest = null;
    if (reply == null)
      return null;
    if (reply.isOk())
    {
      // An OK reply may carry no message; that null is returned as it is.
      MessageImpl message = reply.getMessage();
      if (message != null)
      {
        message.decompressBody();
        message.setMessageConsumerImpl(this);
      }
      if (message != null)
        message.reset();
      return message;
    }
    if (this.cancelled)
      return null;
    throw ExceptionConverter.convert(reply.getException());
  }

  public Message receive()
    throws JMSException
  {
    return receiveMessage(true, 0L);
  }

  public Message receive(long timeout)
    throws JMSException
  {
    // a timeout of 0 blocks until a message arrives
    return receiveMessage(timeout == 0L, timeout);
  }

  public Message receiveNoWait()
    throws JMSException
  {
    return receiveMessage(false, 0L);
  }

  public void close()
    throws JMSException
  {
    if (!this.closed)
    {
      // Because the session is also checked, closing a consumer of an already closed session
      // throws, even though closed is still false here.
      verifyState();
      this.closed = true;
      // Cancelling first unblocks any thread waiting in receiveMessage before the close request is
      // sent.
      if (this.actReceiveRequest != null)
        this.requestRegistry.cancelRequest(this.actReceiveRequest);
      // Locking the session serialises the close request with other code that synchronises on the
      // same session object.
      synchronized (this.mySession)
      {
        Reply reply = null;
        try
        {
          reply = this.requestRegistry.request(new CloseConsumerRequest(0, this.dispatchId, this.serverQueueConsumerId));
        }
        catch (Exception e)
        {
          throw ExceptionConverter.convert(e);
        }
        if (!reply.isOk())
          throw ExceptionConverter.convert(reply.getException());
      }
      // This is reached only when the server accepted the close; on failure the consumer is marked
      // closed but stays registered with the session.
      this.mySession.removeMessageConsumerImpl(this);
    }
  }

  /**
   * Marks the consumer closed locally without sending any request to the server.
   */
  void cancel()
  {
    this.cancelled = true;
    this.closed = true;
  }
}
