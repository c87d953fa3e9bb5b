/*
 * Lets a client read a queue's matching messages without removing them, by asking the router for
 * them one at a time over the session's connection. The session builds it with the browser id the
 * router assigned. Every public call first checks that neither the browser nor its session is
 * closed. getEnumeration gathers the whole result into memory before returning, and close tells
 * the router to release the browser id.
 */
package com.zalneno.jms;

import com.zalneno.jms.smqp.CloseBrowserRequest;
import com.zalneno.jms.smqp.FetchBrowserMessageReply;
import com.zalneno.jms.smqp.FetchBrowserMessageRequest;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;

/**
 * Shows the messages of a queue that match its selector, in delivery order, without taking them.
 */
public class QueueBrowserImpl
  implements QueueBrowser
{
  SessionImpl mySession = null;
  Queue queue = null;
  String messageSelector = null;
  /**
   * Router-side id taken from the CreateBrowserReply; each fetch and the close request carry it
   * together with the session's dispatch id.
   */
  int queueBrowserId = 0;
  boolean closed = false;

  QueueBrowserImpl(SessionImpl session, Queue queue, String messageSelector, int queueBrowserId)
  {
    this.mySession = session;
    this.queue = queue;
    this.messageSelector = messageSelector;
    this.queueBrowserId = queueBrowserId;
  }

  void verifyState()
    throws JMSException
  {
    if (this.closed)
      throw new javax.jms.IllegalStateException("Queue browser is closed");
    // The browser's own flag is checked first, then the session's check runs, and that in turn
    // checks the connection.
    this.mySession.verifyState();
  }

  public Queue getQueue()
    throws JMSException
  {
    verifyState();
    return this.queue;
  }

  public String getMessageSelector()
    throws JMSException
  {
    verifyState();
    return this.messageSelector;
  }

  // fetches the messages from the first on, until the router has none left
  public Enumeration getEnumeration()
    throws JMSException
  {
    verifyState();
    Vector messages = new Vector();
    MessageImpl message = null;
    // The third argument is messages.isEmpty(), so it is true only for the first fetch of each
    // call. A reply with a null message ends the loop, so an empty queue gives an empty
    // enumeration.
    while ((message = ((FetchBrowserMessageReply)this.mySession.connection.request(new FetchBrowserMessageRequest(this.mySession.dispatchId, this.queueBrowserId, messages.isEmpty()))).getMessage()) != null)
    {
      // The body is decompressed and the message reset before it is stored, so the caller gets
      // messages in that prepared state.
      message.decompressBody();
      message.reset();
      messages.add(message);
    }
    return messages.elements();
  }

  public void close()
    throws JMSException
  {
    // A second close returns at once. The flag is set before the router request, so the browser
    // counts as closed even if that request throws.
    if (this.closed)
      return;
    verifyState();
    this.closed = true;
    this.mySession.connection.request(new CloseBrowserRequest(this.mySession.dispatchId, this.queueBrowserId));
  }
}
