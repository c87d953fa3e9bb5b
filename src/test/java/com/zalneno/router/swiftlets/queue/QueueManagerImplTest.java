/*
 * Starts a router with the log, threadpool, timer and queue manager swiftlets, keeping the queue
 * backstore in a temporary folder and adding each test's queue settings to the configuration.
 * Messages go in through push transactions and come out through pull transactions or registered
 * message processors. The files in the store's persistent and nonpersistent folders show what the
 * queue manager keeps on disk. A restart reuses the same store folder, and tearDown shuts the
 * router down after each test.
 */
package com.zalneno.router.swiftlets.queue;

import com.zalneno.jms.MapMessageImpl;
import com.zalneno.mgmt.Entity;
import com.zalneno.mgmt.EntityList;
import com.zalneno.swiftlet.SwiftletManager;
import com.zalneno.swiftlet.queue.MessageProcessor;
import com.zalneno.swiftlet.queue.QueueException;
import com.zalneno.swiftlet.queue.QueueHandlerClosedException;
import com.zalneno.swiftlet.queue.QueueManager;
import com.zalneno.swiftlet.queue.QueuePullTransaction;
import com.zalneno.swiftlet.queue.QueuePushTransaction;
import com.zalneno.swiftlet.queue.QueueReceiver;
import com.zalneno.swiftlet.queue.QueueTimeoutException;
import com.zalneno.swiftlet.queue.Selector;
import com.zalneno.swiftlet.queue.UnknownQueueException;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import javax.jms.DeliveryMode;
import javax.jms.Message;
import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

