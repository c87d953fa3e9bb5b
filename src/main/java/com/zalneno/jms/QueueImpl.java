/*
 * Queue destination identified only by its name. The name is written and read as a single
 * modified-UTF string, and it is also what toString returns.
 */
package com.zalneno.jms;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.Queue;

public class QueueImpl
  implements Queue, Serializable, DestinationImpl
{
  String queueName = null;

  public QueueImpl(String queueName)
  {
    this.queueName = queueName;
  }

  /**
   * The no-argument form leaves the name null until readContent or setQueueName fills it.
   */
  protected QueueImpl()
  {
  }

  public int getType()
  {
    return 0;
  }

  public void writeContent(DataOutputStream out)
    throws IOException
  {
    // writeUTF throws on a null name or on one longer than 65535 encoded bytes.
    out.writeUTF(this.queueName);
  }

  public void readContent(DataInputStream in)
    throws IOException
  {
    this.queueName = in.readUTF();
  }

  public void setQueueName(String queueName)
  {
    this.queueName = queueName;
  }

  public String getQueueName()
    throws JMSException
  {
    return this.queueName;
  }

  public String toString()
  {
    return this.queueName;
  }
}
