/*
 * Drives a real client connection against a server thread on the loopback interface. The thread
 * answers the connect and login exchanges, then closes the socket on the next request without
 * replying. The test checks that this one loss shows up three ways at once: the pending start()
 * call fails with a TransportException as its linked cause, the exception listener is called, and
 * the client's socket is closed. The 30-second timeout rule ends the run if the waiting request is
 * never released.
 */
package com.zalneno.jms;

import com.zalneno.auth.ChallengeResponseFactoryImpl;
import com.zalneno.jms.smqp.ConnectReply;
import com.zalneno.jms.smqp.SMQPFactory;
import com.zalneno.tools.dump.Dumpalizer;
import com.zalneno.tools.requestreply.Request;
import com.zalneno.tools.requestreply.TransportException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.QueueConnection;

import static org.junit.Assert.*;

// the client against a stand-in router that logs it in, then drops the connection under a request
public class ConnectionImplTest {
	@Rule
	public Timeout timeout = Timeout.seconds(30);

	@Test
	public void aLostConnectionFailsTheWaitingRequestTellsTheExceptionListenerAndClosesTheSocket() throws Exception {
		// Port 0 lets the system pick a free port, read back through getLocalPort; a backlog of 1
		// is enough for the single client.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread() {
			public void run() {
				try {
					Socket socket = server.accept();
					DataInputStream in = new DataInputStream(socket.getInputStream());
					DataOutputStream out = new DataOutputStream(socket.getOutputStream());
					SMQPFactory factory = new SMQPFactory();
					// The first request read is the connect; its own createReply gives a
					// ConnectReply, filled with a challenge and the class name of the
					// challenge-response factory the client is to use.
					ConnectReply connectReply = (ConnectReply) ((Request) Dumpalizer.construct(in, factory)).createReply();
					connectReply.setChallenge(new byte[16]);
					connectReply.setCrFactory(ChallengeResponseFactoryImpl.class.getName());
					Dumpalizer.dump(out, connectReply);
					out.flush();
					// The second request gets its default reply, which completes the exchanges
					// createQueueConnection waits for.
					Dumpalizer.dump(out, ((Request) Dumpalizer.construct(in, factory)).createReply());
					out.flush();
					// The third request comes from connection.start(); it is read but never
					// answered, and closing the socket right after leaves that request waiting on
					// a dead transport.
					Dumpalizer.construct(in, factory);
					socket.close();
				} catch (Exception e) {
				}
			}
		}.start();
		// This blocks through the two exchanges above, so the server thread must already be
		// running.
		QueueConnection connection = new QueueConnectionFactoryImpl("127.0.0.1", server.getLocalPort()).createQueueConnection();
		final LinkedBlockingQueue lost = new LinkedBlockingQueue();
		connection.setExceptionListener(new ExceptionListener() {
			public void onException(JMSException e) {
				// The listener may be called on another thread, so the exception goes into a
				// blocking queue that the test polls with a timeout.
				lost.add(e);
			}
		});
		try {
			connection.start();
			fail();
		} catch (JMSException e) {
			assertTrue(e.getLinkedException() instanceof TransportException);
		}
		assertNotNull(lost.poll(5, TimeUnit.SECONDS));
		// Reads the package-visible socket field directly.
		assertTrue(((ConnectionImpl) connection).socket.isClosed());
		// Closing a connection whose transport is already lost is expected to finish without
		// throwing.
		connection.close();
		server.close();
	}
}
