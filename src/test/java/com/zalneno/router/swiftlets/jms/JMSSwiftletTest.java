/*
 * Starts one router for the whole class, with a queue manager storing in a temporary folder and a
 * JMS swiftlet whose two listeners use free local ports, then drives it through client connections
 * and one raw socket. The tests cover password checks, refusal of requests sent before a login,
 * the host access list, the connection maximum, the usage entities a connection publishes, and a
 * JMSConsumer whose listener is removed while a message waits. The router and its limit of two
 * connections are shared by all tests, so each test closes everything it opens before it ends.
 */
package com.zalneno.router.swiftlets.jms;

import com.zalneno.jms.ObjectMessageImpl;
import com.zalneno.jms.QueueConnectionFactoryImpl;
import com.zalneno.jms.smqp.ConsumeMessageReply;
import com.zalneno.jms.smqp.CreateQueueRequest;
import com.zalneno.jms.smqp.KeepAliveRequest;
import com.zalneno.jms.smqp.SMQPFactory;
import com.zalneno.mgmt.Entity;
import com.zalneno.swiftlet.SwiftletManager;
import com.zalneno.swiftlet.auth.ActiveLogin;
import com.zalneno.swiftlet.auth.AuthenticationSwiftlet;
import com.zalneno.swiftlet.queue.QueueException;
import com.zalneno.swiftlet.queue.QueueManager;
import com.zalneno.swiftlet.queue.QueuePushTransaction;
import com.zalneno.swiftlet.queue.Selector;
import com.zalneno.tools.dump.Dumpable;
import com.zalneno.tools.dump.Dumpalizer;
import com.zalneno.tools.requestreply.Reply;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.Message;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TemporaryQueue;

import static org.junit.Assert.*;

