/*
 * Checks MessageImpl through the same wire path a client uses. A message set into a
 * ConsumeMessageReply is dumped to bytes and rebuilt by Dumpalizer with an SMQPFactory, and the
 * copy is compared with the original header by header and property by property. Further tests
 * cover the read-only state a received message enters on reset and the conversions between
 * property types.
 */
package com.zalneno.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.zalneno.jms.smqp.ConsumeMessageReply;
import com.zalneno.jms.smqp.SMQPFactory;
import com.zalneno.tools.dump.Dumpalizer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeSet;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

import org.junit.ComparisonFailure;
import org.junit.Test;

public class MessageImplTest {

    /** The message as a client receives it: in a reply, through Dumpalizer and SMQPFactory. */
    static MessageImpl transfer(MessageImpl message) throws Exception {
        // The reply only carries the message; writing it to a byte array and reading it back runs
        // the real serialisation without a socket.
        ConsumeMessageReply reply = new ConsumeMessageReply();
        reply.setMessage(message);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Dumpalizer.dump(new DataOutputStream(bytes), reply);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        // construct rebuilds the reply from the bytes with SMQPFactory creating the objects; the
        // cast expects a ConsumeMessageReply back.
        return ((ConsumeMessageReply) Dumpalizer.construct(in, new SMQPFactory())).getMessage();
    }

    /**
     * Sets every header and one property of each property type; the long 1L << 40 is above the int
     * range and the byte is negative, so a value narrowed or read unsigned on the way would
     * differ.
     */
    static void setHeadersAndProperties(MessageImpl m) throws Exception {
        m.setJMSMessageID("host/client/1");
        m.setJMSTimestamp(1234567L);
        m.setJMSCorrelationID("corr-1");
        m.setJMSReplyTo(new QueueImpl("replies"));
        m.setJMSDestination(new QueueImpl("testqueue"));
        m.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
        m.setJMSRedelivered(true);
        m.setJMSType("order");
        m.setJMSExpiration(7654321L);
        m.setJMSPriority(7);
        m.setBooleanProperty("boolean", true);
        m.setByteProperty("byte", (byte) -3);
        m.setShortProperty("short", (short) 300);
        m.setIntProperty("int", 70000);
        m.setLongProperty("long", 1L << 40);
        m.setFloatProperty("float", 1.5f);
        m.setDoubleProperty("double", 2.25);
        m.setStringProperty("string", "text");
    }

    /** Every header, and each property with its type, as text. */
    static String headersAndProperties(MessageImpl m) throws Exception {
        // The class goes first, so a copy rebuilt as another message type does not compare equal.
        StringBuffer b = new StringBuffer().append(m.getClass()).append(m.getJMSMessageID()).append(m.getJMSTimestamp())
            .append(m.getJMSCorrelationID()).append(m.getJMSReplyTo()).append(m.getJMSDestination())
            .append(m.getJMSDeliveryMode()).append(m.getJMSRedelivered()).append(m.getJMSType())
            .append(m.getJMSExpiration()).append(m.getJMSPriority());
        // A TreeSet sorts the names, so the text does not depend on the order getPropertyNames
        // yields them; the simple class name beside each value catches a property whose value
        // survives but whose type changes, such as a short arriving as an Integer.
        for (Object name : new TreeSet(Collections.list(m.getPropertyNames())))
            b.append(' ').append(name).append('=').append(m.getObjectProperty((String) name).getClass().getSimpleName())
                .append(m.getObjectProperty((String) name));
        return b.toString();
    }

