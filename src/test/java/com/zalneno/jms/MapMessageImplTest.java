/*
 * Checks the typed getters and setters of a map message body: which stored types a getter
 * converts, which it refuses with MessageFormatException, how arrays are copied, and that a body
 * arriving compressed is still read. Each test fills a fresh message and reads it back, either
 * directly or after MessageImplTest.transfer has passed it through the wire format.
 */
package com.zalneno.jms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zalneno.tools.util.Compressor;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;

import org.junit.Test;

public class MapMessageImplTest {

    /** Smaller number types widen (a char to its code); no value narrows. */
    @Test
    public void numbersWidenOnly() throws Exception {
        MapMessageImpl m = new MapMessageImpl();
        m.setByte("byte", (byte) 7);
        m.setShort("short", (short) 300);
        m.setInt("int", 70000);
        m.setChar("char", 'A');
        m.setFloat("float", 1.5f);
        m.setDouble("double", 2.5);
        // A byte 7 read as a short and a short 300 read as a long keep their values, since every
        // widening is exact.
        assertEquals(7, m.getShort("byte"));
        assertEquals(300L, m.getLong("short"));
        assertEquals(70000L, m.getLong("int"));
        assertEquals(65, m.getInt("char"));
        // 1.5 is exact in both float and double, so the delta of 0.0 can hold.
        assertEquals(1.5, m.getDouble("float"), 0.0);
        // Refusal goes by stored type, not by value: a double read as float is refused even though
        // 2.5 fits exactly in a float.
        assertThrows(MessageFormatException.class, () -> m.getShort("int"));
        assertThrows(MessageFormatException.class, () -> m.getFloat("double"));
        assertThrows(MessageFormatException.class, () -> m.getByte("short"));
    }

    /** A String converts to every type but char and byte[]; every value reads as a String. */
    @Test
    public void stringsConvert() throws Exception {
        MapMessageImpl m = new MapMessageImpl();
        m.setString("number", "12");
        m.setString("flag", "true");
        m.setLong("long", 5L);
        // The same text "12" is parsed by each getter into a byte, a long and a float.
        assertEquals(12, m.getByte("number"));
        assertEquals(12L, m.getLong("number"));
        assertEquals(12.0f, m.getFloat("number"), 0.0f);
        assertTrue(m.getBoolean("flag"));
        // A stored long comes back as its decimal text.
        assertEquals("5", m.getString("long"));
        assertThrows(MessageFormatException.class, () -> m.getChar("number"));
        assertThrows(MessageFormatException.class, () -> m.getBytes("number"));
        // A boolean is read only from a boolean or a String, so a stored long is refused.
        assertThrows(MessageFormatException.class, () -> m.getBoolean("long"));
    }

    /**
     * Objects are copied in and out; a slice stores only its bytes; other types are refused. An
     * absent name is refused by a typed getter, null for getBytes.
     */
    @Test
    public void objectsAndBytesAreCopied() throws Exception {
        MapMessageImpl m = new MapMessageImpl();
        byte[] data = {0, 1, 2, 3, 4, 5};
        m.setObject("data", data);
        m.setBytes("slice", data, 2, 3);
        // Changing the caller's array after setObject and setBytes changes neither stored value,
        // so both setters copied it.
        data[0] = 9;
        ((byte[]) m.getObject("data"))[1] = 9;
        // Writing into the array returned by getObject did not reach the stored value either, so
        // getObject hands out a copy.
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5}, m.getBytes("data"));
        // Offset 2 and length 3 of {0, 1, 2, 3, 4, 5} select {2, 3, 4}; the later write to index 0
        // does not touch them.
        assertArrayEquals(new byte[] {2, 3, 4}, m.getBytes("slice"));
        m.setObject("int", Integer.valueOf(3));
        // An Integer given to setObject is kept as an int, so getLong widens it.
        assertEquals(3L, m.getLong("int"));
        assertThrows(JMSException.class, () -> m.setObject("list", new java.util.ArrayList()));
        assertThrows(JMSException.class, () -> m.getInt("none"));
        assertNull(m.getBytes("none"));
    }

    /** A body that came compressed over the wire is decompressed by whichever getter reads it first. */
    @Test
    public void aCompressedBodyIsReadByEachGetter() throws Exception {
        MapMessageImpl m = new MapMessageImpl();
        m.setString("city", "Hangzhou");
        m.setBytes("data", new byte[] {1, 2, 3});
        m.setInt("count", 3);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // writeBody gives the uncompressed body bytes; compressing them into the package-visible
        // body field and setting bodyCompress yields a message as it would arrive compressed.
        m.writeBody(new DataOutputStream(bytes));
        m.body = Compressor.compress(bytes.toByteArray());
        m.bodyCompress = true;
        // Each call to transfer builds a new received copy, so getString, getBytes and getObject
        // are each the first read of their own copy and each must decompress.
        assertEquals("Hangzhou", ((MapMessageImpl) MessageImplTest.transfer(m)).getString("city"));
        assertEquals(3, ((MapMessageImpl) MessageImplTest.transfer(m)).getBytes("data")[2]);
        assertEquals(Integer.valueOf(3), ((MapMessageImpl) MessageImplTest.transfer(m)).getObject("count"));
    }
}
