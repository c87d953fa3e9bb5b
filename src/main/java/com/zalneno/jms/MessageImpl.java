/*
 * Holds a JMS message's headers and typed properties and turns them into the byte layout used on
 * the wire and in the router's store. writeContent and readContent walk the same fields in the
 * same order. They use a one-byte null marker for strings and destinations and an int tag for each
 * property value. The body is left to subclasses through writeBody and readBody, except when it
 * arrives compressed; then the raw bytes are kept until decompressBody runs. reset makes a
 * received message read-only, and acknowledge goes back through the consumer set by
 * setMessageConsumerImpl.
 */
package com.zalneno.jms;

import com.zalneno.tools.util.Compressor;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;
import javax.jms.Session;

/**
 * Headers, properties and body of a message. writeContent gives the form the message has on the
 * wire and in the router's store; it starts with the message type that createInstance takes.
 */
public abstract class MessageImpl
    implements Message, Serializable {
  /**
   * The number types a property may hold, in widening order: a getter accepts a slice of them.
   */
  private static final Class[] NUMBER_TYPES = {
      Byte.class, Short.class, Integer.class, Long.class, Float.class, Double.class};

  String messageId = null;
  long timestamp = 0;
  String correlationId = null;
  Destination replyTo = null;
  Destination destination = null;
  /**
   * The producer overwrites this header and the ones below on every send.
   */
  int deliveryMode = DeliveryMode.PERSISTENT;
  boolean redelivered = false;
  String type = null;
  /**
   * Zero means the message does not expire; the producer writes zero when its time to live is
   * zero.
   */
  long expiration = 0;
  int priority = DEFAULT_PRIORITY;
  /**
   * Values are Boolean, String or one of NUMBER_TYPES, because writeProperty casts any other value
   * to String.
   */
  Hashtable properties = new Hashtable();
  /**
   * Set by reset on a received message, cleared by clearProperties.
   */
  boolean propertiesReadOnly = false;
  /**
   * The subclass's own body form, or a byte array while bodyCompress is true.
   */
  Object body = null;
  /**
   * True while body holds the gzip bytes of what writeBody writes, until decompressBody.
   */
  boolean bodyCompress = false;
  /**
   * The consumer that received the message, which acknowledges it.
   */
  transient MessageConsumerImpl consumer = null;

  /**
   * A new, empty message of the type that writeContent writes first: 2 map, 3 object.
   */
  public static MessageImpl createInstance(int type) throws IOException {
    // The numbers match each subclass's getType, which writeContent writes first. A reader takes
    // that int off the stream, calls this method, then calls readContent.
    switch (type) {
      case 2:
        return new MapMessageImpl();
      case 3:
        return new ObjectMessageImpl();
    }
    // Any other type, such as one read from a corrupt stream, stops the read here.
    throw new IOException("Unknown message type: " + type);
  }

  protected abstract int getType();

  protected abstract void writeBody(DataOutputStream out) throws IOException;

  protected abstract void readBody(DataInputStream in) throws IOException;

  /**
   * Subclasses with a read-only body override it.
   */
  void setMessageReadOnly(boolean readOnly) {
  }

  /**
   * Makes a received message read-only: its properties and, where the subclass has one, its body.
   */
  public void reset() {
    // The properties are locked first; the subclass then locks its body if it has one.
    propertiesReadOnly = true;
    setMessageReadOnly(true);
  }

  /**
   * Restores a compressed body. Corrupt bytes end in a RuntimeException, as callers declare none.
   */
  public void decompressBody() {
    // Returns early, so calling it again, or on a message that was never compressed, does nothing.
    if (!bodyCompress) {
      return;
    }
    try {
      byte[] bytes = Compressor.decompress( (byte[]) body);
      readBody(new DataInputStream(new ByteArrayInputStream(bytes)));
      // The flag is cleared only after readBody succeeds, so on a failure the message is still
      // marked compressed.
      bodyCompress = false;
    } catch (IOException e) {
      throw new RuntimeException(e.toString(), e);
    }
  }

  /**
   * The content after the type: headers, properties, compress flag, body.
   */
  public void writeContent(DataOutputStream out) throws IOException {
    // The type is written first even though readContent does not read it; the reader has already
    // consumed it in order to pick createInstance.
    out.writeInt(getType());
    writeString(out, messageId);
    out.writeLong(timestamp);
    writeString(out, correlationId);
    writeDestination(out, replyTo);
    writeDestination(out, destination);
    out.writeInt(deliveryMode);
    out.writeBoolean(redelivered);
    writeString(out, type);
    out.writeLong(expiration);
    out.writeInt(priority);
    // The count comes before the entries so the reader knows how many to read. Hashtable order is
    // unspecified, but the reader rebuilds a table, so order does not matter.
    out.writeInt(properties.size());
    Iterator iterator = properties.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry entry = (Map.Entry) iterator.next();
      out.writeUTF( (String) entry.getKey());
      writeProperty(out, entry.getValue());
    }
    out.writeBoolean(bodyCompress);
    if (bodyCompress) {
      // Compressed bytes are written as an int length and then the raw bytes, without being
      // decompressed or compressed again.
      byte[] bytes = (byte[]) body;
      out.writeInt(bytes.length);
      out.write(bytes, 0, bytes.length);
    } else {
      writeBody(out);
    }
  }

  /**
   * Reads all that writeContent writes after the type. A compressed body stays compressed.
   */
  public void readContent(DataInputStream in) throws IOException {
    // Must read the fields in exactly the order writeContent writes them; any change to one method
    // needs the same change in the other.
    messageId = readString(in);
    timestamp = in.readLong();
    correlationId = readString(in);
    replyTo = readDestination(in);
    destination = readDestination(in);
    deliveryMode = in.readInt();
    redelivered = in.readBoolean();
    type = readString(in);
    expiration = in.readLong();
    priority = in.readInt();
    // A fresh table replaces the old one, so no property from earlier content survives.
    properties = new Hashtable();
    int count = in.readInt();
    for (int i = 0; i < count; i++) {
      String name = in.readUTF();
      properties.put(name, readProperty(in));
    }
    bodyCompress = in.readBoolean();
    if (bodyCompress) {
      byte[] bytes = new byte[in.readInt()];
      // readFully throws EOFException if the stream ends before the announced length.
      in.readFully(bytes);
      body = bytes;
    } else {
      readBody(in);
    }
  }

  private static void writeString(DataOutputStream out, String s) throws
      IOException {
    // A marker byte separates null from a present string. For example, null is the single byte 0,
    // and "ab" is the byte 1 followed by the writeUTF form 00 02 61 62.
    if (s == null) {
      out.writeByte(0);
    } else {
      out.writeByte(1);
      out.writeUTF(s);
    }
  }

  private static String readString(DataInputStream in) throws IOException {
    // Any marker other than 0 is read as a present string.
    return in.readByte() == 0 ? null : in.readUTF();
  }

  private static void writeDestination(DataOutputStream out,
                                       Destination destination) throws
      IOException {
    if (destination == null) {
      out.writeByte(0);
    } else {
      out.writeByte(1);
      // The cast means a Destination that is not a DestinationImpl throws ClassCastException here.
      out.writeInt( ( (DestinationImpl) destination).getType());
      ( (DestinationImpl) destination).writeContent(out);
    }
  }

  private static Destination readDestination(DataInputStream in) throws
      IOException {
    if (in.readByte() == 0) {
      return null;
    }
    int destinationType = in.readInt();
    // Only type 0 is known, and it is read as a QueueImpl; any other type ends the read with an
    // IOException.
    if (destinationType != 0) {
      throw new IOException("Unknown destination type: " + destinationType);
    }
    QueueImpl queue = new QueueImpl();
    queue.readContent(in);
    return queue;
  }

  /**
   * The tags are those MapMessageImpl writes for the same types.
   */
  private static void writeProperty(DataOutputStream out, Object value) throws
      IOException {
    // The tag is an int before the value. For example, Integer 5 is written as the int 3 and then
    // the int 5.
    if (value instanceof Boolean) {
      out.writeInt(0);
      out.writeBoolean( ( (Boolean) value).booleanValue());
    } else if (value instanceof Byte) {
      out.writeInt(1);
      out.writeByte( ( (Byte) value).byteValue());
    } else if (value instanceof Short) {
      out.writeInt(2);
      out.writeShort( ( (Short) value).shortValue());
    } else if (value instanceof Integer) {
      out.writeInt(3);
      out.writeInt( ( (Integer) value).intValue());
    } else if (value instanceof Long) {
      out.writeInt(4);
      out.writeLong( ( (Long) value).longValue());
    } else if (value instanceof Float) {
      out.writeInt(5);
      out.writeFloat( ( (Float) value).floatValue());
    } else if (value instanceof Double) {
      out.writeInt(6);
      out.writeDouble( ( (Double) value).doubleValue());
    } else {
      // A value of any other type would fail this cast; setObjectProperty refuses such values
      // before they get here.
      out.writeInt(7);
      out.writeUTF( (String) value);
    }
  }

  private static Object readProperty(DataInputStream in) throws IOException {
    int tag = in.readInt();
    switch (tag) {
      case 0:
        return Boolean.valueOf(in.readBoolean());
      case 1:
        return Byte.valueOf(in.readByte());
      case 2:
        return Short.valueOf(in.readShort());
      case 3:
        return Integer.valueOf(in.readInt());
      case 4:
        return Long.valueOf(in.readLong());
      case 5:
        return Float.valueOf(in.readFloat());
      case 6:
        return Double.valueOf(in.readDouble());
      case 7:
        return in.readUTF();
    }
    throw new IOException("Unknown property type: " + tag);
  }

  void setMessageConsumerImpl(MessageConsumerImpl consumer) {
    this.consumer = consumer;
  }

  /**
   * Acknowledges, through the consumer that received it, this message and every one delivered
   * before it to that consumer. Only in a client acknowledge session: elsewhere, as for a message
   * never received, this does nothing.
   */
  public void acknowledge() throws JMSException {
    // A message built locally has no consumer, and in other acknowledge modes the consumer's mode
    // check fails, so both cases return without a request.
    if (consumer != null && consumer.acknowledgeMode == Session.CLIENT_ACKNOWLEDGE) {
      consumer.acknowledgeMessage(this);
    }
  }

  /**
   * Subclasses clear their body after this and make it writable again.
   */
  public void clearBody() throws JMSException {
    // Also clears the compressed state, so the next writeContent calls writeBody instead of
    // writing stale bytes.
    body = null;
    bodyCompress = false;
  }

  public String getJMSMessageID() {
    return messageId;
  }

  public void setJMSMessageID(String id) {
    messageId = id;
  }

  public long getJMSTimestamp() {
    return timestamp;
  }

  public void setJMSTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public byte[] getJMSCorrelationIDAsBytes() {
    // ISO-8859-1 maps each char from 0 to 255 to exactly one byte. Bytes therefore survive the
    // trip: byte 0xC3 becomes char U+00C3 and turns back into 0xC3.
    return correlationId == null ? null :
        correlationId.getBytes(StandardCharsets.ISO_8859_1);
  }

  public void setJMSCorrelationIDAsBytes(byte[] correlationId) {
    this.correlationId = correlationId == null ? null :
        new String(correlationId, StandardCharsets.ISO_8859_1);
  }

  public String getJMSCorrelationID() {
    return correlationId;
  }

  public void setJMSCorrelationID(String correlationId) {
    this.correlationId = correlationId;
  }

  public Destination getJMSReplyTo() {
    return replyTo;
  }

  public void setJMSReplyTo(Destination replyTo) {
    this.replyTo = replyTo;
  }

  public Destination getJMSDestination() {
    return destination;
  }

  public void setJMSDestination(Destination destination) {
    this.destination = destination;
  }

  public int getJMSDeliveryMode() {
    return deliveryMode;
  }

  public void setJMSDeliveryMode(int deliveryMode) {
    this.deliveryMode = deliveryMode;
  }

  public boolean getJMSRedelivered() {
    return redelivered;
  }

  public void setJMSRedelivered(boolean redelivered) {
    this.redelivered = redelivered;
  }

  public String getJMSType() {
    return type;
  }

  public void setJMSType(String type) {
    this.type = type;
  }

  public long getJMSExpiration() {
    return expiration;
  }

  public void setJMSExpiration(long expiration) {
    this.expiration = expiration;
  }

  public int getJMSPriority() {
    return priority;
  }

  public void setJMSPriority(int priority) {
    this.priority = priority;
  }

  /**
   * Also makes the properties writable again.
   */
  public void clearProperties() {
    properties.clear();
    propertiesReadOnly = false;
  }

  public boolean propertyExists(String name) {
    return properties.containsKey(name);
  }

  public Enumeration getPropertyNames() {
    // The enumeration runs over the live table's keys, in no fixed order.
    return properties.keys();
  }

  /**
   * Null or a String, converted by the getter, or a number of the types NUMBER_TYPES[from..to];
   * any other type is refused.
   */
  private Object getNumberProperty(String name, int from, int to) throws
      JMSException {
    // The from and to indices choose the accepted types. For example, getIntProperty passes 0 to
    // 2, so Byte, Short and Integer pass, while a Long throws MessageFormatException.
    Object value = properties.get(name);
    if (value == null || value instanceof String) {
      // A String is parsed by the caller, so "12" read as an int gives 12, and "x" throws
      // NumberFormatException. A missing property reaches the parse call as null and throws as
      // well.
      return value;
    }
    for (int i = from; i <= to; i++) {
      if (NUMBER_TYPES[i].isInstance(value)) {
        return value;
      }
    }
    throw new MessageFormatException("can't convert property '" + name +
                                     "' of type " +
                                     value.getClass().getName());
  }

  public boolean getBooleanProperty(String name) throws JMSException {
    Object value = properties.get(name);
    if (value instanceof Boolean) {
      return ( (Boolean) value).booleanValue();
    } else if (value == null || value instanceof String) {
      // Boolean.valueOf ignores case and gives false for null, so "TRUE" reads as true and a
      // missing property reads as false.
      return Boolean.valueOf( (String) value).booleanValue();
    }
    throw new MessageFormatException("can't convert property '" + name +
                                     "' to boolean");
  }

  public byte getByteProperty(String name) throws JMSException {
    Object value = getNumberProperty(name, 0, 0);
    // Only the same type or narrower ones pass getNumberProperty, so these Number conversions
    // never truncate; a Float read by getDoubleProperty only widens.
    return value instanceof Number ? ( (Number) value).byteValue() :
        Byte.parseByte( (String) value);
  }

  public short getShortProperty(String name) throws JMSException {
    Object value = getNumberProperty(name, 0, 1);
    return value instanceof Number ? ( (Number) value).shortValue() :
        Short.parseShort( (String) value);
  }

  public int getIntProperty(String name) throws JMSException {
    Object value = getNumberProperty(name, 0, 2);
    return value instanceof Number ? ( (Number) value).intValue() :
        Integer.parseInt( (String) value);
  }

  public long getLongProperty(String name) throws JMSException {
    Object value = getNumberProperty(name, 0, 3);
    return value instanceof Number ? ( (Number) value).longValue() :
        Long.parseLong( (String) value);
  }

  public float getFloatProperty(String name) throws JMSException {
    Object value = getNumberProperty(name, 4, 4);
    return value instanceof Number ? ( (Number) value).floatValue() :
        Float.parseFloat( (String) value);
  }

  public double getDoubleProperty(String name) throws JMSException {
    Object value = getNumberProperty(name, 4, 5);
    return value instanceof Number ? ( (Number) value).doubleValue() :
        Double.parseDouble( (String) value);
  }

  public String getStringProperty(String name) {
    Object value = properties.get(name);
    // Any stored type is turned to text; for example, Integer 7 gives "7".
    return value == null ? null : value.toString();
  }

  public Object getObjectProperty(String name) {
    return properties.get(name);
  }

  private void setProperty(String name, Object value) throws JMSException {
    // Only reset sets the flag and only clearProperties clears it, so setting a property on a
    // received message throws until then.
    if (propertiesReadOnly) {
      throw new MessageNotWriteableException("Message properties are read only");
    }
    properties.put(name, value);
  }

  public void setBooleanProperty(String name, boolean value) throws
      JMSException {
    setProperty(name, Boolean.valueOf(value));
  }

  public void setByteProperty(String name, byte value) throws JMSException {
    setProperty(name, Byte.valueOf(value));
  }

  public void setShortProperty(String name, short value) throws JMSException {
    setProperty(name, Short.valueOf(value));
  }

  public void setIntProperty(String name, int value) throws JMSException {
    setProperty(name, Integer.valueOf(value));
  }

  public void setLongProperty(String name, long value) throws JMSException {
    setProperty(name, Long.valueOf(value));
  }

  public void setFloatProperty(String name, float value) throws JMSException {
    setProperty(name, Float.valueOf(value));
  }

  public void setDoubleProperty(String name, double value) throws
      JMSException {
    setProperty(name, Double.valueOf(value));
  }

  public void setStringProperty(String name, String value) throws
      JMSException {
    setProperty(name, value);
  }

  /**
   * Takes only Boolean, String and the number types, as the wire has tags for no other.
   */
  public void setObjectProperty(String name, Object value) throws
      JMSException {
    // A null value matches none of the instanceof checks, so it is refused with
    // MessageFormatException.
    boolean known = value instanceof Boolean || value instanceof String;
    for (int i = 0; i < NUMBER_TYPES.length && !known; i++) {
      known = NUMBER_TYPES[i].isInstance(value);
    }
    if (!known) {
      throw new MessageFormatException(
          "setObjectProperty supports only Boolean, Byte, Short, Integer, Long, Float, Double or String");
    }
    setProperty(name, value);
  }
}
