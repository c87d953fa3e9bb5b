/*
 * Round-trips every protocol request and reply through Dumpalizer.dump onto one shared byte stream
 * and reads them back in the same order with an SMQPFactory. Each copy is checked for its class,
 * its printed fields and the id of any message it carries. A sweep over the factory's id range
 * then checks that the set of dump ids tested is exactly the set the factory can build. A second
 * test expects construct to refuse, with InvalidClassException, a login request and a connect
 * reply whose payloads are JUnit objects.
 */
package com.zalneno.jms.smqp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.zalneno.jms.MapMessageImpl;
import com.zalneno.jms.MessageImpl;
import com.zalneno.tools.dump.Dumpable;
import com.zalneno.tools.dump.Dumpalizer;
import com.zalneno.tools.requestreply.Reply;
import com.zalneno.tools.requestreply.Request;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InvalidClassException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.jms.JMSSecurityException;
import javax.jms.Session;

import org.junit.ComparisonFailure;
import org.junit.Test;

public class SMQPFactoryTest {

    /**
     * Builds a map message with the given JMS message id and one string entry, so a round-tripped
     * copy can be matched to its original by that id.
     */
    static MessageImpl message(String id) throws Exception {
        MapMessageImpl message = new MapMessageImpl();
        message.setJMSMessageID(id);
        message.setString("text", "body of " + id);
        return message;
    }

    /**
     * Returns the message held by the four protocol classes that carry one, and null for every
     * other object, so the id check runs only where a message exists.
     */
    static MessageImpl messageOf(Object o) {
        if (o instanceof ProduceMessageRequest) return ((ProduceMessageRequest) o).getMessage();
        if (o instanceof AsyncMessageDeliveryRequest) return ((AsyncMessageDeliveryRequest) o).getMessage();
        if (o instanceof ConsumeMessageReply) return ((ConsumeMessageReply) o).getMessage();
        if (o instanceof FetchBrowserMessageReply) return ((FetchBrowserMessageReply) o).getMessage();
        return null;
    }

