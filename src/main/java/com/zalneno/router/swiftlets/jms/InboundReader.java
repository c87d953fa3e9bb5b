/*
 * Reads one object from a client connection each time data is available and routes it by kind.
 * Requests go to the services registered through the inherited RequestServiceRegistry, replies go
 * to the RequestRegistry given at construction, and anything else is logged and fails the read
 * with an IOException. The log swiftlet, the trace swiftlet and the "protocol" trace space are
 * looked up once in the constructor, so the swiftlet manager must already hold sys$log and
 * sys$trace when a reader is created.
 */
package com.zalneno.router.swiftlets.jms;

import com.zalneno.jms.smqp.SMQPFactory;
import com.zalneno.swiftlet.SwiftletManager;
import com.zalneno.swiftlet.log.LogSwiftlet;
import com.zalneno.swiftlet.net.Connection;
import com.zalneno.swiftlet.net.InboundHandler;
import com.zalneno.swiftlet.trace.TraceSpace;
import com.zalneno.swiftlet.trace.TraceSwiftlet;
import com.zalneno.tools.dump.Dumpable;
import com.zalneno.tools.dump.DumpableFactory;
import com.zalneno.tools.dump.Dumpalizer;
import com.zalneno.tools.requestreply.Reply;
import com.zalneno.tools.requestreply.Request;
import com.zalneno.tools.requestreply.RequestRegistry;
import com.zalneno.tools.requestreply.RequestServiceRegistry;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 *  The inbound reader for swift client connections
 */
public class InboundReader extends RequestServiceRegistry implements InboundHandler {
    /**
     * Shared by all readers and passed to Dumpalizer to build each incoming object.
     */
    static final DumpableFactory dumpableFactory = new SMQPFactory();

    LogSwiftlet logSwiftlet = null;
    TraceSwiftlet traceSwiftlet = null;
    TraceSpace traceSpace = null;
    String tracePrefix;
    RequestRegistry requestRegistry;

    InboundReader(String tracePrefix, RequestRegistry requestRegistry) {
        this.tracePrefix = tracePrefix;
        this.requestRegistry = requestRegistry;
        // Appended after the assignment, so log and exception texts name this reader under the
        // caller's prefix: "conn-1" becomes "conn-1/InboundReader".
        this.tracePrefix += "/InboundReader";
        logSwiftlet = (LogSwiftlet) SwiftletManager.getInstance().getSwiftlet("sys$log");
        traceSwiftlet = (TraceSwiftlet) SwiftletManager.getInstance().getSwiftlet("sys$trace");
        traceSpace = traceSwiftlet.getTraceSpace("protocol");
    }

    public void dataAvailable(Connection connection, InputStream rawIn)
            throws IOException {
        Dumpable dumpable;
        // Each call wraps the raw stream and constructs one object from it.
        DataInputStream in = new DataInputStream(rawIn);
        dumpable = Dumpalizer.construct(in, dumpableFactory);
        if (traceSpace.enabled)
            traceSpace.trace("smqp", "read object: " + dumpable);
        // An object with dump id 63 is read and dropped with no action; this check runs first, so
        // that object is never dispatched as a request or handed over as a reply.
        if ((dumpable.getDumpId() == 63)) {
        } else if (dumpable instanceof Request) {
            dispatch((Request) dumpable);
        } else if (dumpable instanceof Reply) {
            requestRegistry.setReply((Reply) dumpable);
        } else {
            if (traceSpace.enabled)
                traceSpace.trace("smqp", "unknown class received: " + dumpable);
            logSwiftlet.logError("sys$jms", tracePrefix + ": unknown class received: " + dumpable);
            // Thrown after logging, so the failure reaches the caller of dataAvailable instead of
            // the object being skipped.
            throw new IOException(tracePrefix + ": unknown class received: " + dumpable);
        }
    }

}
