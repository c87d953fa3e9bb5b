/*
 * Object message whose body is either a deep copy of a Serializable, set by setObject, or the raw
 * serialized bytes, set by readBody. The isArray flag tells which of the two is held. writeBody
 * emits both forms as the same length-prefixed byte block, so bytes that were received are
 * forwarded without being deserialized. getObject turns bytes back into an object through
 * Reply.FILTER, or deep-copies the held object, so callers never share the stored instance.
 */
package com.zalneno.jms;

import com.zalneno.tools.requestreply.Reply;
import com.zalneno.tools.util.ObjectCloner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.MessageNotWriteableException;
import javax.jms.ObjectMessage;

public class ObjectMessageImpl extends MessageImpl
  implements ObjectMessage
{
  boolean messageReadOnly = false;
  /**
   * Transient, so after Java deserialization it reads false and the body is treated as an object.
   */
  transient boolean isArray = false;

  protected int getType()
  {
    return 3;
  }

  protected void writeBody(DataOutputStream out)
    throws IOException
  {
    if (this.isArray)
    {
      byte[] bytes = (byte[])this.body;
      // Length prefix then payload: a 10-byte body writes the int 10 followed by those 10 bytes.
      out.writeInt(bytes.length);
      out.write(bytes, 0, bytes.length);
    }
    else
    {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      ObjectOutputStream objectStream = new ObjectOutputStream(byteStream);
      // A null body is still written, as a serialized null inside the block.
      objectStream.writeObject(this.body);
      objectStream.close();
      byte[] bytes = byteStream.toByteArray();
      out.writeInt(bytes.length);
      out.write(bytes, 0, bytes.length);
    }
  }

  protected void readBody(DataInputStream in)
    throws IOException
  {
    // The body is kept as bytes and deserialized only when getObject is called.
    this.isArray = true;
    byte[] bytes = new byte[in.readInt()];
    in.readFully(bytes);
    this.body = bytes;
  }

  public void setObject(Serializable object)
    throws JMSException
  {
    if (this.messageReadOnly)
      throw new MessageNotWriteableException("Message is read only");
    if (object == null)
      this.body = null;
    else
      try
      {
        // Deep-copying here means later changes the caller makes to its object do not reach the
        // message.
        this.body = ObjectCloner.deepCopy(object);
      }
      catch (Exception e)
      {
        throw new JMSException(e.toString());
      }
    this.isArray = false;
  }

  public Serializable getObject()
    throws JMSException
  {
    if (this.body == null)
      return null;
    if (this.bodyCompress)
      decompressBody();
    // a body read from the wire is still the serialized byte array
    if (this.isArray)
      try
      {
        ByteArrayInputStream byteStream = new ByteArrayInputStream((byte[])this.body);
        ObjectInputStream objectStream = new ObjectInputStream(byteStream);
        // The filter limits which classes the incoming bytes may instantiate.
        objectStream.setObjectInputFilter(Reply.FILTER);
        Serializable object = (Serializable)objectStream.readObject();
        objectStream.close();
        return object;
      }
      catch (Exception e)
      {
        throw new JMSException(e.toString());
      }
    Serializable copy = null;
    try
    {
      // A fresh copy on each call keeps the stored body unchanged by what callers do to the
      // result.
      copy = (Serializable)ObjectCloner.deepCopy(this.body);
    }
    catch (Exception e)
    {
      throw new JMSException(e.toString());
    }
    return copy;
  }

  public void clearBody()
    throws JMSException
  {
    super.clearBody();
    this.body = null;
    // Clearing the body makes the message writable again and drops any byte form.
    this.messageReadOnly = false;
    this.isArray = false;
  }
}
