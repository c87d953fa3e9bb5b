/*
 * Starts a full router from a generated configuration with ten swiftlets and a JMS listener on a
 * free local port. It then drives the management swiftlet in two ways. Over JMS, requests go to
 * the management queue, and route info, pushed updates and command results are read from a reply
 * queue. Directly, commands run through its execute method. Each test gets a fresh router in setUp
 * and a shutdown in tearDown, so no change reaches another test. The helpers request, next, update
 * and result share one session and expect replies in the order the swiftlet sends them.
 */
package com.zalneno.router.swiftlets.mgmt;

import com.zalneno.admin.protocol.AdminProtocol;
import com.zalneno.admin.protocol.MgmtUpdate;
import com.zalneno.jms.QueueConnectionFactoryImpl;
import com.zalneno.jms.QueueImpl;
import com.zalneno.mgmt.Entity;
import com.zalneno.swiftlet.SwiftletManager;
import com.zalneno.swiftlet.auth.AuthenticationException;
import com.zalneno.swiftlet.auth.AuthenticationSwiftlet;
import com.zalneno.swiftlet.trace.TraceSwiftlet;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.util.List;

import javax.jms.DeliveryMode;
import javax.jms.InvalidDestinationException;
import javax.jms.ObjectMessage;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;

import static org.junit.Assert.*;

