/*
 * Queue-only session: it turns the JMS create calls into requests to the router over the shared
 * connection, and wraps the ids the router returns in local receiver, sender and browser objects.
 * Destination-based calls go through toQueue, which rejects any non-queue destination. Every topic
 * operation throws IllegalStateException. Each creating call first runs verifyState, so a closed
 * session or connection fails before any request is sent. A receiver gets two ids: the router's
 * consumer id, and a slot in the session's consumer table, which is how asynchronous deliveries
 * reach its listener.
 */
package com.zalneno.jms;

import com.zalneno.jms.smqp.CreateBrowserReply;
import com.zalneno.jms.smqp.CreateBrowserRequest;
import com.zalneno.jms.smqp.CreateConsumerReply;
import com.zalneno.jms.smqp.CreateConsumerRequest;
import com.zalneno.jms.smqp.CreateProducerReply;
import com.zalneno.jms.smqp.CreateProducerRequest;
import com.zalneno.jms.smqp.CreateQueueRequest;
import com.zalneno.jms.smqp.CreateTmpQueueReply;
import com.zalneno.jms.smqp.CreateTmpQueueRequest;
import com.zalneno.tools.requestreply.RequestRegistry;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

public class QueueSessionImpl extends SessionImpl
  implements QueueSession
{
  public QueueSessionImpl(ConnectionImpl connection, boolean transacted, int acknowledgeMode, int dispatchId, RequestRegistry requestRegistry, String myHostname)
  {
    super(connection, transacted, acknowledgeMode, dispatchId, requestRegistry, myHostname);
  }

  public QueueReceiver createReceiver(Queue queue)
    throws JMSException
  {
    return createReceiver(queue, null);
  }

  public QueueReceiver createReceiver(Queue queue, String messageSelector)
    throws JMSException
  {
    verifyState();
    if (queue == null)
      throw new InvalidDestinationException("Queue is null");
    // The router is asked first. If request throws, nothing below runs, so no local receiver is
    // built or registered.
    CreateConsumerReply reply = (CreateConsumerReply)this.connection.request(new CreateConsumerRequest(this.dispatchId, queue.getQueueName(), messageSelector));
    QueueReceiverImpl receiver = new QueueReceiverImpl(this.transacted, this.acknowledgeMode, this.dispatchId, this.requestRegistry, queue, messageSelector, this);
    receiver.setServerQueueConsumerId(reply.getQueueConsumerId());
    // The local id is the receiver's index in the session's consumer table. SessionImpl.run maps a
    // delivery's listenerId back to the receiver through that index.
    receiver.setConsumerId(addMessageConsumerImpl(receiver));
    return receiver;
  }

  // a null queue gives an unidentified sender, which sends to the destination of each message
  public QueueSender createSender(Queue queue)
    throws JMSException
  {
    verifyState();
    // -1 marks a sender with no router-side producer. Only a non-null queue causes a
    // CreateProducerRequest.
    int producerId = -1;
    if (queue != null)
      producerId = ((CreateProducerReply)this.connection.request(new CreateProducerRequest(this.dispatchId, queue.getQueueName()))).getQueueProducerId();
    // The sender receives the connection's clientId as it stands when the sender is created.
    return new QueueSenderImpl(this, queue, this.dispatchId, producerId, this.requestRegistry, this.connection.clientId);
  }

  public MessageProducer createProducer(Destination destination)
    throws JMSException
  {
    return createSender(toQueue(destination));
  }

  public MessageConsumer createConsumer(Destination destination)
    throws JMSException
  {
    return createReceiver(toQueue(destination), null);
  }

  public MessageConsumer createConsumer(Destination destination, String messageSelector)
    throws JMSException
  {
    return createReceiver(toQueue(destination), messageSelector);
  }

  // noLocal concerns topics only
  public MessageConsumer createConsumer(Destination destination, String messageSelector, boolean noLocal)
    throws JMSException
  {
    return createReceiver(toQueue(destination), messageSelector);
  }

  Queue toQueue(Destination destination)
    throws JMSException
  {
    // A null destination passes through as a null Queue, so the caller's own check decides what
    // happens. Any other non-Queue destination is rejected. Example: createConsumer(null) reaches
    // createReceiver with null and fails with "Queue is null", while createProducer(null) yields a
    // sender with producer id -1.
    if (destination != null && !(destination instanceof Queue))
      throw new InvalidDestinationException("Only queues are supported: " + destination);
    return (Queue)destination;
  }

  // the router makes the queue unless it is defined already
  public Queue createQueue(String queueName)
    throws JMSException
  {
    verifyState();
    // The reply is not inspected. The returned QueueImpl carries only the name passed in.
    this.connection.request(new CreateQueueRequest(queueName));
    return new QueueImpl(queueName);
  }

  public TemporaryQueue createTemporaryQueue()
    throws JMSException
  {
    verifyState();
    // The router chooses the name. The temporary queue keeps the connection so that delete can
    // send its request over it.
    return new TemporaryQueueImpl(((CreateTmpQueueReply)this.connection.request(new CreateTmpQueueRequest())).getQueueName(), this.connection);
  }

  public QueueBrowser createBrowser(Queue queue)
    throws JMSException
  {
    return createBrowser(queue, null);
  }

  public QueueBrowser createBrowser(Queue queue, String messageSelector)
    throws JMSException
  {
    verifyState();
    if (queue == null)
      throw new InvalidDestinationException("Queue is null");
    // The router assigns the browser id. The one-argument createBrowser passes a null selector
    // through unchanged.
    CreateBrowserReply reply = (CreateBrowserReply)this.connection.request(new CreateBrowserRequest(this.dispatchId, queue.getQueueName(), messageSelector));
    return new QueueBrowserImpl(this, queue, messageSelector, reply.getQueueBrowserId());
  }

  public Topic createTopic(String topicName)
    throws JMSException
  {
    // The topic operations fail this way without calling verifyState or contacting the router,
    // whatever state the session is in.
    throw new javax.jms.IllegalStateException("createTopic is not allowed on a QueueSession");
  }

  public TopicSubscriber createDurableSubscriber(Topic topic, String name)
    throws JMSException
  {
    throw new javax.jms.IllegalStateException("createDurableSubscriber is not allowed on a QueueSession");
  }

  public TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector, boolean noLocal)
    throws JMSException
  {
    throw new javax.jms.IllegalStateException("createDurableSubscriber is not allowed on a QueueSession");
  }

  public TemporaryTopic createTemporaryTopic()
    throws JMSException
  {
    throw new javax.jms.IllegalStateException("createTemporaryTopic is not allowed on a QueueSession");
  }

  public void unsubscribe(String name)
    throws JMSException
  {
    throw new javax.jms.IllegalStateException("unsubscribe is not allowed on a QueueSession");
  }
}
