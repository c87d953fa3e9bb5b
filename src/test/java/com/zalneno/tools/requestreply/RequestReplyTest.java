/*
 * Checks a GenericReply round trip and the RequestRegistry timeout thread. `overTheWire` writes a
 * reply with a result and a JMSException through `writeContent` and reads it into a new reply. A
 * result whose class belongs to neither the JDK nor the project makes `readContent` throw
 * InvalidClassException.
 */
package com.zalneno.tools.requestreply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InvalidClassException;
import java.io.Serializable;
import java.util.HashMap;

import javax.jms.JMSException;

import org.junit.ComparisonFailure;
import org.junit.Test;

public class RequestReplyTest {
	static GenericReply overTheWire(Serializable result) throws Exception {
		GenericReply reply = new GenericReply();
		reply.setResult(result);
		reply.setException(new JMSException("refused"));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		reply.writeContent(new DataOutputStream(bytes));
		GenericReply read = new GenericReply();
		read.readContent(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		return read;
	}

	// a reply reads the JDK's and the project's classes, no other
	@Test
	public void aReplyReadsOnlyTheClassesOfTheJDKAndTheProject() throws Exception {
		HashMap result = new HashMap();
		result.put("count", Integer.valueOf(3));
		GenericReply read = overTheWire(result);
		assertEquals(result, read.getResult());
		assertEquals("refused", read.getException().getMessage());
		// ComparisonFailure is a JUnit class, so reading it back is refused.
		assertThrows(InvalidClassException.class, () -> overTheWire(new ComparisonFailure("m", "a", "b")));
	}

	@Test
	public void aDefaultRegistryChecksTimeoutsOnADaemonThreadThatSetModeEnds() throws Exception {
		RequestRegistry registry = new RequestRegistry();
		// A daemon thread does not keep the JVM running.
		assertTrue(registry.timeoutChecker.isDaemon());
		registry.setMode(RequestRegistry.MODE_NONE);
		// Waits at most 2 s for the thread to end after MODE_NONE.
		registry.timeoutChecker.join(2000);
		assertFalse(registry.timeoutChecker.isAlive());
	}
}