    @Test
    public void messagesComeBackWithEveryHeaderAndProperty() throws Exception {
        MapMessageImpl map = new MapMessageImpl();
        setHeadersAndProperties(map);
        map.setInt("count", 42);
        map.setBytes("data", new byte[] {1, 2, 3});
        // Equal headersAndProperties text means the copy has the same class, headers and typed
        // properties; the body is then checked item by item.
        MapMessageImpl receivedMap = (MapMessageImpl) transfer(map);
        assertEquals(headersAndProperties(map), headersAndProperties(receivedMap));
        assertEquals(42, receivedMap.getInt("count"));
        assertEquals(3, receivedMap.getBytes("data")[2]);

        ObjectMessageImpl object = new ObjectMessageImpl();
        setHeadersAndProperties(object);
        object.setObject(new ArrayList<String>(Collections.nCopies(3, "one")));
        ObjectMessageImpl receivedObject = (ObjectMessageImpl) transfer(object);
        assertEquals(headersAndProperties(object), headersAndProperties(receivedObject));
        // List.equals compares only the elements, so the received ArrayList equals the nCopies
        // list.
        assertEquals(Collections.nCopies(3, "one"), receivedObject.getObject());
        // a class from neither the JDK nor the project is not read from the wire
        object.setObject(new ComparisonFailure("", "a", "b"));
        assertThrows(JMSException.class, () -> ((ObjectMessageImpl) transfer(object)).getObject());
    }

    /**
     * A copy read back (as the router keeps it) stays writable; reset makes a received message
     * read-only; clearBody and clearProperties make body and properties writable again.
     */
    @Test
    public void receivedMessageIsReadOnlyAfterResetUntilCleared() throws Exception {
        MapMessageImpl sent = new MapMessageImpl();
        sent.setInt("count", 1);
        sent.setStringProperty("p", "v");
        MapMessageImpl received = (MapMessageImpl) transfer(sent);
        // Before reset the received copy accepts both a property change and a body change.
        received.setIntProperty("JMSXDeliveryCount", 2);
        received.setInt("count", 2);

        received.reset();
        assertThrows(MessageNotWriteableException.class, () -> received.setInt("count", 3));
        assertThrows(MessageNotWriteableException.class, () -> received.setStringProperty("p", "w"));

        received.clearBody();
        // clearBody removed the body's items as well as lifting the read-only state of the body.
        assertFalse(received.itemExists("count"));
        received.setInt("count", 4);
        // Properties stay read-only after clearBody; only clearProperties opens them again.
        assertThrows(MessageNotWriteableException.class, () -> received.setStringProperty("p", "w"));
        received.clearProperties();
        received.setStringProperty("p", "w");
    }

    /**
     * Property getters take the types that widen to theirs and Strings; others are refused.
     */
    @Test
    public void propertyConversions() throws Exception {
        MapMessageImpl m = new MapMessageImpl();
        m.setByteProperty("byte", (byte) 5);
        m.setStringProperty("string", "12");
        m.setLongProperty("long", 9L);
        m.setFloatProperty("float", 0.5f);
        m.setBooleanProperty("boolean", true);
        // A byte 5 widens to int; the text "12" is parsed as an int and, below, as a double.
        assertEquals(5, m.getIntProperty("byte"));
        assertEquals(12, m.getIntProperty("string"));
        assertEquals(12.0, m.getDoubleProperty("string"), 0.0);
        assertEquals(0.5, m.getDoubleProperty("float"), 0.0);
        assertEquals("true", m.getStringProperty("boolean"));
        // An absent property reads as false from getBooleanProperty.
        assertFalse(m.getBooleanProperty("absent"));
        // A long does not narrow to int, a byte is not widened to float, and a long is not read as
        // a boolean.
        assertThrows(MessageFormatException.class, () -> m.getIntProperty("long"));
        assertThrows(MessageFormatException.class, () -> m.getFloatProperty("byte"));
        assertThrows(MessageFormatException.class, () -> m.getBooleanProperty("long"));
        // For getIntProperty an absent property fails with NumberFormatException rather than
        // MessageFormatException, as parsing a missing string does.
        assertThrows(NumberFormatException.class, () -> m.getIntProperty("absent"));
        // Character is not a property type here, so setObjectProperty refuses it.
        assertThrows(MessageFormatException.class, () -> m.setObjectProperty("char", Character.valueOf('c')));
    }
}
