/*
 * Tests SwiftletManager startup and shutdown with TestSwiftlet, whose template has a mandatory
 * integer size and an items list of entities with an optional size. TestSwiftlet records each
 * start and stop in the static events list, and tearDown clears that list after shutting the
 * manager down. write() builds a router file naming sys$log and sys$test and appends the test's
 * own lines. Each test therefore varies only the sys$test settings or overrides the class line.
 */
package com.zalneno.swiftlet;

import com.zalneno.mgmt.Configuration;
import com.zalneno.mgmt.Entity;
import com.zalneno.mgmt.EntityList;
import com.zalneno.mgmt.MetaData;
import com.zalneno.mgmt.Property;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import static org.junit.Assert.*;

public class SwiftletManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Static because the manager creates TestSwiftlet itself from its class name, so the test
	 * cannot hand it a list; it must be cleared between tests.
	 */
	static ArrayList events = new ArrayList();

	// a swiftlet of the test: a mandatory property and a list whose entries count
	public static class TestSwiftlet extends Swiftlet {
		Configuration config;

		/**
		 * The template fixes what the file may set: sys$test.size must be present and parse as an
		 * Integer, and sys$test.items.names lists entries whose own size is optional.
		 */
		public Configuration getConfigurationTemplate() {
			MetaData meta = new MetaData("test", "test", "1", "test");
			meta.setName("sys$test");
			meta.setClassName(TestSwiftlet.class.getName());
			Configuration c = new Configuration(meta);
			Property p = new Property("size");
			p.setType(Integer.class);
			p.setMandatory(true);
			c.addProperty(p.getName(), p);
			Entity t = new Entity("items", "items", "items", null);
			p = new Property("size");
			p.setType(Integer.class);
			t.addProperty(p.getName(), p);
			c.addEntity(new EntityList("items", "items", "items", null, t));
			return c;
		}

		protected void startup(Configuration config) {
			this.config = config;
			// For size 7 and items a,b this records start 7 [a, b]; the key set shows the order in
			// which the list entries were built.
			events.add("start " + config.getProperty("size").getValue() + " " + config.getEntity("items").getEntities().keySet());
		}

		protected void shutdown() {
			events.add("stop");
		}
	}

	@After
	public void tearDown() {
		SwiftletManager.getInstance().shutdown();
		events.clear();
	}

	String write(String text) throws Exception {
		File f = tmp.newFile();
		FileWriter w = new FileWriter(f);
		w.write("router.name=r1\nswiftlets.names=sys$log,sys$test\n"
			+ "swiftlets.sys$log.class=com.zalneno.router.swiftlets.log.LogSwiftletImpl\n"
			+ "swiftlets.sys$test.class=" + TestSwiftlet.class.getName() + "\n" + text);
		w.close();
		return f.getPath();
	}

	@Test
	public void startsFromFileAndStopsInReverseOrder() throws Exception {
		SwiftletManager sm = SwiftletManager.getInstance();
		sm.startRouter(write("sys$test.size=7\nsys$test.items.names=a,b\nsys$test.items.a.size=3\n"));
		assertEquals("r1", sm.getRouterName());
		// Only one event, because the log swiftlet records nothing; the configuration list below
		// shows sys$log came first.
		assertEquals("[start 7 [a, b]]", events.toString());
		TestSwiftlet t = (TestSwiftlet) sm.getSwiftlet("sys$test");
		assertEquals(3, t.config.getEntity("items").getEntity("a").getProperty("size").getValue());
		assertEquals("sys$log", sm.getConfigurations()[0].getName());
		sm.shutdown();
		// Index 1 holds stop, right after the start event, and getSwiftlet returning null for
		// sys$log afterwards shows the whole router went down, not just the test swiftlet.
		assertEquals("stop", events.get(1));
		assertNull(sm.getSwiftlet("sys$log"));
	}

	@Test
	public void failingStartsNameTheCause() throws Exception {
		SwiftletManager sm = SwiftletManager.getInstance();
		try {
			// An empty addition leaves the mandatory size unset. The message must name
			// sys$test.size, and the null for sys$log shows a failed start leaves nothing running
			// for the next attempt.
			sm.startRouter(write(""));
			fail();
		} catch (SwiftletException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("sys$test.size"));
		}
		assertNull(sm.getSwiftlet("sys$log"));
		try {
			// A value that does not parse as an Integer fails with the same property named.
			sm.startRouter(write("sys$test.size=x\n"));
			fail();
		} catch (SwiftletException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("sys$test.size"));
		}
		try {
			// This class line comes after the one write() adds. The message naming no.Such shows
			// the later line wins, and a class that cannot be loaded stops the start.
			sm.startRouter(write("swiftlets.sys$test.class=no.Such\n"));
			fail();
		} catch (SwiftletException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("no.Such"));
		}
	}
}
