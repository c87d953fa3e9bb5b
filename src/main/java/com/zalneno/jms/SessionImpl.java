/*
 * Base of a client session. It holds the session's router dispatch id, a table of local consumers
 * indexed by consumer id, and a queue of asynchronous deliveries served by one lazily started
 * daemon thread. serviceRequest queues each AsyncMessageDeliveryRequest and wakes that thread. The
 * thread's run loop looks up the target consumer by listenerId and calls its listener with no lock
 * held. The closed flag is written under the deliveries lock by cancel, which close calls after
 * telling the router; cancel drains the queue, cancels every consumer and aborts any pending
 * receive.
 */
package com.zalneno.jms;

import com.zalneno.jms.smqp.AsyncMessageDeliveryRequest;
import com.zalneno.jms.smqp.CloseSessionRequest;
import com.zalneno.jms.smqp.CommitRequest;
import com.zalneno.jms.smqp.RecoverSessionRequest;
import com.zalneno.jms.smqp.RollbackRequest;
import com.zalneno.tools.collection.ArrayListTool;
import com.zalneno.tools.requestreply.Request;
import com.zalneno.tools.requestreply.RequestRegistry;
import com.zalneno.tools.requestreply.RequestService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

/**
 * A session on the router, whose dispatch id it has (dispatchId), and a request service of its
 * connection (myDispatchId), to which the router delivers the messages of the session's message
 * listeners. Those run on the session's own thread, never on the connection's reader.
 */
