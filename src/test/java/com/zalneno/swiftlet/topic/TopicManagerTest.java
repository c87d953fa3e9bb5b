/*
 * Tests how the topic manager keeps durable subscriptions as one key.durable file each under the
 * configured directory, and lists them as entities in durableList at startup. start() writes a
 * router file naming both that directory and the path of an older single-file store, so each start
 * also looks for that old store. When present it is read as a serialized map, split into per-key
 * files and renamed with an -old suffix. Tests shut the router down between starts, so whatever
 * the next start lists must have come from disk.
 */
package com.zalneno.swiftlet.topic;

import com.zalneno.mgmt.Entity;
import com.zalneno.mgmt.EntityList;
import com.zalneno.swiftlet.SwiftletException;
import com.zalneno.swiftlet.SwiftletManager;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.TreeSet;

import static org.junit.Assert.*;

public class TopicManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set by start() so assertions can look at the store directory and the old store path after
	 * the router is up.
	 */
	File dir, oldStore;

	/**
	 * Serializable only so it can be written into an old store; its class name is then rewritten
	 * so the object cannot be read back.
	 */
	static class Gone implements Serializable {
	}

	@After
	public void tearDown() {
		SwiftletManager.getInstance().shutdown();
	}

	TopicManager start() throws Exception {
		dir = new File(tmp.getRoot(), "store/durables");
		oldStore = new File(tmp.getRoot(), "durables.store");
		File f = new File(tmp.getRoot(), "router.properties");
		FileWriter w = new FileWriter(f);
		w.write("swiftlets.names=sys$log,sys$topicmanager\n"
			+ "swiftlets.sys$log.class=com.zalneno.router.swiftlets.log.LogSwiftletImpl\n"
			+ "swiftlets.sys$topicmanager.class=com.zalneno.router.swiftlets.topic.TopicManagerImpl\n"
			+ "sys$topicmanager.durablestore.directory=" + dir.getPath().replace('\\', '/') + "\n"
			+ "sys$topicmanager.durablestore.file=" + oldStore.getPath().replace('\\', '/') + "\n");
		w.close();
		SwiftletManager.getInstance().startRouter(f.getPath());
		return (TopicManager) SwiftletManager.getInstance().getSwiftlet("sys$topicmanager");
	}

	static String show(Entity e) {
		// Joins the six durable properties with spaces; a null value prints as null through string
		// concatenation.
		return e.getProperty("clientid").getValue() + " " + e.getProperty("durablename").getValue() + " "
			+ e.getProperty("topic").getValue() + " " + e.getProperty("selector").getValue() + " "
			+ e.getProperty("nolocal").getValue() + " " + e.getProperty("boundto").getValue();
	}

	@Test
	public void storedDurablesAreListedAtStartUntilTheirEntryIsRemoved() throws Exception {
		TopicManager tm = start();
		// Keys follow the clientid$durablename form and are also passed as the last constructor
		// argument, which show reads back as boundto.
		tm.saveDurable("c1$d1", new DurableSubscription("c1", "d1", "news", "prio > 3", true, "c1$d1"));
		tm.saveDurable("c2$d2", new DurableSubscription("c2", "d2", "sport", null, false, "c2$d2"));
		SwiftletManager.getInstance().shutdown();

		// The previous router was shut down, so durableList can only hold what the new start read
		// from the directory.
		EntityList list = start().durableList;
		// TreeSet sorts the keys, so the expected string does not depend on the map's iteration
		// order.
		assertEquals("[c1$d1, c2$d2]", new TreeSet(list.getEntities().keySet()).toString());
		assertEquals("c1 d1 news prio > 3 true c1$d1", show(list.getEntity("c1$d1")));
		// the management's delete removes the entry, and the durable with it
		list.removeEntity(list.getEntity("c2$d2"));
		// The file is gone straight after removeEntity, before any shutdown, so the delete reaches
		// disk at once.
		assertFalse(new File(dir, "c2$d2.durable").exists());
		SwiftletManager.getInstance().shutdown();
		assertEquals("[c1$d1]", new TreeSet(start().durableList.getEntities().keySet()).toString());
	}

	@Test
	public void oldStoreIsSplitIntoFilesAndRenamed() throws Exception {
		HashMap map = new HashMap();
		map.put("c1$d1", new DurableSubscription("c1", "d1", "news", null, false, "c1$d1"));
		map.put("c2$d2", new DurableSubscription("c2", "d2", "sport", "a = 1", true, "c2$d2"));
		// Writes the old format: a single serialized HashMap from key to DurableSubscription at
		// the path start() configures as durablestore.file.
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(tmp.getRoot(), "durables.store")));
		out.writeObject(map);
		out.close();

		EntityList list = start().durableList;
		assertTrue(new File(dir, "c1$d1.durable").isFile());
		assertTrue(new File(dir, "c2$d2.durable").isFile());
		// After migration nothing remains under the old name and the store is kept as
		// durables.store-old; the entity for c2$d2 carries its selector and nolocal value across.
		assertFalse(oldStore.exists());
		assertTrue(new File(oldStore.getPath() + "-old").isFile());
		assertEquals("c2 d2 sport a = 1 true c2$d2", show(list.getEntity("c2$d2")));
		SwiftletManager.getInstance().shutdown();
		// On this start no old store exists, so c1$d1 can only have come from its own file.
		assertNotNull(start().durableList.getEntity("c1$d1"));
		SwiftletManager.getInstance().shutdown();

		// an old store holding a class the router does not have stops the start with that cause, and stays
		map.put("c3$d3", new Gone());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		out = new ObjectOutputStream(bytes);
		out.writeObject(map);
		out.close();
		FileOutputStream file = new FileOutputStream(oldStore);
		// The serialized stream names the class as TopicManagerTest$Gone. Replacing $Gone with
		// $Lost keeps the recorded name length and points it at a class that does not exist.
		// ISO-8859-1 maps each byte to one char and back unchanged.
		file.write(bytes.toString("ISO-8859-1").replace("$Gone", "$Lost").getBytes("ISO-8859-1"));
		file.close();
		try {
			start();
			fail();
		} catch (SwiftletException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("ClassNotFoundException"));
		}
		// The failed read leaves durables.store under its own name, so it is neither renamed nor
		// split.
		assertTrue(oldStore.isFile());
	}
}
