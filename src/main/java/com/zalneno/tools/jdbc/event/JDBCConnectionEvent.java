/*
 * Event sent by the connection registry; isConnected is true when the connection just set is
 * non-null.
 */
package com.zalneno.tools.jdbc.event;

import java.util.EventObject;

public class JDBCConnectionEvent extends EventObject {
	boolean connected = false;

	public JDBCConnectionEvent(Object source, boolean connected) {
		super(source);
		this.connected = connected;
	}

	public boolean isConnected() {
		return connected;
	}
}