    /**
     * Every object the factory knows, with its fields set, is written back to back on one stream
     * (the wire has no lengths) and read back with the factory: same class, same fields.
     */
    @Test
    public void everyProtocolObjectComesBackEqual() throws Exception {
        // Constructor arguments are chosen so that most fields differ from their defaults, so a
        // field lost by dump or read shows up as a toString difference.
        Request[] requests = {
            new ConnectRequest("alice"), new LoginRequest("response"), new DisconnectRequest(),
            new SetClientIdRequest("client1"), new StartConsumeRequest(), new StopConsumeRequest(),
            new CreateSessionRequest(true, Session.CLIENT_ACKNOWLEDGE), new CloseSessionRequest(3),
            new CreateProducerRequest(3, "q1"), new CloseProducerRequest(3, 4),
            new ProduceMessageRequest(3, -1, message("m1")),
            new CreateConsumerRequest(3, "q1", null), new CloseConsumerRequest(0, 3, 5),
            new ConsumeMessageRequest(3, 5, false, 5000), new SetMessageListenerRequest(3, 5, 2, 7),
            new RemoveMessageListenerRequest(3, 5), new AcknowledgeMessageRequest(3, "5-17"),
            new AsyncMessageDeliveryRequest(2, 7, message("m2")),
            new CommitRequest(3), new RollbackRequest(3), new RecoverSessionRequest(3),
            new CreateBrowserRequest(3, "q1", "prio > 3"), new FetchBrowserMessageRequest(3, 6, true),
            new CloseBrowserRequest(3, 6), new CreateQueueRequest("q2"), new CreateTmpQueueRequest(),
            new DeleteTmpQueueRequest("tmp$1"), new KeepAliveRequest()};
        List<Dumpable> objects = new ArrayList<Dumpable>();
        // i + 10 gives each request its own nonzero request number; the first gets 10 and the last
        // gets requests.length + 9.
        for (int i = 0; i < requests.length; i++) {
            requests[i].setRequestNumber(i + 10);
            objects.add(requests[i]);
            // each reply class, as the router makes it from its request
            Reply reply = requests[i].isReplyRequired() ? requests[i].createReply() : null;
            // Each reply gets only the fields that set its class apart; a reply left untouched
            // still has to round trip with its default values.
            if (reply instanceof ConnectReply) {
                ((ConnectReply) reply).setChallenge("challenge");
                ((ConnectReply) reply).setCrFactory("com.zalneno.auth.ChallengeResponseFactoryImpl");
            }
            if (reply instanceof CreateSessionReply)
                ((CreateSessionReply) reply).setSessionDispatchId(3);
            if (reply instanceof CreateProducerReply)
                ((CreateProducerReply) reply).setQueueProducerId(4);
            if (reply instanceof ProduceMessageReply)
                ((ProduceMessageReply) reply).setDelay(250);
            if (reply instanceof CreateConsumerReply)
                ((CreateConsumerReply) reply).setQueueConsumerId(5);
            if (reply instanceof CreateBrowserReply)
                ((CreateBrowserReply) reply).setQueueBrowserId(6);
            if (reply instanceof FetchBrowserMessageReply)
                ((FetchBrowserMessageReply) reply).setMessage(message("m4"));
            if (reply instanceof CreateTmpQueueReply)
                ((CreateTmpQueueReply) reply).setQueueName("tmp$1");
            // The login reply becomes a refusal with a JMSSecurityException, so the ok flag and a
            // carried exception are part of what is dumped and read back.
            if (requests[i] instanceof LoginRequest) {
                reply.setOk(false);
                reply.setException(new JMSSecurityException("login refused"));
            }
            if (reply != null)
                objects.add(reply);
        }
        // No request above yields these two replies, so they are added directly; without them the
        // id sweep below would find ids that were never dumped.
        CreateSubscriberReply subscriberReply = new CreateSubscriberReply();
        subscriberReply.setTopicSubscriberId(8);
        objects.add(subscriberReply);
        objects.add(new DeleteDurableReply());

        // All objects go onto one stream with no length or separator between them, so the reader
        // can only find where each one ends by reading them in the order they were written.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Dumpable d : objects)
            Dumpalizer.dump(out, d);
        out.flush();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        SMQPFactory factory = new SMQPFactory();
        TreeSet<Integer> dumped = new TreeSet<Integer>();
        for (Dumpable d : objects) {
            Dumpable copy = Dumpalizer.construct(in, factory);
            assertEquals(d.getClass(), copy.getClass());
            // a message prints as its identity: compared by its id (the empty ConsumeMessageReply has none)
            assertEquals(d.toString().replaceAll("@[0-9a-f]+", ""), copy.toString().replaceAll("@[0-9a-f]+", ""));
            // If either side holds a message, both must hold one; otherwise messageOf returns null
            // on one side and the test fails. An id such as m1 must come back unchanged.
            if (messageOf(d) != null || messageOf(copy) != null)
                assertEquals(messageOf(d).getJMSMessageID(), messageOf(copy).getJMSMessageID());
            dumped.add(d.getDumpId());
        }
        // The stream must be at its end after the last object, so no reader left bytes that its
        // writer produced.
        assertEquals(-1, in.read());

        // the factory knows exactly the ids tested, each of its instances has its own id
        TreeSet<Integer> known = new TreeSet<Integer>();
        // Every id from 0 to 1100 is tried; null means the factory has no class for it, and any
        // object it returns must report that same id from getDumpId.
        for (int id = 0; id <= 1100; id++) {
            Dumpable d = factory.createDumpable(id);
            if (d != null) {
                assertEquals(id, d.getDumpId());
                known.add(id);
            }
        }
        // The two sets differ both when the factory builds a class that was never dumped and when
        // a dumped id cannot be built.
        assertEquals(known, dumped);
    }

    // the response and the challenge of a login are read only for the JDK's and the project's classes
    @Test
    public void aLoginReadsNoOtherClassFromThePeer() throws Exception {
        // ComparisonFailure belongs to JUnit, not to the JDK or the project, so it is placed where
        // a login's challenge and response are read as objects.
        ConnectReply reply = new ConnectReply();
        reply.setChallenge(new ComparisonFailure("", "a", "b"));
        Dumpable[] objects = {new LoginRequest(new ComparisonFailure("", "a", "b")), reply};
        for (Dumpable d : objects) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            Dumpalizer.dump(new DataOutputStream(bytes), d);
            // Each object gets its own stream and factory, and construct must throw
            // InvalidClassException rather than return an object.
            assertThrows(InvalidClassException.class, () -> Dumpalizer.construct(
                new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), new SMQPFactory()));
        }
    }
}