public abstract class SessionImpl
  implements Session, RequestService
{
  ConnectionImpl connection = null;
  boolean transacted = false;
  int acknowledgeMode = 0;
  int dispatchId = 0;
  int myDispatchId = 0;
  RequestRegistry requestRegistry = null;
  String myHostname = null;
  String userName = null;
  boolean closed = false;
  ArrayList consumers = new ArrayList(); // index = MessageConsumerImpl.consumerId
  LinkedList deliveries = new LinkedList(); // AsyncMessageDeliveryRequest
  Thread deliveryThread = null;

  SessionImpl(ConnectionImpl connection, boolean transacted, int acknowledgeMode, int dispatchId, RequestRegistry requestRegistry, String myHostname)
  {
    this.connection = connection;
    this.transacted = transacted;
    // A transacted session always reports SESSION_TRANSACTED, whatever acknowledge mode was passed
    // in.
    this.acknowledgeMode = transacted ? Session.SESSION_TRANSACTED : acknowledgeMode;
    this.dispatchId = dispatchId;
    this.requestRegistry = requestRegistry;
    this.myHostname = myHostname;
  }

  void verifyState()
    throws JMSException
  {
    // The session's own flag is checked first, then the connection checks itself, so a closed
    // connection also makes every session call fail.
    if (this.closed)
      throw new javax.jms.IllegalStateException("Session is closed");
    this.connection.verifyState();
  }

  boolean isClosed()
  {
    // Unlike verifyState this never throws. close uses it so that repeated or late closes do
    // nothing.
    return this.closed || this.connection.closed;
  }

  void setUserName(String userName)
  {
    this.userName = userName;
  }

  void setMyDispatchId(int myDispatchId)
  {
    this.myDispatchId = myDispatchId;
  }

  int getMyDispatchId()
  {
    return this.myDispatchId;
  }

  int addMessageConsumerImpl(MessageConsumerImpl consumer)
  {
    synchronized (this.consumers)
    {
      // The returned index becomes the consumer's id. removeMessageConsumerImpl frees the slot by
      // setting it to null.
      return ArrayListTool.setFirstFreeOrExpand(this.consumers, consumer);
    }
  }

  void removeMessageConsumerImpl(MessageConsumerImpl consumer)
  {
    synchronized (this.consumers)
    {
      // The slot is cleared only if it still holds this very consumer, so a consumer whose slot
      // now belongs to another cannot remove that other one.
      if (this.consumers.get(consumer.getConsumerId()) == consumer)
        this.consumers.set(consumer.getConsumerId(), null);
    }
  }

  // a delivery of the router for a message listener; the session's thread (run) passes it on
  public void serviceRequest(Request request)
  {
    // Any other request type is silently ignored.
    if (!(request instanceof AsyncMessageDeliveryRequest))
      return;
    synchronized (this.deliveries)
    {
      // Deliveries that arrive after close are dropped.
      if (this.closed)
        return;
      this.deliveries.add(request);
      // The delivery thread starts with the first delivery, so a session that never receives one
      // has no thread. Being a daemon, it does not keep the JVM alive.
      if (this.deliveryThread == null)
      {
        this.deliveryThread = new Thread(this, "SessionImpl delivery");
        this.deliveryThread.setDaemon(true);
        this.deliveryThread.start();
      }
      // notify is enough because only the single delivery thread ever waits on this lock.
      this.deliveries.notify();
    }
  }

  public void run()
  {
    while (true)
    {
      AsyncMessageDeliveryRequest request = null;
      synchronized (this.deliveries)
      {
        // The thread waits until there is work or the session is closed. An interrupt ends the
        // thread.
        while (this.deliveries.isEmpty() && !this.closed)
        {
          try
          {
            this.deliveries.wait();
          }
          catch (InterruptedException e)
          {
            return;
          }
        }
        // Closed takes priority over pending work; cancel also empties the queue.
        if (this.closed)
          return;
        // Deliveries are taken from the front, so listeners see them in arrival order.
        request = (AsyncMessageDeliveryRequest)this.deliveries.removeFirst();
      }
      MessageConsumerImpl consumer = null;
      synchronized (this.consumers)
      {
        // A listenerId beyond the table, or one pointing at a freed slot, yields null, and that
        // delivery is dropped. Neither lock is held while the listener runs, so serviceRequest can
        // keep queueing meanwhile.
        if (request.getListenerId() < this.consumers.size())
          consumer = (MessageConsumerImpl)this.consumers.get(request.getListenerId());
      }
      try
      {
        if (consumer != null)
          consumer.invokeMessageListener(request.getMessage());
      }
      catch (RuntimeException e)
      {
        // A failing listener is only logged, and the loop goes on with the next delivery.
        e.printStackTrace();
      }
    }
  }

  // marks the session and its consumers closed; a pending receive returns null
  void cancel()
  {
    Object[] consumerArray = null;
    synchronized (this.deliveries)
    {
      // Setting closed and notifying under the deliveries lock lets a waiting delivery thread see
      // the change and exit. Queued deliveries are discarded.
      this.closed = true;
      this.deliveries.clear();
      this.deliveries.notify();
    }
    synchronized (this.consumers)
    {
      // The table is copied under its lock, and the consumers are then cancelled outside it.
      consumerArray = this.consumers.toArray();
    }
    for (int i = 0; i < consumerArray.length; i++)
    {
      MessageConsumerImpl consumer = (MessageConsumerImpl)consumerArray[i];
      if (consumer != null)
      {
        consumer.cancel();
        // actReceiveRequest is read after the consumer's cancel. If one is set, the registry
        // cancels that outstanding request.
        Request receive = consumer.actReceiveRequest;
        if (receive != null)
          this.requestRegistry.cancelRequest(receive);
      }
    }
  }

  public BytesMessage createBytesMessage()
    throws JMSException
  {
    verifyState();
    throw new JMSException("createBytesMessage is not supported yet!");
  }

  public MapMessage createMapMessage()
    throws JMSException
  {
    verifyState();
    return new MapMessageImpl();
  }

  public Message createMessage()
    throws JMSException
  {
    verifyState();
    throw new JMSException("createMessage is not supported yet!");
  }

  public ObjectMessage createObjectMessage()
    throws JMSException
  {
    verifyState();
    return new ObjectMessageImpl();
  }

  public ObjectMessage createObjectMessage(Serializable object)
    throws JMSException
  {
    // Going through createObjectMessage makes the state check run before setObject.
    ObjectMessage message = createObjectMessage();
    message.setObject(object);
    return message;
  }

  public StreamMessage createStreamMessage()
    throws JMSException
  {
    verifyState();
    throw new JMSException("createStreamMessage is not supported yet!");
  }

  public TextMessage createTextMessage()
    throws JMSException
  {
    verifyState();
    throw new JMSException("createTextMessage is not supported yet!");
  }

  public TextMessage createTextMessage(String text)
    throws JMSException
  {
    return createTextMessage();
  }

  public boolean getTransacted()
    throws JMSException
  {
    verifyState();
    return this.transacted;
  }

  public int getAcknowledgeMode()
    throws JMSException
  {
    verifyState();
    return this.acknowledgeMode;
  }

  public void commit()
    throws JMSException
  {
    verifyState();
    // commit and rollback are valid only on a transacted session; recover, below, is valid only on
    // a non-transacted one.
    if (!this.transacted)
      throw new javax.jms.IllegalStateException("Session is not transacted");
    this.connection.request(new CommitRequest(this.dispatchId));
  }

  public void rollback()
    throws JMSException
  {
    verifyState();
    if (!this.transacted)
      throw new javax.jms.IllegalStateException("Session is not transacted");
    this.connection.request(new RollbackRequest(this.dispatchId));
  }

  // the router gives back what was not acknowledged; it comes again, redelivered
  public void recover()
    throws JMSException
  {
    verifyState();
    if (this.transacted)
      throw new javax.jms.IllegalStateException("Session is transacted");
    this.connection.request(new RecoverSessionRequest(this.dispatchId));
  }

  public void close()
    throws JMSException
  {
    if (isClosed())
      return;
    try
    {
      this.connection.request(new CloseSessionRequest(this.dispatchId));
    }
    finally
    {
      // The cleanup in finally runs even if the router request throws, so the session is always
      // cancelled and unregistered from its connection. cancel comes first, releasing the delivery
      // thread and any blocked receive before unregistering.
      cancel();
      this.connection.removeRequestService(this.myDispatchId);
      this.connection.removeSession(this);
    }
  }

  public MessageListener getMessageListener()
    throws JMSException
  {
    verifyState();
    throw new JMSException("getMessageListener is not supported yet!");
  }

  public void setMessageListener(MessageListener listener)
    throws JMSException
  {
    verifyState();
    throw new JMSException("setMessageListener is not supported yet!");
  }
}