// a router with authentication on, at most two connections, and a listener no local host may use
public class JMSSwiftletTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Rule
	public Timeout timeout = Timeout.seconds(30);

	static int open, closed;

	/**
	 * Binding port 0 lets the system pick a free port, which is read and released so the router
	 * can bind it.
	 */
	static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	@BeforeClass
	public static void startRouter() throws Exception {
		open = freePort();
		closed = freePort();
		File f = tmp.newFile();
		FileWriter w = new FileWriter(f);
		// Backslashes in the store path become slashes because the properties format reads a
		// backslash as an escape. The listener open admits 127.0.0.% and has a keep-alive interval
		// of 100; closed admits only 10.%, so a local client cannot use it.
		w.write("swiftlets.names=sys$log,sys$trace,sys$threadpool,sys$timer,sys$net,sys$authentication,sys$queuemanager,sys$jms\n"
			+ "swiftlets.sys$log.class=com.zalneno.router.swiftlets.log.LogSwiftletImpl\n"
			+ "swiftlets.sys$trace.class=com.zalneno.router.swiftlets.trace.TraceSwiftletImpl\n"
			+ "swiftlets.sys$threadpool.class=com.zalneno.router.swiftlets.threadpool.ThreadpoolSwiftletImpl\n"
			+ "swiftlets.sys$timer.class=com.zalneno.router.swiftlets.timer.TimerSwiftletImpl\n"
			+ "swiftlets.sys$net.class=com.zalneno.router.swiftlets.net.NetworkSwiftletImpl\n"
			+ "swiftlets.sys$authentication.class=com.zalneno.router.swiftlets.auth.AuthenticationSwiftletImpl\n"
			+ "swiftlets.sys$queuemanager.class=com.zalneno.router.swiftlets.queue.QueueManagerImpl\n"
			+ "swiftlets.sys$jms.class=com.zalneno.router.swiftlets.jms.JMSSwiftlet\n"
			+ "sys$authentication.authentication.enabled=true\n"
			+ "sys$authentication.users.names=alice\n"
			+ "sys$authentication.users.alice.password=secret\n"
			+ "sys$queuemanager.backstore.directory=" + tmp.newFolder("store").getPath().replace('\\', '/') + "\n"
			+ "sys$jms.maxconnections=2\n"
			+ "sys$jms.listeners.names=open,closed\n"
			+ "sys$jms.listeners.open.bindaddress=127.0.0.1\n"
			+ "sys$jms.listeners.open.port=" + open + "\n"
			+ "sys$jms.listeners.open.keepalive.interval=100\n"
			+ "sys$jms.listeners.open.hostaccesslist.names=10.%,127.0.0.%\n"
			+ "sys$jms.listeners.closed.bindaddress=127.0.0.1\n"
			+ "sys$jms.listeners.closed.port=" + closed + "\n"
			+ "sys$jms.listeners.closed.hostaccesslist.names=10.%\n");
		w.close();
		SwiftletManager.getInstance().startRouter(f.getPath());
	}

	@AfterClass
	public static void stopRouter() {
		SwiftletManager.getInstance().shutdown();
	}

	static QueueConnection connect(int port, String user, String password) throws Exception {
		return new QueueConnectionFactoryImpl("127.0.0.1", port).createQueueConnection(user, password);
	}

	@Test
	public void theRightPasswordLogsInAndAWrongOneOrAnUnknownUserNot() throws Exception {
		// Creating a session and a message shows that the connection works after the login, not
		// just that the connect call returned.
		QueueConnection connection = connect(open, "alice", "secret");
		connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE).createMapMessage();
		connection.close();
		// A wrong password, no password and an unknown user must each fail with
		// JMSSecurityException specifically, not with some other JMSException.
		String[][] refused = {{"alice", "wrong"}, {"alice", null}, {"mallory", "secret"}};
		for (int i = 0; i < refused.length; i++) {
			try {
				connect(open, refused[i][0], refused[i][1]);
				fail(refused[i][0] + "/" + refused[i][1]);
			} catch (JMSSecurityException e) {
			}
		}
	}

	// a plain socket is the first connection: the router sends it keep-alives (dump id 63), and refuses what it asks before a login
	@Test
	public void keepAlivesNothingBeforeTheLoginTheHostAccessListAndTheMaximumOfConnections() throws Exception {
		try {
			connect(closed, "alice", "secret");
			fail();
		} catch (JMSException e) {
		}
		Socket first = new Socket("127.0.0.1", open);
		DataInputStream in = new DataInputStream(first.getInputStream());
		assertEquals(63, in.readInt());
		// readContent takes the rest of the keep-alive after its id, leaving the stream at the
		// start of the next object.
		new KeepAliveRequest().readContent(in);
		Dumpalizer.dump(new DataOutputStream(first.getOutputStream()), new CreateQueueRequest("notloggedin"));
		Dumpable reply;
		// Keep-alives can arrive before the reply, so they are skipped until the first other
		// object, which must be the reply to the request sent before login.
		while ((reply = Dumpalizer.construct(in, new SMQPFactory())) instanceof KeepAliveRequest)
			;
		assertTrue(((Reply) reply).getException() instanceof JMSSecurityException);
		// The raw socket takes one of the two connections, so this one fills the maximum and the
		// next attempt is refused.
		QueueConnection second = connect(open, "alice", "secret");
		try {
			connect(open, "alice", "secret");
			fail();
		} catch (JMSException e) {
		}
		// The router sees the socket close only after some delay, so up to 50 attempts 100 ms
		// apart, about 5 seconds, wait for the freed slot.
		first.close();
		QueueConnection third = null;
		for (int i = 0; third == null && i < 50; i++) {
			try {
				third = connect(open, "alice", "secret");
			} catch (JMSException e) {
				Thread.sleep(100); // until the router has seen the socket close
			}
		}
		assertNotNull(third);
		third.close();
		second.close();
	}

	static Object value(Entity entity, String property) {
		return entity.getProperty(property).getValue();
	}

	/**
	 * Asserts that the entity has exactly one child and returns that child.
	 */
	static Entity only(Entity list) {
		assertEquals(1, list.getEntities().size());
		return (Entity) list.getEntities().values().iterator().next();
	}

	@Test
	public void aConnectionsUsageEntryShowsWhatItHasOpenWhileItIsOpen() throws Exception {
		// only(usage) below needs exactly one entry, which holds only if every other test has
		// closed its connections.
		Entity usage = ((JMSSwiftlet) SwiftletManager.getInstance().getSwiftlet("sys$jms")).config.getEntity("usage");
		QueueConnection connection = connect(open, "alice", "secret");
		connection.setClientID("c1");
		connection.start();
		QueueSession session = connection.createQueueSession(false, Session.CLIENT_ACKNOWLEDGE);
		// The second session is transacted so it can be told apart; the checks below expect the
		// sessions in the order they were created.
		connection.createQueueSession(true, Session.AUTO_ACKNOWLEDGE);
		TemporaryQueue tmp = session.createTemporaryQueue();
		QueueReceiver receiver = session.createReceiver(tmp, "n > 1");
		session.createSender(tmp);
		session.createBrowser(tmp, "n < 1");

		Entity entry = only(usage);
		assertEquals("alice", value(entry, "username"));
		assertEquals("c1", value(entry, "clientid"));
		assertEquals(Boolean.TRUE, value(entry, "started"));
		assertNotNull(value(entry, "logintime"));
		assertEquals(tmp.getQueueName(), only(entry.getEntity("tempqueues")).getName());
		Iterator sessions = entry.getEntity("sessions").getEntities().values().iterator();
		Entity s = (Entity) sessions.next();
		assertEquals(Boolean.FALSE, value(s, "transacted"));
		assertEquals("CLIENT_ACKNOWLEDGE", value(s, "acknowledgemode"));
		assertEquals(Boolean.TRUE, value((Entity) sessions.next(), "transacted"));
		assertEquals("n > 1", value(only(s.getEntity("receiver")), "selector"));
		assertEquals(tmp.getQueueName(), value(only(s.getEntity("sender")), "queue"));
		assertEquals("n < 1", value(only(s.getEntity("browser")), "selector"));
		// Closing the receiver, deleting the temporary queue and closing the connection must each
		// remove their entry at once, as the size checks right after them require.
		receiver.close();
		assertEquals(0, s.getEntity("receiver").getEntities().size());
		tmp.delete();
		assertEquals(0, entry.getEntity("tempqueues").getEntities().size());
		connection.close();
		assertEquals(0, usage.getEntities().size());
	}

	// the listener is removed while its message waits for the consumer pool: neither that message nor a
	// failure's new registration reaches a listener, and the next message goes to a receive
	@Test
	public void aRemovedListenerGetsNoMessageAndAReceiveTheNext() throws Exception {
		final List sent = new ArrayList();
		// The connection is always reported as started, and each delivery is recorded as a string
		// instead of being sent, so the test sees whether a message went to a receive or to a
		// listener.
		JMSConsumerManager session = new JMSConsumerManager() {
			public boolean isConnectionStarted() {
				return true;
			}

			public void sendConsumeMessageReply(JMSConsumer consumer, ConsumeMessageReply reply, Message message) {
				sent.add("received " + (message != null));
			}

			public void sendMessage(int clientDispatchId, int clientListenerId, int consumerId, String msgIndex, Message message) {
				sent.add("to listener " + clientDispatchId);
			}
		};
		QueueManager qm = (QueueManager) SwiftletManager.getInstance().getSwiftlet("sys$queuemanager");
		String queue = qm.createTemporaryQueue();
		ActiveLogin login = ((AuthenticationSwiftlet) SwiftletManager.getInstance().getSwiftlet("sys$authentication")).createActiveLogin("alice");
		JMSConsumer consumer = new JMSConsumer("test", session, 0, new Selector(null), login, queue);
		// A message is placed in consumer.message and the listener is removed before run is
		// called, which matches a message still waiting for the consumer pool.
		consumer.setMessageListener(1, 1);
		consumer.message = new ObjectMessageImpl();
		consumer.removeMessageListener();
		consumer.run();
		consumer.processException(new QueueException("failed"));
		QueuePushTransaction t = qm.createQueueSender(queue, login).createTransaction();
		t.putMessage(new ObjectMessageImpl());
		t.commit();
		// The pause gives any asynchronous delivery of the committed message time to reach sent,
		// which must stay empty.
		Thread.sleep(300);
		assertEquals("[]", sent.toString());
		// An explicit consume now takes the queued message and reports it with a non-null message.
		consumer.consumeMessage(new ConsumeMessageReply(), 0);
		assertEquals("[received true]", sent.toString());
		// The consumer and its temporary queue are removed so the shared router keeps nothing for
		// later tests.
		consumer.close();
		qm.deleteTemporaryQueue(queue);
	}
}
