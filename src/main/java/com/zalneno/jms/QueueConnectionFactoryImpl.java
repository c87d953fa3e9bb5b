/*
 * Opens a new TCP socket to the configured router host and port for each connection request. It
 * wraps that socket in a new queue connection together with the optional user name and password.
 * The generic Connection methods delegate to the queue variants, so both paths behave the same.
 */
package com.zalneno.jms;

import java.io.IOException;
import java.net.Socket;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;

/**
 * Makes the connections to the router listening at host and port.
 */
public class QueueConnectionFactoryImpl
  implements QueueConnectionFactory
{
  String host = null;
  int port = 0;

  public QueueConnectionFactoryImpl(String host, int port)
  {
    this.host = host;
    this.port = port;
  }

  public QueueConnection createQueueConnection()
    throws JMSException
  {
    return createQueueConnection(null, null);
  }

  public QueueConnection createQueueConnection(String userName, String password)
    throws JMSException
  {
    Socket socket = null;
    try
    {
      // A fresh socket is opened on every call. A failure to connect is turned into a JMSException
      // by ExceptionConverter.
      socket = new Socket(this.host, this.port);
    }
    catch (IOException e)
    {
      throw ExceptionConverter.convert(e);
    }
    return new QueueConnectionImpl(userName, password, socket);
  }

  public Connection createConnection()
    throws JMSException
  {
    return createQueueConnection();
  }

  public Connection createConnection(String userName, String password)
    throws JMSException
  {
    return createQueueConnection(userName, password);
  }
}
