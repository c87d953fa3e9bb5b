/*
 * Opens a client session with the router over a socket that is already connected, and logs in
 * before the constructor returns. The constructor starts a daemon reader thread, then sends a
 * connect request and a login request. Every later call goes through request, which hands a
 * Request to the registry. The registry calls back performRequest to write it. The reader thread
 * passes each incoming reply to the registry with setReply and routes requests from the router to
 * the sessions with dispatch. The closed flag and the socket are shared by the calling threads and
 * the reader; cancel is the only method that sets the flag, cancels every registered session and
 * closes the socket.
 */
package com.zalneno.jms;

import com.zalneno.auth.ChallengeResponseFactory;
import com.zalneno.jms.smqp.ConnectReply;
import com.zalneno.jms.smqp.ConnectRequest;
import com.zalneno.jms.smqp.DisconnectRequest;
import com.zalneno.jms.smqp.LoginRequest;
import com.zalneno.jms.smqp.SMQPFactory;
import com.zalneno.jms.smqp.SetClientIdRequest;
import com.zalneno.jms.smqp.StartConsumeRequest;
import com.zalneno.jms.smqp.StopConsumeRequest;
import com.zalneno.tools.dump.Dumpable;
import com.zalneno.tools.dump.Dumpalizer;
import com.zalneno.tools.requestreply.Reply;
import com.zalneno.tools.requestreply.Request;
import com.zalneno.tools.requestreply.RequestHandler;
import com.zalneno.tools.requestreply.RequestRegistry;
import com.zalneno.tools.requestreply.RequestServiceRegistry;
import com.zalneno.tools.requestreply.TransportException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.QueueConnection;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;

/**
 * A connection to the router over one socket. A reader thread hands the replies to the request
 * registry and the router's requests (deliveries to message listeners) to the sessions, which are
 * the request services of this registry.
 */
