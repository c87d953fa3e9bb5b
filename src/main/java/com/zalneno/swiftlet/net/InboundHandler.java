/*
 * Callback that a swiftlet sets on a Connection to read its incoming data.
 */
package com.zalneno.swiftlet.net;

import java.io.IOException;
import java.io.InputStream;

public interface InboundHandler {
	// called when the connection has data; reads one object from in
	public void dataAvailable(Connection connection, InputStream in) throws IOException;
}
