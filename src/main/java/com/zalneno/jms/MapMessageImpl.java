/*
 * Holds a map message body as a Hashtable of named primitive wrappers, strings and byte arrays,
 * and turns it into and out of a tagged binary stream. writeBody writes an entry count and then,
 * through writeValue, each key followed by an int type tag and the value, while readBody reads
 * that same layout back through readValues and readBytes into a new table. Typed getters go
 * through getValue, which decompresses the inherited body first when bodyCompress is set and
 * rejects absent keys. Setters share the messageReadOnly flag, which setMessageReadOnly sets and
 * clearBody resets.
 */
package com.zalneno.jms;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

public class MapMessageImpl
    extends MessageImpl
    implements MapMessage {
  /**
   * Checked only by the setters, never by the getters, so a read-only message can still be read;
   * clearBody sets it back to false.
   */
  boolean messageReadOnly = false;

  public MapMessageImpl() {
    body = new Hashtable<Object, Object>();
  }

  protected int getType() {
    return 2;
  }

  void setMessageReadOnly(boolean readonly) {
    messageReadOnly = readonly;
  }

  /**
   * Writes the key with writeUTF, then an int tag from 0 to 9 that picks the value layout, then
   * the value itself; readValues must test the tags in this same numbering. For example, key "a"
   * with Integer 5 takes 3 bytes for the key (2-byte length plus 'a'), 4 for tag 3 and 4 for the
   * value, 11 bytes in all.
   */
  private void writeValue(DataOutputStream os, String key, Object value) throws
      IOException {
    os.writeUTF(key);
    /**
     * 根据不同类型进行写操作
     */
    if (value instanceof Boolean) {
      os.writeInt(0);
      os.writeBoolean( ( (Boolean) value).booleanValue());
    } else if (value instanceof Byte) {
      os.writeInt(1);
      os.writeByte( ( (Byte) value).byteValue());
    } else if (value instanceof Short) {
      os.writeInt(2);
      os.writeShort( ( (Short) value).intValue());
    } else if (value instanceof Integer) {
      os.writeInt(3);
      os.writeInt( ( (Integer) value).intValue());
    } else if (value instanceof Long) {
      os.writeInt(4);
      os.writeLong( ( (Long) value).longValue());
    } else if (value instanceof Float) {
      os.writeInt(5);
      os.writeFloat( ( (Float) value).floatValue());
    } else if (value instanceof Double) {
      os.writeInt(6);
      os.writeDouble( ( (Double) value).doubleValue());
    } else if (value instanceof String) {
      os.writeInt(7);
      os.writeUTF((String) value);
    } else if (value instanceof byte[]) {
      // A byte array carries its own int length before its bytes, because unlike the fixed-size
      // types the reader cannot know how many bytes follow.
      os.writeInt(8);
      byte[] bytes = (byte[]) value;
      os.writeInt(bytes.length);
      os.write(bytes, 0, bytes.length);
    } else if (value instanceof Character) {
      os.writeInt(9);
      os.writeChar( ( (Character) value).charValue());
    }
  }

  /**
   * Reads exactly length bytes, looping because a single read may return fewer than asked, and
   * throws EOFException if the stream ends first.
   */
  private static byte[] readBytes(DataInputStream is, int length) throws
      IOException {
    if (length < 0) {
      throw new IOException("Invalid byte array length: " + length);
    }
    // Capacity is capped at 8192, so a large declared length does not allocate its full size
    // before any bytes have actually arrived.
    ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
    byte[] buffer = new byte[8192];
    int remaining = length;
    while (remaining > 0) {
      // Reads at most one buffer per pass; a length of 20000 is filled by reads of up to 8192,
      // 8192 and 3616 bytes.
      int n = is.read(buffer, 0, Math.min(remaining, buffer.length));
      if (n < 0) {
        throw new EOFException();
      }
      out.write(buffer, 0, n);
      remaining -= n;
    }
    return out.toByteArray();
  }

  /**
   * Reads the entry count written by writeBody, then that many key, tag and value triples into a
   * new table; a negative count is rejected before any entry is read.
   */
  private Hashtable readValues(DataInputStream is) throws IOException {
    int count = is.readInt();
    if (count < 0) {
      throw new IOException("Invalid map entry count: " + count);
    }
    Hashtable map = new Hashtable();
    /**
     * 从流中依次读取每一个元素，并将其放入HashTable
     */
    for (int i = 0; i < count; i++) {
      String key = is.readUTF();
      Object value = null;
      // Tags follow writeValue's numbering, so each case must read exactly the bytes that
      // writeValue wrote for that tag or every later entry is misread.
      int type = is.readInt();
      switch (type) {
        case 0:
          value = new Boolean(is.readBoolean());
          break;
        case 1:
          value = new Byte(is.readByte());
          break;
        case 2:
          value = new Short(is.readShort());
          break;
        case 3:
          value = new Integer(is.readInt());
          break;
        case 4:
          value = new Long(is.readLong());
          break;
        case 5:
          value = new Float(is.readFloat());
          break;
        case 6:
          value = new Double(is.readDouble());
          break;
        case 7:
          value = is.readUTF();
          break;
        case 8:
          value = readBytes(is, is.readInt());
          break;
        case 9:
          value = new Character(is.readChar());
          break;
      }
      map.put(key, value);
    }
    return map;
  }

  /**
   * Entry order follows the Hashtable's iteration and is not fixed, which does no harm because
   * readValues rebuilds a keyed table rather than a sequence.
   */
  protected void writeBody(DataOutputStream os) throws IOException {
    Hashtable values = (Hashtable) body;
    // The count goes first so the reader knows how many entries to read without a terminator.
    os.writeInt(values.size()); //消息体的大小
    Iterator iterator = values.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry entry = (Map.Entry) iterator.next();
      writeValue(os, (String) entry.getKey(), entry.getValue());
    }
  }

  /**
   * Replaces the whole body, so entries set before reading are dropped.
   */
  protected void readBody(DataInputStream is) throws IOException {
    body = readValues(is);
  }

  /**
   * Shared lookup for the typed getters, so for them an absent key throws a JMSException, whereas
   * getString, getBytes and getObject return null instead.
   */
  private Object getValue(String key) throws JMSException {
    if (bodyCompress) {
      decompressBody();
    }
    Object obj = ( (Hashtable) body).get(key);
    if (obj == null) {
      throw new JMSException("Name " + "'" + key + "'" +
                             " not found in map message");
    }
    return obj;
  }

  /**
   *以 key-value 形式读取数据
   * @param key String
   * @throws JMSException
   * @return boolean
   */
  public boolean getBoolean(String key) throws JMSException {
    Object value = getValue(key);
    if (value != null) {
      if (value instanceof Boolean) {
        return ( (Boolean) value).booleanValue();
      } else if (value instanceof String) {
        // Boolean.valueOf gives true only for "true" in any letter case; any other string, such as
        // "yes", gives false rather than an error.
        return Boolean.valueOf( (String) value).booleanValue();
      } else {
        throw new MessageFormatException(
            "can't convert message value to boolean");
      }

    } else {
      return Boolean.valueOf( (String) value).booleanValue();
    }
  }

  public byte getByte(String key) throws JMSException {
    Object value = getValue(key);
    if (value != null) {
      if (value instanceof Byte) {
        return ( (Byte) value).byteValue();
      } else if (value instanceof String) {
        // Parsing can throw NumberFormatException, for example for "300", which is out of byte
        // range.
        return Byte.valueOf( (String) value).byteValue();
      } else {
        throw new MessageFormatException("can't convert message value to byte");
      }

    } else {
      return Byte.valueOf( (String) value).byteValue();
    }

  }

  /**
   * Widens only from Byte or Short; Integer or Long values are refused even when they would fit in
   * a short.
   */
  public short getShort(String key) throws JMSException {
    Object value = getValue(key);
    if (value != null) {
      if (value instanceof Byte) {
        return ( (Byte) value).byteValue();
      } else if (value instanceof Short) {
        return ( (Short) value).shortValue();
      } else if (value instanceof String) {
        return Short.valueOf( (String) value).shortValue();
      } else {
        throw new MessageFormatException(
            "can't convert property value to short");
      }

    } else {
      return Short.valueOf( (String) value).shortValue();
    }
  }

  /**
   * Only a stored Character converts; a String, even one of length 1, is refused.
   */
  public char getChar(String key) throws JMSException {
    Object value = getValue(key);
    if (value != null) {
      if (value instanceof Character) {
        return ( (Character) value).charValue();
      } else {
        throw new MessageFormatException("can't convert message value to char");
      }

    } else {
      throw new java.lang.NullPointerException();
    }
  }

  public int getInt(String key) throws JMSException {
    Object value = getValue(key);
    if (value != null) {
      if (value instanceof Byte) {
        return ( (Byte) value).intValue();
      } else if (value instanceof Short) {
        return ( (Short) value).intValue();
      } else if (value instanceof Integer) {
        return ( (Integer) value).intValue();
      } else if (value instanceof Character) {
        // Returns the character's code, so 'A' reads as 65.
        return ( (Character) value).charValue();
      } else if (value instanceof String) {
        return Integer.valueOf( (String) value).intValue();
      } else {
        throw new MessageFormatException("can't convert message value to int");
      }

    } else {
      return Integer.valueOf( (String) value).intValue();
    }
  }

  /**
   * Byte, Short and Integer are widened through intValue to a long; Character and floating values
   * are refused.
   */
  public long getLong(String key) throws JMSException {
    Object value = getValue(key);
    if (value != null) {
      if (value instanceof Byte) {
        return ( (Byte) value).intValue();
      } else if (value instanceof Short) {
        return ( (Short) value).intValue();
      } else if (value instanceof Integer) {
        return ( (Integer) value).intValue();
      } else if (value instanceof Long) {
        return ( (Long) value).longValue();
      } else if (value instanceof String) {
        return Long.valueOf( (String) value).longValue();
      } else {
        throw new MessageFormatException("can't convert message value to long");
      }

    } else {
      return Long.valueOf( (String) value).longValue();
    }
  }

  public float getFloat(String key) throws JMSException {
    Object value = getValue(key);
    if (value != null) {
      if (value instanceof Float) {
        return ( (Float) value).floatValue();
      } else if (value instanceof String) {
        return Float.valueOf( (String) value).floatValue();
      } else {
        throw new MessageFormatException("can't convert message value to float");
      }

    } else {
      return Float.valueOf( (String) value).floatValue();
    }
  }

  /**
   * A Float is widened to double, so 0.1f reads as the float's nearest double, not as 0.1.
   */
  public double getDouble(String key) throws JMSException {
    Object value = getValue(key);
    if (value != null) {
      if (value instanceof Double) {
        return ( (Double) value).doubleValue();
      } else if (value instanceof Float) {
        return ( (Float) value).floatValue();
      } else if (value instanceof String) {
        return Double.valueOf( (String) value).doubleValue();
      } else {
        throw new MessageFormatException("can't convert message value to double");
      }

    } else {
      return Double.valueOf( (String) value).doubleValue();
    }
  }

  public String getString(String key) throws JMSException {
    // Decompresses, then reads the body directly rather than through getValue, so an absent key
    // gives null instead of an exception.
    if (bodyCompress) {
      decompressBody();
    }
    Object value = ( (Hashtable) body).get(key);
    if (value != null) {
      return value.toString();
    } else {
      return null;
    }
  }

  /**
   * Returns the stored array itself, not a copy, so changes made by the caller show in the
   * message.
   */
  public byte[] getBytes(String key) throws JMSException {
    if (bodyCompress) {
      decompressBody();
    }
    Object value = ( (Hashtable) body).get(key);
    if (value != null) {
      if (value instanceof byte[]) {
        return (byte[]) value;
      } else {
        throw new MessageFormatException("can't convert message value to byte[]");
      }

    } else {
      return null;
    }
  }

  /**
   * Decompresses first. Returns a new wrapper, or a clone for byte[], so the caller cannot change
   * the stored value through the result. An absent key or an unlisted type gives null.
   */
  public Object getObject(String key) throws JMSException {
    Object result = null;

    if (bodyCompress) {
      decompressBody();
    }
    Object value = ( (Hashtable) body).get(key);
    if (value instanceof Boolean) {
      result = new Boolean( ( (Boolean) value).booleanValue());
    } else if (value instanceof Byte) {
      result = new Byte( ( (Byte) value).byteValue());
    } else if (value instanceof Short) {
      result = new Short( ( (Short) value).shortValue());
    } else if (value instanceof Integer) {
      result = new Integer( ( (Integer) value).intValue());
    } else if (value instanceof Character) {
      result = new Character( ( (Character) value).charValue());
    } else if (value instanceof Long) {
      result = new Long( ( (Long) value).longValue());
    } else if (value instanceof Float) {
      result = new Float( ( (Float) value).floatValue());
    } else if (value instanceof Double) {
      result = new Double( ( (Double) value).doubleValue());
    } else if (value instanceof String) {
      result = new String( (String) value);
    } else if (value instanceof byte[]) {
      result = ( (byte[]) value).clone();
    }
    return result;
  }

  /**
   * Decompresses first, then enumerates the keys of the table the message holds.
   */
  public Enumeration getMapNames() throws JMSException {
    if (bodyCompress) {
      decompressBody();
    }
    return ( (Hashtable) body).keys();
  }

  /**
   * 以key-value的形式写入数据
   */
  public void setBoolean(String key, boolean value) throws JMSException {
    // Each setter checks the flag before storing and leaves the body unchanged when it throws.
    if (messageReadOnly) {
      throw new MessageNotWriteableException("Message values are read only");
    }
    ( (Hashtable) body).put(key, new Boolean(value));
  }

  public void setByte(String key, byte value) throws JMSException {
    if (messageReadOnly) {
      throw new MessageNotWriteableException("Message values are read only");
    }
    ( (Hashtable) body).put(key, new Byte(value));
  }

  public void setShort(String key, short value) throws JMSException {
    if (messageReadOnly) {
      throw new MessageNotWriteableException("Message values are read only");
    }
    ( (Hashtable) body).put(key, new Short(value));
  }

  public void setChar(String key, char value) throws JMSException {
    if (messageReadOnly) {
      throw new MessageNotWriteableException("Message values are read only");
    }
    ( (Hashtable) body).put(key, new Character(value));
  }

  public void setInt(String key, int value) throws JMSException {
    if (messageReadOnly) {
      throw new MessageNotWriteableException("Message values are read only");
    }
    ( (Hashtable) body).put(key, new Integer(value));
  }

  public void setLong(String key, long value) throws JMSException {
    if (messageReadOnly) {
      throw new MessageNotWriteableException("Message values are read only");
    }
    ( (Hashtable) body).put(key, new Long(value));
  }

  public void setFloat(String key, float value) throws JMSException {
    if (messageReadOnly) {
      throw new MessageNotWriteableException("Message values are read only");
    }
    ( (Hashtable) body).put(key, new Float(value));
  }

  public void setDouble(String key, double value) throws JMSException {
    if (messageReadOnly) {
      throw new MessageNotWriteableException("Message values are read only");
    }
    ( (Hashtable) body).put(key, new Double(value));
  }

  public void setString(String key, String value) throws JMSException {
    if (messageReadOnly) {
      throw new MessageNotWriteableException("Message values are read only");
    }
    ( (Hashtable) body).put(key, value);
  }

  /**
   * Stores the caller's array reference, so later changes to that array change the message value.
   */
  public void setBytes(String key, byte[] value) throws JMSException {
    if (messageReadOnly) {
      throw new MessageNotWriteableException("Message values are read only");
    }
    ( (Hashtable) body).put(key, value);
  }

  public void setBytes(String key, byte[] value, int offset,
                       int length) throws JMSException {
    if (messageReadOnly) {
      throw new MessageNotWriteableException("Message values are read only");
    }
    // Copies only the slice; with offset 2 and length 3 the stored array holds value[2], value[3]
    // and value[4]. An out-of-range slice makes arraycopy throw IndexOutOfBoundsException before
    // anything is stored.
    byte[] bytes = new byte[length];
    System.arraycopy(value, offset, bytes, 0, length);
    ( (Hashtable) body).put(key, bytes);
  }

  /**
   * Stores a fresh wrapper or a cloned array, so later changes by the caller to a passed array do
   * not reach the message; any other type, including null, leaves obj null and is rejected with a
   * JMSException.
   */
  public void setObject(String key, Object value) throws JMSException {
    if (messageReadOnly) {
      throw new MessageNotWriteableException("Message values are read only");
    }
    Object obj = null;
    if (value instanceof Boolean) {
      obj = new Boolean( ( (Boolean) value).booleanValue());
    } else if (value instanceof Byte) {
      obj = new Byte( ( (Byte) value).byteValue());
    } else if (value instanceof Short) {
      obj = new Short( ( (Short) value).shortValue());
    } else if (value instanceof Integer) {
      obj = new Integer( ( (Integer) value).intValue());
    } else if (value instanceof Character) {
      obj = new Character( ( (Character) value).charValue());
    } else if (value instanceof Long) {
      obj = new Long( ( (Long) value).longValue());
    } else if (value instanceof Float) {
      obj = new Float( ( (Float) value).floatValue());
    } else if (value instanceof Double) {
      obj = new Double( ( (Double) value).doubleValue());
    } else if (value instanceof String) {
      obj = new String( (String) value);
    } else if (value instanceof byte[]) {
      obj = ( (byte[]) value).clone();
    }
    if (obj != null) {
      ( (Hashtable) body).put(key, obj);
    } else {
      throw new JMSException(
          "setObject supports only Boolean, Byte, Short, Integer, Long, Float, Double, byte[], or String");
    }
  }

  /**
   * Decompresses first and reports whether the key maps to a non-null value in the current table.
   */
  public boolean itemExists(String key) throws JMSException {
    if (bodyCompress) {
      decompressBody();
    }
    Object obj = ( (Hashtable) body).get(key);
    if (obj != null) {
      return true;
    } else {
      return false;
    }
  }

  public void clearBody() throws JMSException {
    super.clearBody();
    // Gives the message a new empty table, so enumerations or tables taken from the old body no
    // longer reflect it.
    body = new Hashtable<Object, Object>();
    messageReadOnly = false;
  }
}