public class QueueManagerImplTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	QueueManager qm;
	File store;

	// records what the queue gives it
	static class Processor extends MessageProcessor {
		BlockingQueue results = new ArrayBlockingQueue(10);
		String index;

		Processor(Selector selector, long timeout) {
			super(selector, timeout);
		}

		public boolean isValid() { return true; }
		public boolean isLongRunner() { return false; }
		public String getDispatchToken() { return "test"; }
		public String getDescription() { return "test"; }
		public void stop() {}
		public void run() {}

		public void processMessage(String index, Message message) {
			// The index is kept so the test can acknowledge the delivered message by it.
			this.index = index;
			results.add(message);
		}

		public void processException(Exception e) {
			results.add(e);
		}

		Object next() throws Exception {
			// Returns null if nothing arrives within 5 s.
			return results.poll(5, TimeUnit.SECONDS);
		}
	}

	@After
	public void tearDown() {
		SwiftletManager.getInstance().shutdown();
	}

	void start(String queues) throws Exception {
		// Created only once per test, so a second start reads the store the first one left.
		if (store == null)
			store = tmp.newFolder("store");
		File f = tmp.newFile();
		FileWriter w = new FileWriter(f);
		// queues is appended as given, so each setting must end with a newline; an empty string
		// starts the manager with no queues.
		w.write("swiftlets.names=sys$log,sys$threadpool,sys$timer,sys$queuemanager\n"
			+ "swiftlets.sys$log.class=com.zalneno.router.swiftlets.log.LogSwiftletImpl\n"
			+ "swiftlets.sys$threadpool.class=com.zalneno.router.swiftlets.threadpool.ThreadpoolSwiftletImpl\n"
			+ "swiftlets.sys$timer.class=com.zalneno.router.swiftlets.timer.TimerSwiftletImpl\n"
			+ "swiftlets.sys$queuemanager.class=com.zalneno.router.swiftlets.queue.QueueManagerImpl\n"
			+ "sys$queuemanager.backstore.directory=" + store.getPath().replace('\\', '/') + "\n" + queues);
		w.close();
		SwiftletManager.getInstance().startRouter(f.getPath());
		qm = (QueueManager) SwiftletManager.getInstance().getSwiftlet("sys$queuemanager");
	}

	static MapMessageImpl message(String id, int deliveryMode, int priority, long expiration) throws Exception {
		MapMessageImpl m = new MapMessageImpl();
		m.setJMSMessageID(id);
		m.setJMSDeliveryMode(deliveryMode);
		m.setJMSPriority(priority);
		// An expiration of 0 means the message does not expire.
		m.setJMSExpiration(expiration);
		return m;
	}

	void send(String queue, Message[] messages) throws Exception {
		// All messages go in one transaction and become visible together at commit.
		QueuePushTransaction tx = qm.createQueueSender(queue, null).createTransaction();
		for (int i = 0; i < messages.length; i++)
			tx.putMessage(messages[i]);
		tx.commit();
	}

	void send(String queue, String id, int deliveryMode) throws Exception {
		send(queue, new Message[]{message(id, deliveryMode, 4, 0)});
	}

	// the ids of the messages there, taken in one transaction and committed
	String receiveAll(String queue) throws Exception {
		QueuePullTransaction tx = qm.createQueueReceiver(queue, null, null).createTransaction(false);
		StringBuffer b = new StringBuffer();
		// Takes messages until getMessage gives null, joining their ids with commas, e.g. "a,b";
		// an empty queue yields "".
		for (Message m; (m = tx.getMessage(0, null)) != null; )
			b.append(b.length() > 0 ? "," : "").append(m.getJMSMessageID());
		tx.commit();
		return b.toString();
	}

	@Test
	public void deliversByPriorityAndGivesRolledBackMessagesAgainAsRedelivered() throws Exception {
		start("sys$queuemanager.queues.names=testqueue\n");
		// low is sent first, yet high, with priority 9 against 1, is delivered first.
		send("testqueue", new Message[]{message("low", DeliveryMode.PERSISTENT, 1, 0), message("high", DeliveryMode.PERSISTENT, 9, 0)});
		QueueReceiver receiver = qm.createQueueReceiver("testqueue", null, null);
		QueuePullTransaction tx = receiver.createTransaction(true);
		assertEquals("high", tx.getMessage(0, null).getJMSMessageID());
		tx.rollback();
		// Rollback closes the transaction, so a new one is needed.
		assertTrue(tx.isClosed());
		tx = receiver.createTransaction(true);
		Message m = tx.getMessage(0, null);
		assertEquals("high", m.getJMSMessageID());
		assertTrue(m.getJMSRedelivered());
		// The second delivery of high is flagged redelivered and counted as delivery 2.
		assertEquals(2, m.getIntProperty("JMSXDeliveryCount"));
		assertEquals("low", tx.getMessage(0, null).getJMSMessageID());
		assertNull(tx.getMessage(0, null));
		tx.commit();
		assertEquals("", receiveAll("testqueue"));
		// Committing the received persistent messages removes their files from the store.
		assertEquals(0, new File(store, "persistent").list().length);
	}

	@Test
	public void keepsOnlyPersistentMessagesOverARestart() throws Exception {
		// testqueue's cache holds 2 messages, and pq stores every message as persistent whatever
		// its delivery mode.
		start("sys$queuemanager.queues.names=testqueue,pq\nsys$queuemanager.queues.testqueue.cache.size=2\n"
			+ "sys$queuemanager.queues.pq.persistence=persistent\n");
		File nonPersistent = new File(store, "nonpersistent");
		send("testqueue", "p", DeliveryMode.PERSISTENT);
		send("testqueue", "n1", DeliveryMode.NON_PERSISTENT);
		send("testqueue", "n2", DeliveryMode.NON_PERSISTENT);
		assertEquals(1, nonPersistent.list().length); // n2 did not fit in the cache
		Entity testqueue = ((QueueManagerImpl) qm).root.getEntity("queues").getEntity("testqueue");
		testqueue.getProperty("cache.size").setValue(Integer.valueOf(0));
		// Shrinking the cache to 0 moves n1 out too, so n1 and n2 both sit in nonpersistent.
		assertEquals(2, nonPersistent.list().length);
		send("pq", "made persistent", DeliveryMode.NON_PERSISTENT);
		String tmpQueue = qm.createTemporaryQueue();
		assertTrue(tmpQueue.startsWith("tmp$"));
		// Temporary queue names start with tmp$; t goes into such a queue, which does not survive
		// the restart.
		send(tmpQueue, "t", DeliveryMode.PERSISTENT);
		SwiftletManager.getInstance().shutdown();

		start("sys$queuemanager.queues.names=testqueue,pq\n");
		// Only the persistent p survives in testqueue; n1 and n2 are gone.
		assertEquals("p", receiveAll("testqueue"));
		assertEquals("made persistent", receiveAll("pq"));
		assertFalse(qm.isQueueDefined(tmpQueue));
		// No file is left for t, and receiving p and "made persistent" emptied the persistent
		// folder.
		assertEquals(0, new File(store, "persistent").list().length);
		assertEquals(0, nonPersistent.list().length);
	}

	@Test
	public void expiredMessagesAreNotDeliveredAndRemoved() throws Exception {
		// Cleanup runs every 100 ms on testqueue.
		start("sys$queuemanager.queues.names=testqueue\nsys$queuemanager.queues.testqueue.cleanup.interval=100\n");
		// old expired a millisecond before sending; soon expires one second after.
		send("testqueue", new Message[]{message("old", DeliveryMode.PERSISTENT, 4, System.currentTimeMillis() - 1),
			message("soon", DeliveryMode.PERSISTENT, 4, System.currentTimeMillis() + 1000)});
		File persistent = new File(store, "persistent");
		// Both are stored at commit, the expired one too.
		assertEquals(2, persistent.list().length);
		QueuePullTransaction tx = qm.createQueueReceiver("testqueue", null, null).createTransaction(false);
		// Only soon is handed out; old is skipped.
		assertEquals("soon", tx.getMessage(0, null).getJMSMessageID());
		assertNull(tx.getMessage(0, null));
		tx.rollback();
		// The rollback puts soon back; the loop waits up to 50 × 100 ms for the cleanup to remove
		// both files once soon has expired.
		for (int i = 0; i < 50 && persistent.list().length > 0; i++)
			Thread.sleep(100);
		assertEquals(0, persistent.list().length);
		assertEquals("", receiveAll("testqueue"));
	}

	@Test
	public void refusesACommitPastTheMaximum() throws Exception {
		// The queue holds at most 2 messages.
		start("sys$queuemanager.queues.names=testqueue\nsys$queuemanager.queues.testqueue.messages.maximum=2\n");
		QueuePushTransaction tx = qm.createQueueSender("testqueue", null).createTransaction();
		for (int i = 0; i < 3; i++)
			tx.putMessage(message("m" + i, DeliveryMode.NON_PERSISTENT, 4, 0));
		try {
			// Three messages exceed the maximum of 2, so the commit fails with a message naming
			// the limit.
			tx.commit();
			fail();
		} catch (QueueException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("2"));
		}
		send("testqueue", "a", DeliveryMode.NON_PERSISTENT);
		// The failed commit leaves the transaction open and empty: only b goes in now, making a
		// and b the two messages allowed.
		tx.putMessage(message("b", DeliveryMode.NON_PERSISTENT, 4, 0));
		tx.commit();
		try {
			// With two messages queued, even one further send is refused.
			send("testqueue", "c", DeliveryMode.NON_PERSISTENT);
			fail();
		} catch (QueueException e) {
		}
		assertEquals("a,b", receiveAll("testqueue"));
	}

	@Test
	public void processorsGetOneMatchingMessageATimeoutOrTheClose() throws Exception {
		start("sys$queuemanager.queues.names=testqueue\n");
		QueueReceiver receiver = qm.createQueueReceiver("testqueue", null, null);
		QueuePullTransaction tx = receiver.createTransaction(false);

		Processor timed = new Processor(null, 300);
		long start = System.currentTimeMillis();
		tx.registerMessageProcessor(timed);
		assertTrue(timed.next() instanceof QueueTimeoutException);
		// 290 leaves 10 ms of slack below the 300 ms timeout asked for.
		assertTrue(System.currentTimeMillis() - start >= 290);

		// Registered before any message is sent, with -1 in place of a timeout.
		Processor red = new Processor(new Selector("color = 'red' AND size > 2"), -1);
		tx.registerMessageProcessor(red);
		String[] colors = {"red", "blue", "red", "red"};
		// Only red3 and red4 match: red1 is too small and blue5 the wrong color.
		int[] sizes = {1, 5, 3, 4};
		for (int i = 0; i < colors.length; i++) {
			MapMessageImpl m = message(colors[i] + sizes[i], DeliveryMode.NON_PERSISTENT, 4, 0);
			m.setStringProperty("color", colors[i]);
			m.setIntProperty("size", sizes[i]);
			send("testqueue", new Message[]{m});
		}
		// red3 is the first matching message sent.
		assertEquals("red3", ((Message) red.next()).getJMSMessageID());
		assertEquals("red4", tx.getMessage(0, red.getSelector()).getJMSMessageID()); // red took one only
		assertNull(tx.getMessage(0, red.getSelector()));
		Processor any = new Processor(null, -1);
		tx.registerMessageProcessor(any);
		// red1 and blue5 are left, and red1 was sent first.
		assertEquals("red1", ((Message) any.next()).getJMSMessageID());
		tx.acknowledgeMessage(any.index); // and red3, red4, delivered before it
		// Rolling back after the acknowledgement leaves only blue5.
		tx.rollback();
		assertEquals("blue5", receiveAll("testqueue"));

		Processor waiting = new Processor(null, -1);
		receiver.createTransaction(false).registerMessageProcessor(waiting);
		// Closing the receiver answers the waiting processor with QueueHandlerClosedException
		// instead of a message.
		receiver.close();
		assertTrue(waiting.next() instanceof QueueHandlerClosedException);
	}

	@Test
	public void followsEntriesAddedToAndRemovedFromTheQueuesList() throws Exception {
		start("");
		EntityList queues = (EntityList) ((QueueManagerImpl) qm).root.getEntity("queues");
		// Adding an entry to the queues list creates a queue of that name at once.
		Entity entry = queues.createEntity();
		entry.setName("added");
		queues.addEntity(entry);
		QueueReceiver receiver = qm.createQueueReceiver("added", null, null);
		send("added", "m", DeliveryMode.PERSISTENT);
		// The persistent message has a file in the store.
		assertEquals(1, new File(store, "persistent").list().length);
		// Removing the entry deletes the queue with its stored message and closes its receivers.
		queues.removeEntity(entry);
		assertFalse(qm.isQueueDefined("added"));
		assertEquals(0, new File(store, "persistent").list().length);
		try {
			qm.createQueueSender("added", null);
			fail();
		} catch (UnknownQueueException e) {
		}
		try {
			receiver.createTransaction(false);
			fail();
		} catch (QueueHandlerClosedException e) {
		}
	}
}
