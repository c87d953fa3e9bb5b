package com.zalneno.router.swiftlets.mgmt;

import com.zalneno.admin.protocol.AdminProtocol;
import com.zalneno.mgmt.Entity;
import com.zalneno.swiftlet.SwiftletManager;
import com.zalneno.swiftlet.auth.AuthenticationException;
import com.zalneno.swiftlet.auth.AuthenticationSwiftlet;
import com.zalneno.swiftlet.topic.TopicManager;
import com.zalneno.swiftlet.trace.TraceSwiftlet;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileWriter;

import static org.junit.Assert.*;

public class MgmtSwiftletTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	SwiftletManager sm = SwiftletManager.getInstance();
	MgmtSwiftlet mgmt;
	File durables;

	static final String[] USERS = {"sys$authentication", "users"};

	@Before
	public void setUp() throws Exception {
		File f = tmp.newFile();
		FileWriter w = new FileWriter(f);
		String[] names = {"log", "trace", "threadpool", "timer", "authentication", "queuemanager", "topicmanager", "mgmt"};
		String[] classes = {"log.LogSwiftletImpl", "trace.TraceSwiftletImpl", "threadpool.ThreadpoolSwiftletImpl", "timer.TimerSwiftletImpl",
			"auth.AuthenticationSwiftletImpl", "queue.QueueManagerImpl", "topic.TopicManagerImpl", "mgmt.MgmtSwiftlet"};
		w.write("swiftlets.names=sys$" + String.join(",sys$", names) + "\n");
		for (int i = 0; i < names.length; i++)
			w.write("swiftlets.sys$" + names[i] + ".class=com.zalneno.router.swiftlets." + classes[i] + "\n");
		w.write("sys$trace.spaces.names=kernel\n"
			+ "sys$authentication.authentication.enabled=true\n"
			+ "sys$authentication.resourcelimitgroups.names=public\n"
			+ "sys$queuemanager.backstore.directory=" + tmp.newFolder().getPath() + "\n"
			+ "sys$queuemanager.queues.names=testqueue,replies\n"
			+ "sys$topicmanager.durablestore.directory=" + (durables = tmp.newFolder()).getPath() + "\n");
		w.close();
		sm.startRouter(f.getPath());
		mgmt = (MgmtSwiftlet) sm.getSwiftlet("sys$mgmt");
	}

	@After
	public void tearDown() {
		sm.shutdown();
	}

	@Test
	public void commandsChangeTheRunningRouter() throws Exception {
		TraceSwiftlet trace = (TraceSwiftlet) sm.getSwiftlet("sys$trace");
		assertNull(mgmt.execute(new String[]{"sys$trace", "spaces", "kernel"}, new String[]{"set", "enabled", "true"}));
		assertTrue(trace.getTraceSpace("kernel").enabled);

		AuthenticationSwiftlet auth = (AuthenticationSwiftlet) sm.getSwiftlet("sys$authentication");
		assertNull(mgmt.execute(USERS, new String[]{"add", "carol", "password", "pw"}));
		assertEquals("pw", auth.getPassword("carol"));
		// an entry added later has its commands too; no value sets null
		assertNull(mgmt.execute(new String[]{"sys$authentication", "users", "carol"}, new String[]{"set", "password"}));
		assertNull(auth.getPassword("carol"));
		assertNull(mgmt.execute(USERS, new String[]{"delete", "carol"}));
		try {
			auth.getPassword("carol");
			fail();
		} catch (AuthenticationException e) {
		}

		// delete on a dynamic list only where its swiftlet follows removals; add never there
		TopicManager topic = (TopicManager) sm.getSwiftlet("sys$topicmanager");
		topic.createDurable("c", "d", "t", null, false);
		assertEquals(1, durables.list().length);
		Entity usage = sm.getConfigurations()[6].getEntity("usage");
		assertNull(usage.getEntity("subscriber").getCommandRegistry().findCommand(new String[]{"delete"}));
		assertNull(usage.getEntity("durables").getCommandRegistry().findCommand(new String[]{"add"}));
		assertNull(mgmt.execute(new String[]{"sys$topicmanager", "usage", "durables"}, new String[]{"delete", "c$d"}));
		assertEquals(0, durables.list().length);
	}

	void assertError(String[] context, String[] cmdline, String reason) {
		String[] result = mgmt.execute(context, cmdline);
		assertEquals(AdminProtocol.ERROR, result[0]);
		assertTrue(result[1], result[1].contains(reason));
	}

	@Test
	public void faultyCommandsAnswerErrorAndChangeNothing() throws Exception {
		String[] group = {"sys$authentication", "resourcelimitgroups", "public"};
		assertError(group, new String[]{"set", "maxconsumers", "x"}, "x");
		assertError(group, new String[]{"set", "nosuch", "1"}, "nosuch");
		assertError(group, new String[]{"nosuch"}, "nosuch");
		assertError(new String[]{"sys$authentication", ".metadata"}, new String[]{"set", "name", "x"}, "read-only");
		assertError(new String[]{"sys$nosuch"}, new String[]{"set", "a", "b"}, "sys$nosuch");
		assertEquals(-1, ((Integer) sm.getConfigurations()[4].getEntity("resourcelimitgroups").getEntity("public").getProperty("maxconsumers").getValue()).intValue());

		assertNull(mgmt.execute(USERS, new String[]{"add", "dave"}));
		assertError(USERS, new String[]{"add", "dave"}, "dave");
		assertError(USERS, new String[]{"delete", "eve"}, "eve");
		String[] predicates = {"sys$trace", "spaces", "kernel", "predicates"};
		assertError(predicates, new String[]{"add", "p", "value", "%"}, "filename");
		assertNull(sm.getConfigurations()[1].getEntity("spaces").getEntity("kernel").getEntity("predicates").getEntity("p"));
	}
}
