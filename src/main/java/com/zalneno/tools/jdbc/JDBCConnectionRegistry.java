/*
 * Keeps one connection for the whole process: setConnection stores it and notifies every
 * registered listener, in registration order and on the calling thread, with an event flag telling
 * whether the new value is non-null.
 */
package com.zalneno.tools.jdbc;

import com.zalneno.tools.jdbc.event.JDBCConnectionEvent;
import com.zalneno.tools.jdbc.event.JDBCConnectionListener;

import java.sql.Connection;
import java.util.Vector;

/**
 * Holds the one JDBC connection of the program and tells the listeners each time it is set or
 * cleared.
 */
public class JDBCConnectionRegistry {
	static JDBCConnectionRegistry singleton = new JDBCConnectionRegistry();

	Connection connection = null;
	Vector listeners = new Vector();

	public static JDBCConnectionRegistry Singleton() {
		return singleton;
	}

	public void addJDBCConnectionListener(JDBCConnectionListener l) {
		// There is no duplicate check: a listener added twice is notified twice, and one
		// removeElement drops only one copy.
		listeners.addElement(l);
	}

	public void removeJDBCConnectionListener(JDBCConnectionListener l) {
		listeners.removeElement(l);
	}

	// null while no connection is set
	public Connection getConnection() {
		return connection;
	}

	public boolean isConnected() throws java.sql.SQLException {
		return connection != null && !connection.isClosed();
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
		fireEvent(new JDBCConnectionEvent(this, connection != null));
	}

	/**
	 * Over a copy of the list, since datasets add and remove themselves while they are told.
	 */
	void fireEvent(JDBCConnectionEvent e) {
		// Because of the copy, a listener added during notification is first told on the next
		// event, and one removed during it is still told this time.
		Vector v = (Vector) listeners.clone();
		for (int i = 0; i < v.size(); i++)
			((JDBCConnectionListener) v.elementAt(i)).performJDBCConnectionAction(e);
	}
}
