/*
 * Starts one router with the log, trace, threadpool, timer and network swiftlets for the whole
 * class, and tests TCP listeners and connectors over loopback. Each test creates a listener or
 * connector whose ConnectionListener records every connect and disconnect in blocking queues.
 * Unless told otherwise, that listener gives the connection an Echo handler. The test then talks
 * to it with plain sockets exchanging four-byte ints. Every test removes its listener or connector
 * at the end, since the router stays up until stopRouter.
 */
package com.zalneno.router.swiftlets.net;

import com.zalneno.swiftlet.SwiftletManager;
import com.zalneno.swiftlet.net.Connection;
import com.zalneno.swiftlet.net.ConnectionVetoException;
import com.zalneno.swiftlet.net.ConnectorMetaData;
import com.zalneno.swiftlet.net.InboundHandler;
import com.zalneno.swiftlet.net.ListenerMetaData;
import com.zalneno.swiftlet.net.NetworkSwiftlet;
import com.zalneno.swiftlet.net.event.ConnectionListener;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

public class NetworkSwiftletImplTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	/**
	 * Class name of the socket factory handed to every listener and connector metadata.
	 */
	static final String PLAIN = "com.zalneno.net.PlainSocketFactory";
	static NetworkSwiftlet net;

	@BeforeClass
	public static void startRouter() throws Exception {
		File f = tmp.newFile();
		FileWriter w = new FileWriter(f);
		w.write("swiftlets.names=sys$log,sys$trace,sys$threadpool,sys$timer,sys$net\n"
			+ "swiftlets.sys$log.class=com.zalneno.router.swiftlets.log.LogSwiftletImpl\n"
			+ "swiftlets.sys$trace.class=com.zalneno.router.swiftlets.trace.TraceSwiftletImpl\n"
			+ "swiftlets.sys$threadpool.class=com.zalneno.router.swiftlets.threadpool.ThreadpoolSwiftletImpl\n"
			+ "swiftlets.sys$timer.class=com.zalneno.router.swiftlets.timer.TimerSwiftletImpl\n"
			+ "swiftlets.sys$net.class=com.zalneno.router.swiftlets.net.NetworkSwiftletImpl\n");
		w.close();
		SwiftletManager.getInstance().startRouter(f.getPath());
		net = (NetworkSwiftlet) SwiftletManager.getInstance().getSwiftlet("sys$net");
	}

	@AfterClass
	public static void stopRouter() {
		SwiftletManager.getInstance().shutdown();
	}

	// the test's side of a swiftlet: gives each connection its own echo handler, or vetoes it
	static class Listener implements ConnectionListener {
		/**
		 * volatile because the test thread flips these while the network swiftlet's threads read
		 * them.
		 */
		volatile boolean veto = false, handler = true, failOnDisconnect = false;
		BlockingQueue connected = new LinkedBlockingQueue(), disconnected = new LinkedBlockingQueue();

		public void connected(Connection connection) throws ConnectionVetoException {
			// Recorded before the veto, so a vetoed connection still shows up in connected.
			connected.add(connection);
			if (veto)
				throw new ConnectionVetoException("not wanted");
			if (handler)
				connection.setInboundHandler(new Echo(connection));
		}

		public void disconnected(Connection connection) {
			// Recorded before the throw, so the test sees the disconnect even when
			// failOnDisconnect is set.
			disconnected.add(connection);
			if (failOnDisconnect)
				throw new IllegalStateException("failed");
		}
	}

	// answers each int with the same int, or -1 if it came from another connection
	static class Echo implements InboundHandler {
		Connection own;

		Echo(Connection own) {
			this.own = own;
		}

		public void dataAvailable(Connection connection, InputStream in) throws IOException {
			// readInt blocks for exactly four bytes; the reply always goes out on the handler's
			// own connection.
			int i = new DataInputStream(in).readInt();
			DataOutputStream out = new DataOutputStream(own.getOutputStream());
			// Writing -1 when data comes from another connection lets a test see a handler fed the
			// wrong connection's input.
			out.writeInt(connection == own ? i : -1);
			out.flush();
		}
	}

	static int freePort() throws IOException {
		// Binds a system-chosen loopback port and frees it again, so the caller can hand that port
		// number to the router.
		ServerSocket s = new ServerSocket(0, 50, LOOPBACK);
		s.close();
		return s.getLocalPort();
	}

	static Socket client(int port) throws IOException {
		Socket s = new Socket(LOOPBACK, port);
		// A 5 s read timeout makes a missing answer fail the test instead of hanging it.
		s.setSoTimeout(5000);
		return s;
	}

	static int echo(Socket s, int i) throws IOException {
		new DataOutputStream(s.getOutputStream()).writeInt(i);
		return new DataInputStream(s.getInputStream()).readInt();
	}

	static Connection next(BlockingQueue q) throws InterruptedException {
		// Waits up to 5 s for the next recorded connection and fails on timeout.
		Connection c = (Connection) q.poll(5, TimeUnit.SECONDS);
		assertNotNull(c);
		return c;
	}

	@Test
	public void listenerServesEachClientUntilItClosesAndFreesItsPortWhenRemoved() throws Exception {
		int port = freePort();
		Listener l = new Listener();
		ListenerMetaData md = new ListenerMetaData(LOOPBACK, port, PLAIN, l);
		net.createTCPListener(md);
		Socket a = client(port), b = client(port);
		// b is served before a sends anything, so the two connections are handled independently.
		assertEquals(2, echo(b, 2));
		assertEquals(1, echo(a, 1));
		assertEquals(3, echo(a, 3));
		assertEquals(2, l.connected.size());

		// a listener failing on a disconnect leaves the other connections served
		l.failOnDisconnect = true;
		a.close();
		// The server side's remote port equals the client's local port, which identifies the
		// closed connection as a.
		assertEquals(a.getLocalPort(), ((TCPConnection) next(l.disconnected)).getSocket().getPort());
		l.failOnDisconnect = false;
		assertEquals(4, echo(b, 4));

		net.removeTCPListener(md);
		// Binding the port again proves removal freed it; the socket closes at once, so the
		// following connect must be refused.
		new ServerSocket(port, 50, LOOPBACK).close();
		try {
			client(port);
			fail("listener still accepts");
		} catch (ConnectException expected) {
		}
		b.close();
		// Closing b after the listener's removal still reports its disconnect.
		next(l.disconnected);
	}

	@Test
	public void vetoedConnectionOrOneWithoutHandlerIsClosed() throws Exception {
		int port = freePort();
		Listener l = new Listener();
		ListenerMetaData md = new ListenerMetaData(LOOPBACK, port, PLAIN, l);
		net.createTCPListener(md);
		PrintStream stdout = System.out;
		// Output is captured to check what is printed for a connection with no handler.
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		try {
			l.veto = true;
			// read returns -1 once the router closes the vetoed connection.
			assertEquals(-1, client(port).getInputStream().read());
			next(l.connected);

			l.veto = false;
			l.handler = false;
			System.setOut(new PrintStream(log, true));
			assertEquals(-1, client(port).getInputStream().read());
			next(l.disconnected);
			// the removed connection is not registered, so its handler neither fails nor removes it again
			Thread.sleep(300);
		} finally {
			// Restored in finally so a failure cannot leave System.out redirected for later tests.
			System.setOut(stdout);
			net.removeTCPListener(md);
		}
		assertTrue(log.toString(), log.toString().contains("no inbound handler defined"));
		assertFalse(log.toString(), log.toString().contains("Exception, EXITING"));
		// The one disconnect was already taken by next, so none came after it.
		assertEquals(0, l.disconnected.size());
	}

	@Test
	public void connectorRetriesUntilAServerListensThenKeepsOneConnection() throws Exception {
		int port = freePort();
		Listener l = new Listener();
		ConnectorMetaData md = new ConnectorMetaData(LOOPBACK.getHostAddress(), port, PLAIN, 100, l);
		net.createTCPConnector(md);
		ServerSocket server = null;
		try {
			// Nothing listens yet, so after 300 ms the connector must not have reported a
			// connection.
			Thread.sleep(300);
			assertEquals(0, l.connected.size());
			server = new ServerSocket(port, 50, LOOPBACK);
			server.setSoTimeout(5000);
			Socket s = server.accept();
			s.setSoTimeout(5000);
			next(l.connected);
			// The handler installed on connect echoes over the connector's connection just as over
			// an accepted one.
			assertEquals(5, echo(s, 5));
			// A second accept timing out after 400 ms shows the connector keeps a single
			// connection while it is up.
			server.setSoTimeout(400);
			try {
				server.accept();
				fail("second connection while connected");
			} catch (SocketTimeoutException expected) {
			}
		} finally {
			net.removeTCPConnector(md);
			if (server != null)
				server.close();
		}
	}

	@Test
	public void connectorWhoseConnectionGetsNoHandlerConnectsAgainAndCloses() throws Exception {
		ServerSocket server = new ServerSocket(0, 50, LOOPBACK);
		server.setSoTimeout(5000);
		Listener l = new Listener();
		l.handler = false;
		ConnectorMetaData md = new ConnectorMetaData(LOOPBACK.getHostAddress(), server.getLocalPort(), PLAIN, 100, l);
		net.createTCPConnector(md);
		try {
			// The test closes each accepted connection; with no handler the connector's side is
			// removed as well.
			server.accept().close();
			next(l.disconnected);
			// the removed connection leaves the connector unconnected, so it tries again
			server.accept().close();
		} finally {
			net.removeTCPConnector(md);
			server.close();
		}
	}
}