public class MgmtSwiftletTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	@Rule
	public Timeout timeout = Timeout.seconds(60);
	/**
	 * The manager is the process-wide instance, so tearDown must shut it down before the next test
	 * can start a router again.
	 */
	SwiftletManager sm = SwiftletManager.getInstance();
	MgmtSwiftlet mgmt;
	File store;
	int port;
	QueueConnection connection;
	QueueSession session;

	/**
	 * Context path of the user list in sys$authentication, passed to execute as the entity to act
	 * on.
	 */
	static final String[] USERS = {"sys$authentication", "users"};

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; the socket is closed at once so the router's
		// JMS listener can bind it.
		ServerSocket s = new ServerSocket(0);
		port = s.getLocalPort();
		s.close();
		File f = tmp.newFile();
		FileWriter w = new FileWriter(f);
		// names and classes are paired by index; the same order fixes each swiftlet's
		// configuration index, so index 6 below is sys$queuemanager and index 5
		// sys$authentication.
		String[] names = {"log", "trace", "threadpool", "timer", "net", "authentication", "queuemanager", "topicmanager", "jms", "mgmt"};
		String[] classes = {"log.LogSwiftletImpl", "trace.TraceSwiftletImpl", "threadpool.ThreadpoolSwiftletImpl", "timer.TimerSwiftletImpl",
			"net.NetworkSwiftletImpl", "auth.AuthenticationSwiftletImpl", "queue.QueueManagerImpl", "topic.TopicManagerImpl", "jms.JMSSwiftlet",
			"mgmt.MgmtSwiftlet"};
		// The join puts sys$ before every name, giving "sys$log,sys$trace,...,sys$mgmt".
		w.write("router.name=mgmtrouter\nswiftlets.names=sys$" + String.join(",sys$", names) + "\n");
		for (int i = 0; i < names.length; i++)
			w.write("swiftlets.sys$" + names[i] + ".class=com.zalneno.router.swiftlets." + classes[i] + "\n");
		// Paths are written with forward slashes, and the veto check below applies the same
		// replace before comparing; replies takes the answers, and r2 serves as an explorer's
		// reply queue that later gets deleted.
		w.write("sys$trace.spaces.names=kernel\n"
			+ "sys$authentication.resourcelimitgroups.names=public\n"
			+ "sys$queuemanager.backstore.directory=" + (store = tmp.newFolder()).getPath().replace('\\', '/') + "\n"
			+ "sys$queuemanager.queues.names=testqueue,replies,r2\n"
			+ "sys$topicmanager.durablestore.directory=" + tmp.newFolder().getPath().replace('\\', '/') + "\n"
			+ "sys$jms.listeners.names=plain\n"
			+ "sys$jms.listeners.plain.bindaddress=127.0.0.1\n"
			+ "sys$jms.listeners.plain.port=" + port + "\n");
		w.close();
		// The router must be running before sys$mgmt can be looked up and before a client can
		// connect to the listener port.
		sm.startRouter(f.getPath());
		mgmt = (MgmtSwiftlet) sm.getSwiftlet("sys$mgmt");
		connection = new QueueConnectionFactoryImpl("127.0.0.1", port).createQueueConnection();
		session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		// Until start is called the connection delivers nothing to the receivers that next
		// creates.
		connection.start();
	}

	@After
	public void tearDown() throws Exception {
		// The client connection closes first, while the listener it talks to is still up.
		connection.close();
		sm.shutdown();
	}

	// a request to the management queue, answered on the reply queue with the path as correlation id
	void request(String type, String replyTo, String path, String... cmdline) throws Exception {
		// The command line travels as the object body, an empty array when no words are given.
		ObjectMessage m = session.createObjectMessage(cmdline);
		m.setStringProperty(AdminProtocol.MSG_TYPE, type);
		if (path != null)
			m.setStringProperty(AdminProtocol.MGMT_TREEPATH_PROP, path);
		// The path doubles as correlation id, which result compares against; a null path, as for
		// route info, leaves the tree path property unset and the id null.
		m.setJMSCorrelationID(path);
		m.setJMSReplyTo(new QueueImpl(replyTo));
		QueueSender sender = session.createSender(new QueueImpl(AdminProtocol.MGMT_QUEUE));
		sender.send(m);
		sender.close();
	}

	// skips the updates of sys$jms's usage list, which each sender and receiver here makes
	ObjectMessage next(String queue, String type) throws Exception {
		// A new receiver per call; each one, like each sender, changes sys$jms's usage list and so
		// sets off more of the updates skipped below.
		QueueReceiver receiver = session.createReceiver(new QueueImpl(queue));
		ObjectMessage m;
		// Waits up to 5 s per message and discards only updates whose tree path starts at sys$jms;
		// any other message ends the loop and must have the expected type, null for plain messages
		// that carry no type property.
		do
			m = (ObjectMessage) receiver.receive(5000);
		while (AdminProtocol.MGMT_UPDATE.equals(m.getStringProperty(AdminProtocol.MSG_TYPE)) && ((MgmtUpdate) m.getObject()).getTreePath()[0].equals("sys$jms"));
		receiver.close();
		assertEquals(type, m.getStringProperty(AdminProtocol.MSG_TYPE));
		return m;
	}

	MgmtUpdate update(String operation, String path) throws Exception {
		// The next message on replies must be an update with this operation on the slash-joined
		// tree path, e.g. "sys$queuemanager/queues" for an add to the queue list.
		ObjectMessage m = next("replies", AdminProtocol.MGMT_UPDATE);
		assertEquals(operation, m.getStringProperty(AdminProtocol.MGMT_OPERATION_PROP));
		MgmtUpdate u = (MgmtUpdate) m.getObject();
		assertEquals(path, String.join("/", u.getTreePath()));
		return u;
	}

	String[] result(String path) throws Exception {
		// A command's answer comes back with the request type and its path as correlation id; the
		// body is null on success, or an array whose first item is ERROR and second the reason.
		ObjectMessage m = next("replies", AdminProtocol.COMMAND_REQUEST);
		assertEquals(path, m.getJMSCorrelationID());
		return (String[]) m.getObject();
	}

	@Test
	public void aConnectingClientIsPushedUnderUsage() throws Exception {
		// A route info request registers replies as an explorer, so later changes are pushed
		// there.
		request(AdminProtocol.ROUTEINFO_REQUEST, "replies", null);
		next("replies", AdminProtocol.ROUTEINFO_REPLY);
		QueueConnection other = new QueueConnectionFactoryImpl("127.0.0.1", port).createQueueConnection();
		// A plain receiver here, since next would skip the very sys$jms update this test looks
		// for; the loop stops at the add on sys$jms/usage or after 5 s with no message.
		QueueReceiver receiver = session.createReceiver(new QueueImpl("replies"));
		boolean added = false;
		for (ObjectMessage m; !added && (m = (ObjectMessage) receiver.receive(5000)) != null; )
			added = AdminProtocol.MGMT_OPERATION_ENTITY_ADD.equals(m.getStringProperty(AdminProtocol.MGMT_OPERATION_PROP))
				&& String.join("/", ((MgmtUpdate) m.getObject()).getTreePath()).equals("sys$jms/usage");
		other.close();
		assertTrue(added);
	}

	@Test
	public void managementQueueAnswersRouteInfoAndCommandsAndPushesUpdates() throws Exception {
		request(AdminProtocol.ROUTEINFO_REQUEST, "replies", null);
		ObjectMessage info = next("replies", AdminProtocol.ROUTEINFO_REPLY);
		assertEquals("mgmtrouter", info.getStringProperty(AdminProtocol.MGMT_ROUTERNAME_PROP));
		List configs = (List) info.getObject();
		// One configuration per swiftlet: index 9 is sys$mgmt, the last listed, and index 6
		// sys$queuemanager, whose queue list offers an add command.
		assertEquals(10, configs.size());
		assertEquals("sys$mgmt", ((Entity) configs.get(9)).getName());
		assertNotNull(((Entity) configs.get(6)).getEntity("queues").getCommandRegistry().findCommand(new String[]{"add"}));

		// three non-persistent messages in testqueue's cache; with size 1 two go to the store
		QueueSender sender = session.createSender(new QueueImpl("testqueue"));
		for (int i = 0; i < 3; i++)
			sender.send(session.createObjectMessage("m"), DeliveryMode.NON_PERSISTENT, 4, 0);
		String testqueue = "sys$queuemanager/queues/testqueue";
		// The property change update reaches the explorer before the command's result, so update
		// is read first.
		request(AdminProtocol.COMMAND_REQUEST, "replies", testqueue, "set", "cache.size", "1");
		MgmtUpdate u = update(AdminProtocol.MGMT_OPERATION_PROP_CHANGE, testqueue);
		assertEquals(MgmtUpdate.PROPERTY_CHANGE, u.getType());
		assertEquals("cache.size", u.getName());
		assertEquals(1, u.getValue());
		// two changes of one property without a tree path are equal
		assertTrue(new MgmtUpdate(MgmtUpdate.PROPERTY_CHANGE, null, "x", 1).equals(new MgmtUpdate(MgmtUpdate.PROPERTY_CHANGE, null, "x", 2)));
		// Of the three cached messages one fits a cache of size 1, so 3 - 1 = 2 files appear in
		// the nonpersistent store.
		assertNull(result(testqueue));
		assertEquals(2, new File(store, "nonpersistent").list().length);

		String queues = "sys$queuemanager/queues";
		request(AdminProtocol.COMMAND_REQUEST, "replies", queues, "add", "q2");
		// Add and delete each push an update naming the entry, then answer with a null result.
		assertEquals("q2", update(AdminProtocol.MGMT_OPERATION_ENTITY_ADD, queues).getName());
		assertNull(result(queues));
		sender = session.createSender(new QueueImpl("q2"));
		sender.send(session.createObjectMessage("in q2"));
		sender.close();
		// The plain message has no type property, hence null as the expected type.
		assertEquals("in q2", next("q2", null).getObject());
		request(AdminProtocol.COMMAND_REQUEST, "replies", queues, "delete", "q2");
		assertEquals("q2", update(AdminProtocol.MGMT_OPERATION_ENTITY_REMOVE, queues).getName());
		assertNull(result(queues));
		try {
			// Once q2 is deleted the destination is unknown, so creating a sender fails.
			session.createSender(new QueueImpl("q2"));
			fail();
		} catch (InvalidDestinationException e) {
		}

		// a veto answers its reason and changes nothing: no update comes before the result
		request(AdminProtocol.COMMAND_REQUEST, "replies", "sys$queuemanager", "set", "backstore.directory", "/no/such/dir");
		String[] r = result("sys$queuemanager");
		assertEquals(AdminProtocol.ERROR, r[0]);
		assertEquals("Directory doesn't exists: /no/such/dir", r[1]);
		// The configured directory still holds the store folder's path.
		assertEquals(store.getPath().replace('\\', '/'), ((Entity) configs.get(6)).getProperty("backstore.directory").getValue());

		// an explorer whose reply queue is gone is dropped
		request(AdminProtocol.ROUTEINFO_REQUEST, "r2", null);
		// r2 now holds an explorer registration next to replies.
		next("r2", AdminProtocol.ROUTEINFO_REPLY);
		assertTrue(mgmt.explorers.contains("r2"));
		// Deleting r2 removes the queue the second explorer listens on, so pushing this removal
		// can no longer reach it.
		request(AdminProtocol.COMMAND_REQUEST, "replies", queues, "delete", "r2");
		update(AdminProtocol.MGMT_OPERATION_ENTITY_REMOVE, queues);
		assertNull(result(queues));
		// Of the two explorers only replies is left.
		assertEquals(1, mgmt.explorers.size());
	}

	@Test
	public void commandsChangeTheRunningRouter() throws Exception {
		TraceSwiftlet trace = (TraceSwiftlet) sm.getSwiftlet("sys$trace");
		// execute takes the entity path as an array plus the command words, and returns null on
		// success; the enabled flag shows at once on the running trace swiftlet.
		assertNull(mgmt.execute(new String[]{"sys$trace", "spaces", "kernel"}, new String[]{"set", "enabled", "true"}));
		assertTrue(trace.getTraceSpace("kernel").enabled);

		AuthenticationSwiftlet auth = (AuthenticationSwiftlet) sm.getSwiftlet("sys$authentication");
		// add takes the new entry's name followed by property name and value pairs.
		assertNull(mgmt.execute(USERS, new String[]{"add", "carol", "password", "pw"}));
		assertEquals("pw", auth.getPassword("carol"));
		// an entry added later has its commands too; no value sets null
		assertNull(mgmt.execute(new String[]{"sys$authentication", "users", "carol"}, new String[]{"set", "password"}));
		assertNull(auth.getPassword("carol"));
		assertNull(mgmt.execute(USERS, new String[]{"delete", "carol"}));
		try {
			// Once carol is deleted the swiftlet no longer knows the user, and getPassword throws.
			auth.getPassword("carol");
			fail();
		} catch (AuthenticationException e) {
		}

		// delete on a dynamic list only where its swiftlet follows removals; add never there
		Entity usage = sm.getConfigurations()[7].getEntity("usage");
		assertNull(usage.getEntity("subscriber").getCommandRegistry().findCommand(new String[]{"delete"}));
		assertNotNull(usage.getEntity("durables").getCommandRegistry().findCommand(new String[]{"delete"}));
		assertNull(usage.getEntity("durables").getCommandRegistry().findCommand(new String[]{"add"}));
	}

	void assertError(String[] context, String[] cmdline, String reason) {
		// result[1] is also the failure message, so a mismatch shows the whole reason.
		String[] result = mgmt.execute(context, cmdline);
		assertEquals(AdminProtocol.ERROR, result[0]);
		assertTrue(result[1], result[1].contains(reason));
	}

	@Test
	public void faultyCommandsAnswerErrorAndChangeNothing() throws Exception {
		String[] group = {"sys$authentication", "resourcelimitgroups", "public"};
		// A non-numeric value, an unknown property, an unknown command, a read-only entity and an
		// unknown swiftlet each fail with a reason naming the offending part.
		assertError(group, new String[]{"set", "maxconsumers", "x"}, "x");
		assertError(group, new String[]{"set", "nosuch", "1"}, "nosuch");
		assertError(group, new String[]{"nosuch"}, "nosuch");
		assertError(new String[]{"sys$authentication", ".metadata"}, new String[]{"set", "name", "x"}, "read-only");
		assertError(new String[]{"sys$nosuch"}, new String[]{"set", "a", "b"}, "sys$nosuch");
		// maxconsumers still holds -1, so none of the failed sets was applied.
		assertEquals(-1, sm.getConfigurations()[5].getEntity("resourcelimitgroups").getEntity("public").getProperty("maxconsumers").getValue());

		assertNull(mgmt.execute(USERS, new String[]{"add", "dave"}));
		// A second add of the same name and a delete of an absent entry both fail.
		assertError(USERS, new String[]{"add", "dave"}, "dave");
		assertError(USERS, new String[]{"delete", "eve"}, "eve");
		String[] predicates = {"sys$trace", "spaces", "kernel", "predicates"};
		// A predicate value of "%" is refused with a reason about the filename, and no entry p is
		// left behind.
		assertError(predicates, new String[]{"add", "p", "value", "%"}, "filename");
		assertNull(sm.getConfigurations()[1].getEntity("spaces").getEntity("kernel").getEntity("predicates").getEntity("p"));
	}
}
