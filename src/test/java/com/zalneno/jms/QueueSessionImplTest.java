/*
 * Runs a full router inside the test JVM and drives it through the client. The router is started
 * once per class from a generated configuration on a free local port. Each test opens its
 * connections through connect, so closeConnections can close them and empty testqueue afterwards.
 * The tests cover map and object messages, receive timeouts, listeners with connection start and
 * stop, transactions, client acknowledge with recover, browsers and selectors, temporary queues,
 * queue creation and flow control. The helpers close their senders where they can, to stay within
 * the configured producer limit.
 */
package com.zalneno.jms;

import com.zalneno.mgmt.Configuration;
import com.zalneno.mgmt.Entity;
import com.zalneno.swiftlet.SwiftletManager;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.DeliveryMode;
import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TemporaryQueue;

import static org.junit.Assert.*;

// the client against a router started here; the group public allows one producer at a time
public class QueueSessionImplTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Rule
	public Timeout timeout = Timeout.seconds(30);

	/**
	 * Found by binding a ServerSocket to port 0 and closing it again, so the router's listener can
	 * bind the same port.
	 */
	static int port;
	static Queue queue = new QueueImpl("testqueue");
	/**
	 * JUnit makes a new instance for each test, so this list holds only the current test's
	 * connections.
	 */
	List connections = new ArrayList();

	@BeforeClass
	public static void startRouter() throws Exception {
		ServerSocket s = new ServerSocket(0);
		port = s.getLocalPort();
		s.close();
		File f = tmp.newFile();
		FileWriter w = new FileWriter(f);
		w.write("swiftlets.names=sys$log,sys$trace,sys$threadpool,sys$timer,sys$net,sys$authentication,sys$queuemanager,sys$jms\n"
			+ "swiftlets.sys$log.class=com.zalneno.router.swiftlets.log.LogSwiftletImpl\n"
			+ "swiftlets.sys$trace.class=com.zalneno.router.swiftlets.trace.TraceSwiftletImpl\n"
			+ "swiftlets.sys$threadpool.class=com.zalneno.router.swiftlets.threadpool.ThreadpoolSwiftletImpl\n"
			+ "swiftlets.sys$timer.class=com.zalneno.router.swiftlets.timer.TimerSwiftletImpl\n"
			+ "swiftlets.sys$net.class=com.zalneno.router.swiftlets.net.NetworkSwiftletImpl\n"
			+ "swiftlets.sys$authentication.class=com.zalneno.router.swiftlets.auth.AuthenticationSwiftletImpl\n"
			+ "swiftlets.sys$queuemanager.class=com.zalneno.router.swiftlets.queue.QueueManagerImpl\n"
			+ "swiftlets.sys$jms.class=com.zalneno.router.swiftlets.jms.JMSSwiftlet\n"
			+ "sys$authentication.resourcelimitgroups.names=public\n"
			+ "sys$authentication.resourcelimitgroups.public.maxproducers=1\n"
			+ "sys$queuemanager.backstore.directory=" + tmp.newFolder("store").getPath().replace('\\', '/') + "\n"
			+ "sys$queuemanager.queues.names=testqueue,fcqueue\n"
			+ "sys$queuemanager.queues.fcqueue.flowcontrol.start.queuesize=1\n"
			+ "sys$jms.listeners.names=plain\n"
			+ "sys$jms.listeners.plain.bindaddress=127.0.0.1\n"
			+ "sys$jms.listeners.plain.port=" + port + "\n");
		w.close();
		// The temporary folder is a class rule, so the file and store outlive every test and are
		// removed only after stopRouter.
		SwiftletManager.getInstance().startRouter(f.getPath());
	}

	@AfterClass
	public static void stopRouter() {
		// SwiftletManager is a single shared instance, so this shuts down the router started in
		// startRouter.
		SwiftletManager.getInstance().shutdown();
	}

	// each test leaves testqueue empty and its connections closed
	@After
	public void closeConnections() throws Exception {
		// Closing the test's connections first returns messages they had received but not
		// acknowledged or committed, so the draining that follows finds those too.
		for (int i = 0; i < connections.size(); i++)
			((QueueConnection) connections.get(i)).close();
		// session adds a new, already started connection to the list; receiveNoWait then takes
		// messages until the first null.
		QueueReceiver receiver = session(false, Session.AUTO_ACKNOWLEDGE).createReceiver(queue);
		while (receiver.receiveNoWait() != null)
			;
		((QueueConnection) connections.get(connections.size() - 1)).close();
	}

	QueueConnection connect() throws Exception {
		// Every connection goes into the list, so closeConnections closes it even when the test
		// fails.
		QueueConnection connection = new QueueConnectionFactoryImpl("127.0.0.1", port).createQueueConnection();
		connections.add(connection);
		return connection;
	}

	QueueSession session(boolean transacted, int ackMode) throws Exception {
		QueueConnection connection = connect();
		// The connection is started before the session is made, so receivers on it get messages at
		// once; tests that need a stopped connection call connect instead.
		connection.start();
		return connection.createQueueSession(transacted, ackMode);
	}

	// a transacted session's producer rolls back what it had not committed when it closes
	void send(QueueSession session, String... texts) throws Exception {
		// A new sender per call; for a non-transacted session it is closed at the end, which frees
		// the single producer for the next createSender.
		QueueSender sender = session.createSender(queue);
		for (int i = 0; i < texts.length; i++)
			sender.send(session.createObjectMessage(texts[i]));
		if (!session.getTransacted())
			sender.close();
	}

	static Object body(Message message) throws Exception {
		// A null message, as from a timed-out receive, gives null, so results can be compared
		// directly.
		return message == null ? null : ((ObjectMessage) message).getObject();
	}

	@Test
	public void mapAndObjectMessagesArriveWithHeadersAndProperties() throws Exception {
		QueueSession session = session(false, Session.AUTO_ACKNOWLEDGE);
		QueueSender sender = session.createSender(queue);
		MapMessage map = session.createMapMessage();
		map.setString("city", "Hangzhou");
		map.setInt("count", 3);
		map.setIntProperty("no", 1);
		map.setJMSCorrelationID("c1");
		// Non-persistent, priority 7, time to live 60000 ms: the received copy must show all
		// three, its expiration being a time in the future.
		sender.send(map, DeliveryMode.NON_PERSISTENT, 7, 60000);
		ObjectMessage object = session.createObjectMessage(new ArrayList(Arrays.asList("a", "b")));
		object.setStringProperty("kind", "list");
		// Sent with the sender's defaults, so it arrives persistent.
		sender.send(object);

		QueueReceiver receiver = session.createReceiver(queue);
		MapMessage m = (MapMessage) receiver.receive(5000);
		assertEquals("Hangzhou", m.getString("city"));
		assertEquals(3, m.getInt("count"));
		assertEquals(1, m.getIntProperty("no"));
		assertEquals("c1", m.getJMSCorrelationID());
		// send stored the message id on the sent object, so the received copy must carry the same
		// id.
		assertEquals(map.getJMSMessageID(), m.getJMSMessageID());
		assertEquals(DeliveryMode.NON_PERSISTENT, m.getJMSDeliveryMode());
		assertEquals(7, m.getJMSPriority());
		assertTrue(m.getJMSExpiration() > System.currentTimeMillis());
		assertEquals("testqueue", m.getJMSDestination().toString());
		assertFalse(m.getJMSRedelivered());
		ObjectMessage o = (ObjectMessage) receiver.receive(5000);
		assertEquals(Arrays.asList("a", "b"), o.getObject());
		assertEquals("list", o.getStringProperty("kind"));
		assertEquals(DeliveryMode.PERSISTENT, o.getJMSDeliveryMode());
		// Both messages were taken, so the queue is empty again.
		assertNull(receiver.receiveNoWait());
	}

	@Test
	public void receiveOnAnEmptyQueueWaitsItsTimeoutAndReceiveNoWaitNot() throws Exception {
		QueueReceiver receiver = session(false, Session.AUTO_ACKNOWLEDGE).createReceiver(queue);
		long start = System.currentTimeMillis();
		// The 500 ms wait is checked with margins: at least 450 ms, and under 3000 ms for a slow
		// machine.
		assertNull(receiver.receive(500));
		long took = System.currentTimeMillis() - start;
		assertTrue("took " + took, took >= 450 && took < 3000);
		start = System.currentTimeMillis();
		// Returns at once on an empty queue; 300 ms is the allowance.
		assertNull(receiver.receiveNoWait());
		assertTrue(System.currentTimeMillis() - start < 300);
	}

	// the listener acknowledges in onMessage: on the connection's reader thread that would hang; set again
	// while the connection is stopped, it still waits for start()
	@Test
	public void listenerSetBeforeStartGetsMessagesInOrderAfterStart() throws Exception {
		QueueConnection connection = connect();
		// The connection is not started, so delivery to the listener must wait.
		QueueSession session = connection.createQueueSession(false, Session.CLIENT_ACKNOWLEDGE);
		final LinkedBlockingQueue got = new LinkedBlockingQueue();
		QueueReceiver receiver = session.createReceiver(queue);
		MessageListener listener = new MessageListener() {
			public void onMessage(Message message) {
				try {
					message.acknowledge();
					got.add(body(message));
				} catch (Exception e) {
					got.add(e);
				}
			}
		};
		receiver.setMessageListener(listener);
		// Sending works on a connection that is not started; only delivery is held back.
		send(session, "1", "2", "3");
		// Waiting 300 ms with no message shows delivery is held back, not merely slow.
		assertNull(got.poll(300, TimeUnit.MILLISECONDS));
		connection.start();
		for (int i = 1; i <= 3; i++)
			assertEquals(String.valueOf(i), got.poll(5, TimeUnit.SECONDS));
		connection.stop();
		receiver.setMessageListener(listener);
		send(session, "4");
		assertNull(got.poll(300, TimeUnit.MILLISECONDS));
		connection.start();
		assertEquals("4", got.poll(5, TimeUnit.SECONDS));
		// Message 4 was acknowledged in onMessage, so recover has nothing to redeliver and the
		// listener gets nothing.
		session.recover();
		assertNull(got.poll(300, TimeUnit.MILLISECONDS));
	}

	// a connection not started yet, then stopped, takes no message: its receive times out, another
	// connection gets the message, and a receive waiting since before start gets one after start
	@Test
	public void aStoppedConnectionLeavesMessagesToOthersUntilItStarts() throws Exception {
		QueueConnection connection = connect();
		QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		final QueueReceiver receiver = session.createReceiver(queue);
		// other is on a second, started connection; it takes a message only while one of its
		// receives is pending.
		QueueReceiver other = session(false, Session.AUTO_ACKNOWLEDGE).createReceiver(queue);
		// The first round runs on a connection never started, the second after the start and stop
		// at the end of the first round.
		for (int round = 0; round < 2; round++) {
			send(session, "1");
			long start = System.currentTimeMillis();
			// The stopped connection's receive waits its full 500 ms without taking the queued
			// message.
			assertNull(receiver.receive(500));
			assertTrue(System.currentTimeMillis() - start >= 450);
			assertNull(receiver.receiveNoWait());
			// The message the stopped receiver left goes to other.
			assertEquals("1", body(other.receive(5000)));

			final LinkedBlockingQueue got = new LinkedBlockingQueue();
			new Thread() {
				public void run() {
					try {
						// Blocks with no timeout on the stopped connection until a message is
						// delivered to it.
						got.add(body(receiver.receive()));
					} catch (Exception e) {
						got.add(e);
					}
				}
			}.start();
			// other has no receive pending, so message 2 can only go to the thread waiting in
			// receiver.receive().
			send(session, "2");
			assertNull(got.poll(300, TimeUnit.MILLISECONDS));
			connection.start();
			// Starting the connection releases the pending receive, which then gets 2.
			assertEquals("2", got.poll(5, TimeUnit.SECONDS));
			connection.stop();
		}
	}

	@Test
	public void transactedRollbackRedeliversAndSendsReachTheQueueOnCommit() throws Exception {
		QueueSession tx = session(true, Session.AUTO_ACKNOWLEDGE);
		QueueReceiver other = session(false, Session.AUTO_ACKNOWLEDGE).createReceiver(queue);
		QueueSender sender = tx.createSender(queue);
		sender.send(tx.createObjectMessage("t"));
		// The uncommitted send is not on the queue yet.
		assertNull(other.receiveNoWait());
		tx.rollback();
		// Rollback discarded the send, so even a 300 ms wait finds nothing.
		assertNull(other.receive(300));
		sender.send(tx.createObjectMessage("t"));
		// Commit puts the second send on the queue.
		tx.commit();

		QueueReceiver receiver = tx.createReceiver(queue);
		Message first = receiver.receive(5000);
		assertEquals("t", body(first));
		assertFalse(first.getJMSRedelivered());
		// Rolling back the receive returns the message to the queue, and it comes back marked as
		// redelivered.
		tx.rollback();
		Message again = receiver.receive(5000);
		assertEquals("t", body(again));
		assertTrue(again.getJMSRedelivered());
		// Commit consumes it, so other finds nothing after.
		tx.commit();
		assertNull(other.receiveNoWait());
	}

	@Test
	public void clientAcknowledgeRecoverBringsBackWhatWasNotAcknowledged() throws Exception {
		QueueSession session = session(false, Session.CLIENT_ACKNOWLEDGE);
		send(session, "1", "2");
		QueueReceiver receiver = session.createReceiver(queue);
		// Both messages are received but not acknowledged.
		receiver.receive(5000);
		receiver.receive(5000);
		// recover returns both unacknowledged messages, starting again with 1.
		session.recover();
		Message one = receiver.receive(5000);
		assertEquals("1", body(one));
		assertTrue(one.getJMSRedelivered());
		// The acknowledgement covers only message 1, the one received since recover, so the second
		// recover brings back just 2.
		one.acknowledge();
		session.recover();
		assertEquals("2", body(receiver.receive(5000)));
		assertNull(receiver.receiveNoWait());
	}

	@Test
	public void closingAConnectionGivesItsUnacknowledgedMessageToAnother() throws Exception {
		QueueConnection first = connect();
		first.start();
		QueueSession session = first.createQueueSession(false, Session.CLIENT_ACKNOWLEDGE);
		send(session, "x");
		// Received under client acknowledge and never acknowledged.
		assertEquals("x", body(session.createReceiver(queue).receive(5000)));
		QueueReceiver other = session(false, Session.AUTO_ACKNOWLEDGE).createReceiver(queue);
		// x stays held for the first connection while it is open.
		assertNull(other.receiveNoWait());
		first.close();
		// Closing that connection gives x to other within 5 s.
		assertEquals("x", body(other.receive(5000)));
	}

	// a failed creation releases the producer count: the one producer allowed can still be made
	@Test
	public void aSenderToAnUnknownQueueGivesInvalidDestinationException() throws Exception {
		QueueSession session = session(false, Session.AUTO_ACKNOWLEDGE);
		// Two failures in a row; with one producer allowed, the sender made at the end proves
		// neither failure kept a producer counted.
		for (int i = 0; i < 2; i++) {
			try {
				session.createSender(new QueueImpl("nosuchqueue"));
				fail();
			} catch (InvalidDestinationException e) {
			}
		}
		// Closed at once, so the producer count is back to zero.
		session.createSender(queue).close();
	}

	// an object message per value, its body the value as text, with the value as int property
	void sendNumbered(QueueSession session, Queue to, String property, int... values) throws Exception {
		QueueSender sender = session.createSender(to);
		for (int i = 0; i < values.length; i++) {
			// The value goes both into the body and into the named int property, so selectors on
			// the property and checks on the body agree.
			ObjectMessage message = session.createObjectMessage(String.valueOf(values[i]));
			message.setIntProperty(property, values[i]);
			sender.send(message);
		}
		// Closing frees the single producer for the next createSender.
		sender.close();
	}

	static List bodies(Enumeration e) throws Exception {
		List list = new ArrayList();
		while (e.hasMoreElements())
			list.add(body((Message) e.nextElement()));
		return list;
	}

	// each enumeration starts again at the queue's first message
	@Test
	public void aBrowserListsTheMessagesInOrderWithoutTakingThem() throws Exception {
		QueueSession session = session(false, Session.AUTO_ACKNOWLEDGE);
		sendNumbered(session, queue, "n", 1, 2, 3);
		QueueBrowser browser = session.createBrowser(queue);
		assertEquals(Arrays.asList("1", "2", "3"), bodies(browser.getEnumeration()));
		// Browsing took nothing, so listing again yields the same three.
		assertEquals(Arrays.asList("1", "2", "3"), bodies(browser.getEnumeration()));
		// The selector "n > 1" leaves out message 1, whose property n is 1.
		assertEquals(Arrays.asList("2", "3"), bodies(session.createBrowser(queue, "n > 1").getEnumeration()));
		QueueReceiver receiver = session.createReceiver(queue);
		for (int i = 1; i <= 3; i++)
			assertEquals(String.valueOf(i), body(receiver.receive(5000)));
		// Once they are taken, a fresh enumeration from the same browser is empty.
		assertEquals(Arrays.asList(), bodies(browser.getEnumeration()));
		browser.close();
	}

	@Test
	public void aSelectorPicksTheMessagesAndAMalformedOneOrAnUnknownQueueIsRefused() throws Exception {
		QueueSession session = session(false, Session.AUTO_ACKNOWLEDGE);
		// Properties 2, 7, 4, 9: "prio > 5" matches 7 and 9, which arrive in send order; 2 and 4
		// stay on the queue for closeConnections to drain.
		sendNumbered(session, queue, "prio", 2, 7, 4, 9);
		QueueReceiver receiver = session.createReceiver(queue, "prio > 5");
		assertEquals("7", body(receiver.receive(5000)));
		assertEquals("9", body(receiver.receive(5000)));
		assertNull(receiver.receiveNoWait());
		try {
			// A malformed selector is refused when the receiver is created, not when it receives.
			session.createReceiver(queue, "a = = 1");
			fail();
		} catch (InvalidSelectorException e) {
		}
		try {
			session.createBrowser(queue, "a = = 1");
			fail();
		} catch (InvalidSelectorException e) {
		}
		try {
			// A browser on an unknown queue is refused as a sender is.
			session.createBrowser(new QueueImpl("nosuchqueue"));
			fail();
		} catch (InvalidDestinationException e) {
		}
	}

	static void assertSendFails(QueueSession session, Queue to) throws Exception {
		try {
			// The sender is created with a null queue, so the destination is given on send; the
			// send to the given queue is expected to fail.
			session.createSender(null).send(to, session.createObjectMessage("x"));
			fail();
		} catch (InvalidDestinationException e) {
		}
	}

	@Test
	public void aTemporaryQueueCarriesMessagesUntilDeletedOrItsConnectionCloses() throws Exception {
		QueueConnection connection = connect();
		connection.start();
		QueueSession first = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		QueueSession second = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		// The temporary queue is made on the first session and read from the second, both on one
		// connection.
		TemporaryQueue tmp = first.createTemporaryQueue();
		QueueReceiver receiver = second.createReceiver(tmp);
		sendNumbered(first, tmp, "n", 1);
		assertEquals("1", body(receiver.receive(5000)));
		tmp.delete();
		// After delete, a send to it from the other session fails.
		assertSendFails(second, tmp);
		QueueConnection other = connect();
		TemporaryQueue otherTmp = other.createQueueSession(false, Session.AUTO_ACKNOWLEDGE).createTemporaryQueue();
		// A temporary queue of another connection can be written to while that connection is open.
		sendNumbered(second, otherTmp, "n", 1);
		// Closing the owning connection removes its temporary queue, so the next send fails.
		other.close();
		assertSendFails(second, otherTmp);
	}

	// an existing queue's entry stays as it is
	@Test
	public void createQueueAddsAQueueToTheConfigurationWhenItIsNotDefined() throws Exception {
		Entity queues = null;
		// Finds the queues entity of the sys$queuemanager configuration; if that configuration is
		// absent queues stays null and the test fails at its first getEntity.
		Configuration[] configs = SwiftletManager.getInstance().getConfigurations();
		for (int i = 0; i < configs.length; i++)
			if (configs[i].getName().equals("sys$queuemanager"))
				queues = configs[i].getEntity("queues");
		QueueSession session = session(false, Session.AUTO_ACKNOWLEDGE);
		// newqueue is not among the queues written by startRouter.
		Queue created = session.createQueue("newqueue");
		sendNumbered(session, created, "n", 1);
		assertEquals("1", body(session.createReceiver(created).receive(5000)));
		// After createQueue the configuration holds an entry for newqueue.
		assertNotNull(queues.getEntity("newqueue"));
		Entity existing = queues.getEntity("testqueue");
		session.createQueue("testqueue");
		// assertSame requires the very same Entity object, not an equal replacement.
		assertSame(existing, queues.getEntity("testqueue"));
	}

	// fcqueue's flow control starts at 1 message: each send then waits 10 ms more than the one before
	@Test
	public void pastTheFlowControlStartSizeASendWaits() throws Exception {
		QueueSession session = session(false, Session.AUTO_ACKNOWLEDGE);
		QueueSender sender = session.createSender(new QueueImpl("fcqueue"));
		// This first send brings fcqueue to its flow control start size of 1; nothing receives
		// from it.
		sender.send(session.createObjectMessage("1"));
		long start = System.nanoTime();
		// The next five waits add up to 10 + 20 + 30 + 40 + 50 = 150 ms, the lower bound checked
		// below.
		for (int i = 0; i < 5; i++)
			sender.send(session.createObjectMessage("x"));
		// Nanoseconds divided by 1000000 give whole milliseconds.
		long took = (System.nanoTime() - start) / 1000000;
		assertTrue("took " + took, took >= 150);
		sender.close();
	}
}
