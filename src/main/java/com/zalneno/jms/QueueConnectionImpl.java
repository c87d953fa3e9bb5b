/*
 * Queue connection that creates each session through a CreateSessionRequest round trip. The reply
 * supplies the session's server-side dispatch id. The session is then registered as a request
 * service to obtain its own local dispatch id, and only after that is it added to the connection.
 * Connection consumers always throw.
 */
package com.zalneno.jms;

import com.zalneno.jms.smqp.CreateSessionReply;
import com.zalneno.jms.smqp.CreateSessionRequest;

import java.net.Socket;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;

public class QueueConnectionImpl extends ConnectionImpl
  implements QueueConnection
{
  protected QueueConnectionImpl(String userName, String password, Socket socket)
    throws JMSException
  {
    super(userName, password, socket);
  }

  public QueueSession createQueueSession(boolean transacted, int acknowledgeMode)
    throws JMSException
  {
    verifyState();
    QueueSessionImpl session = null;
    CreateSessionReply reply = null;
    try
    {
      reply = (CreateSessionReply)this.requestRegistry.request(new CreateSessionRequest(transacted, acknowledgeMode));
    }
    catch (Exception e)
    {
      throw ExceptionConverter.convert(e);
    }
    if (reply.isOk())
    {
      int sessionDispatchId = reply.getSessionDispatchId();
      session = new QueueSessionImpl(this, transacted, acknowledgeMode, sessionDispatchId, this.requestRegistry, this.myHostname);
      session.setUserName(getUserName());
      // The id returned by addRequestService is what consumers later send as the session's
      // dispatch id, so it is set before the session is handed out.
      session.setMyDispatchId(addRequestService(session));
      addSession(session);
      return session;
    }
    throw ExceptionConverter.convert(reply.getException());
  }

  public ConnectionConsumer createConnectionConsumer(Queue queue, String messageSelector, ServerSessionPool sessionPool, int maxMessages)
    throws JMSException
  {
    verifyState();
    throw new JMSException("createConnectionConsumer is not supported yet!");
  }
}