public class ConnectionImpl extends RequestServiceRegistry
  implements Connection, RequestHandler
{
  Socket socket = null;
  DataInputStream in = null;
  DataOutputStream out = null;
  RequestRegistry requestRegistry = null;
  /**
   * Text form of the local socket address, taken once in the constructor.
   */
  String myHostname = null;
  String userName = null;
  String clientId = null;
  /**
   * Read by the reader thread when the connection is lost, and replaced without a lock by
   * setExceptionListener.
   */
  ExceptionListener exceptionListener = null;
  /**
   * Registered sessions, guarded by the list's own monitor because addSession, removeSession and
   * cancel can run on different threads.
   */
  ArrayList sessions = new ArrayList();
  /**
   * Volatile because the reader thread and the calling threads both read and set it; no code sets
   * it back to false.
   */
  volatile boolean closed = false;

  /**
   * Logs in before it returns: the router answers the connect request with a challenge and the
   * class of the factory that makes the response for the password.
   */
  protected ConnectionImpl(String userName, String password, Socket socket)
    throws JMSException
  {
    this.userName = userName;
    this.socket = socket;
    try
    {
      // Both streams are buffered, so every dump must be flushed; performRequest does this under
      // the lock on out.
      this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
      this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }
    catch (IOException e)
    {
      throw ExceptionConverter.convert(e);
    }
    this.myHostname = socket.getLocalAddress().getHostAddress();
    // no request sets a timeout, and the checking thread would keep the JVM alive
    this.requestRegistry = new RequestRegistry(RequestRegistry.MODE_NONE);
    this.requestRegistry.setRequestHandler(this);
    // The reader starts before the first request because request waits for a reply that only this
    // thread delivers. It is a daemon, so an unclosed connection does not keep the JVM running.
    Thread reader = new Thread("ConnectionImpl reader")
    {
      public void run()
      {
        readReplies();
      }
    };
    reader.setDaemon(true);
    reader.start();
    try
    {
      ConnectReply connectReply = (ConnectReply)request(new ConnectRequest(userName));
      // The connect reply names the factory class, which is loaded by name and built through its
      // no-argument constructor. A missing class, a missing constructor or a class that is not a
      // ChallengeResponseFactory throws here, and the catch below turns that into a JMSException.
      ChallengeResponseFactory factory = (ChallengeResponseFactory)Class.forName(connectReply.getCrFactory()).getDeclaredConstructor().newInstance();
      // The login goes to the registry directly and not through request, so a refused login can be
      // reported as a security failure instead of as the router's own exception.
      Reply reply = this.requestRegistry.request(new LoginRequest(factory.createResponse(connectReply.getChallenge(), password)));
      if (!reply.isOk())
      {
        JMSException e = ExceptionConverter.convert(reply.getException());
        // A plain JMSException from the router is rethrown as a JMSSecurityException with the same
        // message. The catch below passes it on unchanged, because convert returns JMS exceptions
        // as they are.
        throw e instanceof JMSSecurityException ? e : new JMSSecurityException(e.getMessage());
      }
    }
    catch (Exception e)
    {
      // Closing the socket here ends the reader thread that was started above.
      cancel();
      throw ExceptionConverter.convert(e);
    }
  }

  // a round trip; a reply that is not ok throws its exception
  Reply request(Request request)
    throws JMSException
  {
    Reply reply = null;
    try
    {
      reply = this.requestRegistry.request(request);
    }
    catch (Exception e)
    {
      throw ExceptionConverter.convert(e);
    }
    if (!reply.isOk())
      throw ExceptionConverter.convert(reply.getException());
    return reply;
  }

  /**
   * Writes the request; the caller waits for its reply in the registry. A write error closes the
   * socket, so the reader fails the waiting requests. Once the reader is gone, a thread of its own
   * fails them: the registry waits on the request only after this returns.
   */
  public void performRequest(Request request)
  {
    try
    {
      synchronized (this.out)
      {
        Dumpalizer.dump(this.out, request);
        this.out.flush();
      }
    }
    catch (IOException e)
    {
      try
      {
        this.socket.close();
      }
      catch (IOException ignored)
      {
      }
    }
    // Checked after the write, so a request written after the reader's cancelAllRequests is still
    // failed. This works because cancel sets closed before the reader makes that call.
    if (this.closed)
      new Thread()
      {
        public void run()
        {
          requestRegistry.cancelAllRequests(new TransportException("Connection is closed"));
        }
      }.start();
  }

  // hands the replies to the registry and the requests to the sessions, until the connection ends
  void readReplies()
  {
    SMQPFactory factory = new SMQPFactory();
    try
    {
      while (true)
      {
        // Blocks until a whole dump has arrived. An end of stream or a socket closed by cancel
        // leaves the loop through the catch.
        Dumpable dumpable = Dumpalizer.construct(this.in, factory);
        // Dumps with id 63 are dropped here and reach neither the registry nor the sessions.
        if (dumpable.getDumpId() == 63)
          continue;
        if (dumpable instanceof Reply)
          this.requestRegistry.setReply((Reply)dumpable);
        else if (dumpable instanceof Request)
          dispatch((Request)dumpable);
      }
    }
    catch (Exception e)
    {
      // Taken before cancel sets the flag. It is true only when the connection ended without
      // close, so a normal close never calls the listener.
      boolean lost = !this.closed;
      cancel();
      // Fails every request still waiting for a reply, so no caller stays blocked once the socket
      // is gone.
      this.requestRegistry.cancelAllRequests(new TransportException("Connection lost: " + e));
      // Copied once, so a concurrent setExceptionListener cannot change it between the null check
      // and the call.
      ExceptionListener listener = this.exceptionListener;
      if (lost && listener != null)
      {
        JMSException jmsException = new JMSException("Connection lost: " + e);
        jmsException.setLinkedException(e);
        listener.onException(jmsException);
      }
    }
  }

  // marks the connection and its sessions closed, and closes the socket; pending receives return null
  void cancel()
  {
    this.closed = true;
    Object[] sessionArray = null;
    synchronized (this.sessions)
    {
      // The snapshot is taken under the lock and walked outside it, so sessions can be added or
      // removed while they are being cancelled.
      sessionArray = this.sessions.toArray();
    }
    for (int i = 0; i < sessionArray.length; i++)
      ((SessionImpl)sessionArray[i]).cancel();
    try
    {
      // Closing the socket makes the reader's blocking read fail, which ends readReplies. A second
      // cancel only closes the socket again.
      this.socket.close();
    }
    catch (IOException ignored)
    {
    }
  }

  void verifyState()
    throws JMSException
  {
    if (this.closed)
      throw new javax.jms.IllegalStateException("Connection is closed");
  }

  String getUserName()
  {
    return this.userName;
  }

  void addSession(SessionImpl session)
  {
    synchronized (this.sessions)
    {
      this.sessions.add(session);
    }
  }

  void removeSession(SessionImpl session)
  {
    synchronized (this.sessions)
    {
      this.sessions.remove(session);
    }
  }

  public Session createSession(boolean transacted, int acknowledgeMode)
    throws JMSException
  {
    return ((QueueConnection)this).createQueueSession(transacted, acknowledgeMode);
  }

  public String getClientID()
    throws JMSException
  {
    verifyState();
    return this.clientId;
  }

  public void setClientID(String clientId)
    throws JMSException
  {
    verifyState();
    // The id is stored only after the router accepts it. A refusal throws and leaves the previous
    // id in place.
    request(new SetClientIdRequest(clientId));
    this.clientId = clientId;
  }

  public ConnectionMetaData getMetaData()
    throws JMSException
  {
    verifyState();
    // Fails on an open connection too; a closed connection reports that it is closed first.
    throw new JMSException("getMetaData is not supported yet!");
  }

  public ExceptionListener getExceptionListener()
    throws JMSException
  {
    verifyState();
    return this.exceptionListener;
  }

  public void setExceptionListener(ExceptionListener listener)
    throws JMSException
  {
    verifyState();
    this.exceptionListener = listener;
  }

  public void start()
    throws JMSException
  {
    verifyState();
    // Both start and stop are round trips, and a refusal from the router comes back as its
    // exception.
    request(new StartConsumeRequest());
  }

  public void stop()
    throws JMSException
  {
    verifyState();
    request(new StopConsumeRequest());
  }

  /**
   * The router closes the sessions, consumers and producers, and gives back to the queues what
   * was not acknowledged or committed, before the socket closes.
   */
  public void close()
    throws JMSException
  {
    // A second close, or a close after the connection was lost, does nothing.
    if (this.closed)
      return;
    try
    {
      request(new DisconnectRequest());
    }
    finally
    {
      // The local cleanup runs even when the disconnect request fails, and that failure is still
      // thrown to the caller. Because closed is now set, the reader's later socket error does not
      // reach the exception listener.
      cancel();
    }
  }

  public ConnectionConsumer createConnectionConsumer(Destination destination, String messageSelector, ServerSessionPool sessionPool, int maxMessages)
    throws JMSException
  {
    verifyState();
    throw new JMSException("createConnectionConsumer is not supported yet!");
  }

  public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName, String messageSelector, ServerSessionPool sessionPool, int maxMessages)
    throws JMSException
  {
    verifyState();
    throw new JMSException("createDurableConnectionConsumer is not supported yet!");
  }
}
