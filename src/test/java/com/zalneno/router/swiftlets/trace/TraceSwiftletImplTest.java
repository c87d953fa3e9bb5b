/*
 * Tests the trace swiftlet by starting a router whose kernel trace space has two predicates: net
 * with value sys$% and all with value %, each writing to its own file. A trace call goes only to
 * the first predicate that matches, so sys$net lands in net.trace and smqp falls through to
 * all.trace, which is appended to. The test then switches the space off through the management
 * configuration and checks that the running space's flag and its output follow at once.
 */
package com.zalneno.router.swiftlets.trace;

import com.zalneno.mgmt.Configuration;
import com.zalneno.swiftlet.SwiftletManager;
import com.zalneno.swiftlet.trace.TraceSpace;
import com.zalneno.swiftlet.trace.TraceSwiftlet;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.*;

public class TraceSwiftletImplTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		SwiftletManager.getInstance().shutdown();
	}

	@Test
	public void writesToTheFirstMatchingDestinationWhileEnabled() throws Exception {
		// net.trace sits in a subdirectory t that the test never creates, so the first write must
		// bring that directory into being.
		File net = new File(tmp.getRoot(), "t/net.trace"), all = new File(tmp.getRoot(), "all.trace");
		FileWriter w = new FileWriter(all);
		// The existing line shows the destination is appended to: after one trace, all.trace holds
		// old followed by the new line.
		w.write("old\n");
		w.close();
		File f = tmp.newFile();
		w = new FileWriter(f);
		w.write("swiftlets.names=sys$log,sys$trace\n"
			+ "swiftlets.sys$log.class=com.zalneno.router.swiftlets.log.LogSwiftletImpl\n"
			+ "swiftlets.sys$trace.class=com.zalneno.router.swiftlets.trace.TraceSwiftletImpl\n"
			+ "sys$trace.spaces.names=kernel\n"
			+ "sys$trace.spaces.kernel.enabled=true\n"
			+ "sys$trace.spaces.kernel.predicates.names=net,all\n"
			+ "sys$trace.spaces.kernel.predicates.net.value=sys$%\n"
			+ "sys$trace.spaces.kernel.predicates.net.filename=" + net.getPath() + "\n"
			+ "sys$trace.spaces.kernel.predicates.all.value=%\n"
			+ "sys$trace.spaces.kernel.predicates.all.filename=" + all.getPath() + "\n");
		w.close();
		SwiftletManager sm = SwiftletManager.getInstance();
		sm.startRouter(f.getPath());
		TraceSwiftlet ts = (TraceSwiftlet) sm.getSwiftlet("sys$trace");
		// protocol is not named in spaces.names, yet the swiftlet still returns a space for it,
		// and that space is disabled.
		assertFalse(ts.getTraceSpace("protocol").enabled);

		TraceSpace space = ts.getTraceSpace("kernel");
		assertTrue(space.enabled);
		space.trace("sys$net", "one");
		space.trace("smqp", "two");
		List netLines = Files.readAllLines(net.toPath()), allLines = Files.readAllLines(all.toPath());
		assertEquals(1, netLines.size());
		// A line is a timestamp with fractional seconds, then space, key and text separated by
		// slashes, for example a date-time followed by /kernel/sys$net/one.
		assertTrue((String) netLines.get(0), ((String) netLines.get(0)).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d+/kernel/sys\\$net/one"));
		assertEquals(2, allLines.size());
		assertEquals("old", allLines.get(0));
		assertTrue(((String) allLines.get(1)).endsWith("/kernel/smqp/two"));

		// Configurations come back in the order of swiftlets.names, so index 1 is sys$trace, and
		// setting its enabled property reaches the live TraceSpace without a restart.
		Configuration[] configs = sm.getConfigurations();
		configs[1].getEntity("spaces").getEntity("kernel").getProperty("enabled").setValue(Boolean.FALSE);
		assertFalse(space.enabled);
		space.trace("smqp", "three");
		// Still two lines, so the disabled space wrote nothing for three.
		assertEquals(2, Files.readAllLines(all.toPath()).size());
	}
}
