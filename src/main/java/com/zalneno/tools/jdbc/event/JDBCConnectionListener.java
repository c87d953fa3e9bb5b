/*
 * Callback the connection registry invokes each time its connection is set or cleared.
 */
package com.zalneno.tools.jdbc.event;

import java.util.EventListener;

public interface JDBCConnectionListener extends EventListener {
	public void performJDBCConnectionAction(JDBCConnectionEvent e);
}
