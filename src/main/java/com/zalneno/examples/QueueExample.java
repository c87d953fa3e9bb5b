/*
 * Round-trips two messages through one queue with a single session. Both are sent first; then the
 * connection is started, and up to two messages are received and printed by type. The connection
 * is closed in finally whether or not the receives succeed.
 */
package com.zalneno.examples;

import com.zalneno.jms.QueueConnectionFactoryImpl;
import com.zalneno.jms.QueueImpl;

import java.util.Date;
import java.util.Enumeration;

import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;

/**
 * Sends a map message and an object message to testqueue, receives both and prints them.
 * Arguments: [host [port]], default localhost 4001.
 */
public class QueueExample
{
  public static void main(String[] args)
    throws Exception
  {
    String host = args.length > 0 ? args[0] : "localhost";
    int port = args.length > 1 ? Integer.parseInt(args[1]) : 4001;
    // Uses the factory's connection without user or password.
    QueueConnection connection = new QueueConnectionFactoryImpl(host, port).createQueueConnection();
    try
    {
      QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      Queue queue = new QueueImpl("testqueue");
      QueueSender sender = session.createSender(queue);
      MapMessage map = session.createMapMessage();
      map.setString("city", "Hangzhou");
      map.setInt("count", 3);
      map.setDouble("price", 9.5);
      sender.send(map);
      System.out.println("Sent map message " + map.getJMSMessageID());
      ObjectMessage object = session.createObjectMessage(new Date());
      object.setStringProperty("kind", "date");
      sender.send(object);
      System.out.println("Sent object message " + object.getJMSMessageID());

      // Sending works on a stopped connection; delivery to the receiver starts only after start.
      connection.start();
      QueueReceiver receiver = session.createReceiver(queue);
      for (int i = 0; i < 2; i++)
      {
        // Each receive waits up to 5000 ms; a miss stops the loop so the program cannot hang on an
        // empty queue.
        Message message = receiver.receive(5000);
        if (message == null)
        {
          System.out.println("No message within 5 seconds");
          break;
        }
        System.out.println("Received " + message.getJMSMessageID() + " from " + message.getJMSDestination());
        // A map message prints every entry; anything else is cast to an object message and printed
        // with its kind property.
        if (message instanceof MapMessage)
        {
          MapMessage received = (MapMessage)message;
          for (Enumeration names = received.getMapNames(); names.hasMoreElements(); )
          {
            String name = (String)names.nextElement();
            System.out.println("  " + name + " = " + received.getObject(name));
          }
        }
        else
          System.out.println("  object = " + ((ObjectMessage)message).getObject() + ", kind = " + message.getStringProperty("kind"));
      }
    }
    finally
    {
      connection.close();
    }
  }
}
