/*
 * Accepts JMS client connections for the router. startup looks up the network, authentication,
 * timer and queue swiftlets and loads the challenge-response factory by its class name. It then
 * registers one TCP listener per entry of the listeners configuration. Each listener's callbacks
 * admit or veto a new connection, wrap an admitted one in a JMSConnection stored in the
 * connections map, and remove and close it on disconnect. The map is shared by network callbacks
 * and shutdown, so every access holds its lock; shutdown also runs when startup fails partway.
 */
package com.zalneno.router.swiftlets.jms;

import com.zalneno.auth.ChallengeResponseFactory;
import com.zalneno.mgmt.Configuration;
import com.zalneno.mgmt.Entity;
import com.zalneno.router.swiftlets.net.TCPConnection;
import com.zalneno.swiftlet.Swiftlet;
import com.zalneno.swiftlet.SwiftletException;
import com.zalneno.swiftlet.SwiftletManager;
import com.zalneno.swiftlet.auth.AuthenticationSwiftlet;
import com.zalneno.swiftlet.net.Connection;
import com.zalneno.swiftlet.net.ConnectionVetoException;
import com.zalneno.swiftlet.net.ListenerMetaData;
import com.zalneno.swiftlet.net.NetworkSwiftlet;
import com.zalneno.swiftlet.net.event.ConnectionListener;
import com.zalneno.swiftlet.queue.QueueManager;
import com.zalneno.swiftlet.timer.TimerSwiftlet;
import com.zalneno.tools.sql.LikeComparator;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * JMS 子服务：每个侦听器一个 TCP 侦听器，每个客户连接一个 JMSConnection
 */
public class JMSSwiftlet extends Swiftlet {
    Configuration config = null;
    NetworkSwiftlet networkSwiftlet = null;
    AuthenticationSwiftlet authSwiftlet = null;
    TimerSwiftlet timerSwiftlet = null;
    QueueManager queueManager = null;
    String crFactoryClass = null;
    ChallengeResponseFactory crFactory = null;
    /**
     * Holds the metadata of every TCP listener created so far, so shutdown removes exactly those,
     * even after a startup that failed halfway.
     */
    ArrayList listeners = new ArrayList(); // ListenerMetaData
    /**
     * Keyed by the network connection so disconnected can find its JMSConnection; its size is what
     * maxconnections is checked against.
     */
    HashMap connections = new HashMap(); // Connection -> JMSConnection

    /**
     * Vetoes a connection past maxconnections or from a host that matches no entry of a
     * non-empty hostaccesslist.
     */
    class Listener implements ConnectionListener {
        Entity listenerEntity;

        Listener(Entity listenerEntity) {
            this.listenerEntity = listenerEntity;
        }

        public void connected(Connection connection) throws ConnectionVetoException {
            // Read on every connect, so a changed maxconnections applies to the next connection;
            // -1 means no limit. Example: with max 10 and 10 entries, the eleventh connection is
            // vetoed.
            int max = ((Integer) config.getProperty("maxconnections").getValue()).intValue();
            synchronized (connections) {
                if (max != -1 && connections.size() >= max)
                    throw new ConnectionVetoException("Maximum of " + max + " connections reached");
            }
            // The entry names are LIKE patterns with backslash as the escape; an empty list admits
            // every host.
            Object[] hosts = listenerEntity.getEntity("hostaccesslist").getEntities().keySet().toArray();
            if (hosts.length > 0) {
                // The cast holds because this listener is only registered through
                // createTCPListener.
                InetAddress address = ((TCPConnection) connection).getSocket().getInetAddress();
                boolean allowed = false;
                // A host passes if either its numeric address or its host name matches a pattern;
                // the loop stops at the first match.
                for (int i = 0; i < hosts.length && !allowed; i++)
                    allowed = LikeComparator.compare(address.getHostAddress(), (String) hosts[i], '\\') || LikeComparator.compare(address.getHostName(), (String) hosts[i], '\\');
                if (!allowed)
                    throw new ConnectionVetoException("Host " + address + " is not in the host access list");
            }
            long keepAlive = ((Long) listenerEntity.getProperty("keepalive.interval").getValue()).longValue();
            // The JMSConnection is built outside the lock; only the put into the map is
            // synchronized.
            JMSConnection jmsConnection = new JMSConnection(JMSSwiftlet.this, connection, keepAlive);
            synchronized (connections) {
                connections.put(connection, jmsConnection);
            }
        }

        public void disconnected(Connection connection) {
            JMSConnection jmsConnection;
            synchronized (connections) {
                // The entry is removed under the lock and closed outside it; null means the
                // connection was never registered or was already removed.
                jmsConnection = (JMSConnection) connections.remove(connection);
            }
            if (jmsConnection != null)
                jmsConnection.close();
        }
    }

    public Configuration getConfigurationTemplate() {
        return ConfigFactory.createTemplate();
    }

    protected void startup(Configuration config) throws SwiftletException {
        this.config = config;
        networkSwiftlet = (NetworkSwiftlet) SwiftletManager.getInstance().getSwiftlet("sys$net");
        authSwiftlet = (AuthenticationSwiftlet) SwiftletManager.getInstance().getSwiftlet("sys$authentication");
        timerSwiftlet = (TimerSwiftlet) SwiftletManager.getInstance().getSwiftlet("sys$timer");
        queueManager = (QueueManager) SwiftletManager.getInstance().getSwiftlet("sys$queuemanager");
        crFactoryClass = (String) config.getProperty("crfactory.class").getValue();
        try {
            // The factory class needs an accessible no-argument constructor; any failure here or
            // while creating a listener goes to the catch below.
            crFactory = (ChallengeResponseFactory) Class.forName(crFactoryClass).getDeclaredConstructor().newInstance();
            for (Iterator iter = config.getEntity("listeners").getEntities().values().iterator(); iter.hasNext(); ) {
                Entity entity = (Entity) iter.next();
                String bindAddress = (String) entity.getProperty("bindaddress").getValue();
                // A missing bindaddress is passed on as null rather than resolved.
                ListenerMetaData metaData = new ListenerMetaData(bindAddress == null ? null : InetAddress.getByName(bindAddress),
                        ((Integer) entity.getProperty("port").getValue()).intValue(),
                        (String) entity.getProperty("socketfactory.class").getValue(), new Listener(entity));
                networkSwiftlet.createTCPListener(metaData);
                // Recorded only after createTCPListener returns, so a listener that failed to be
                // created is not removed again in shutdown.
                listeners.add(metaData);
            }
        } catch (Exception e) {
            // Removes the listeners created before the failure, then reports only the cause's
            // toString.
            shutdown();
            throw new SwiftletException(e.toString());
        }
    }

    // the listeners first, then the connections, whose removal closes their sessions
    protected void shutdown() {
        for (int i = 0; i < listeners.size(); i++)
            networkSwiftlet.removeTCPListener((ListenerMetaData) listeners.get(i));
        listeners.clear();
        Object[] networkConnections;
        synchronized (connections) {
            // Iterating a copy lets disconnected remove entries from the map while the loop below
            // runs.
            networkConnections = connections.keySet().toArray();
        }
        for (int i = 0; i < networkConnections.length; i++)
            networkSwiftlet.getConnectionManager().removeConnection((Connection) networkConnections[i]);
    }
}
