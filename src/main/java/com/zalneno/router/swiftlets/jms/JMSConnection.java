/*
 * Serves one client connection. The constructor registers this object as a request service of a
 * new InboundReader, installs the reader as the connection's inbound handler, and registers a
 * keep-alive timer listener. Requests arrive as visitor calls, and until a LoginRequest succeeds
 * only connect and login are served. Login adds a usage entry to the swiftlet configuration's
 * usage list; sessions and temporary queues then add entries beneath it. All outbound data,
 * meaning replies, keep-alives and session deliveries, goes through send, which serializes writes
 * on one stream. close removes the timer listener and releases everything through closeAll.
 */
package com.zalneno.router.swiftlets.jms;

import com.zalneno.jms.smqp.CloseConsumerRequest;
import com.zalneno.jms.smqp.CloseSessionRequest;
import com.zalneno.jms.smqp.ConnectReply;
import com.zalneno.jms.smqp.ConnectRequest;
import com.zalneno.jms.smqp.CreateQueueRequest;
import com.zalneno.jms.smqp.CreateSessionReply;
import com.zalneno.jms.smqp.CreateSessionRequest;
import com.zalneno.jms.smqp.CreateTmpQueueReply;
import com.zalneno.jms.smqp.CreateTmpQueueRequest;
import com.zalneno.jms.smqp.DeleteTmpQueueRequest;
import com.zalneno.jms.smqp.DisconnectRequest;
import com.zalneno.jms.smqp.KeepAliveRequest;
import com.zalneno.jms.smqp.LoginRequest;
import com.zalneno.jms.smqp.SetClientIdRequest;
import com.zalneno.jms.smqp.StartConsumeRequest;
import com.zalneno.jms.smqp.StopConsumeRequest;
import com.zalneno.mgmt.Entity;
import com.zalneno.mgmt.EntityList;
import com.zalneno.mgmt.PropertyChangeException;
import com.zalneno.router.swiftlets.net.TCPConnection;
import com.zalneno.swiftlet.auth.ActiveLogin;
import com.zalneno.swiftlet.auth.AuthenticationException;
import com.zalneno.swiftlet.auth.AuthenticationSwiftlet;
import com.zalneno.swiftlet.net.Connection;
import com.zalneno.swiftlet.timer.event.TimerListener;
import com.zalneno.tools.dump.Dumpable;
import com.zalneno.tools.dump.Dumpalizer;
import com.zalneno.tools.requestreply.Reply;
import com.zalneno.tools.requestreply.Request;
import com.zalneno.tools.requestreply.RequestRegistry;
import com.zalneno.tools.timer.TimerEvent;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.jms.JMSSecurityException;
import javax.jms.Session;

/**
 * A client connection: its service at dispatch id 0 (login, client id, sessions, start and stop),
 * the writer of everything sent to the client and the keep-alive. While logged in, it has an entry
 * in the usage list; its temporary queues go when it closes.
 */
class JMSConnection extends SMQPVisitorAdapter implements TimerListener {
    /**
     * The owning swiftlet, which supplies the timer, authentication, queue manager,
     * challenge-response factory and configuration.
     */
    JMSSwiftlet swiftlet;
    Connection connection;
    DataOutputStream out;
    /**
     * Decodes incoming requests and routes them by dispatch id to this connection or to one of its
     * sessions.
     */
    InboundReader inboundReader;
    String tracePrefix;
    /**
     * Kept because close removes the timer listener under the same interval.
     */
    long keepAliveInterval;
    /**
     * Set by the connect request and read by the login that follows; null before any connect.
     */
    String userName = null;
    /**
     * The challenge sent in the connect reply, against which login checks the client's response.
     */
    Serializable challenge = null;
    /**
     * Non-null once a login has succeeded; serviceRequest gates every other request on it, and
     * sessions hand it to their producers, consumers and browsers.
     */
    ActiveLogin activeLogin = null;
    /**
     * Sessions read this flag through isConnectionStarted, and consumers read it from session
     * handlers without the connection lock.
     */
    volatile boolean started = false;
    HashMap sessions = new HashMap(); // dispatch id -> JMSSession
    ArrayList tempQueues = new ArrayList(); // names
    /**
     * The login's usage entry: null before login, and the parent of the session and
     * temporary-queue entries.
     */
    Entity usage = null;

    JMSConnection(JMSSwiftlet swiftlet, Connection connection, long keepAliveInterval) {
        this.swiftlet = swiftlet;
        this.connection = connection;
        this.keepAliveInterval = keepAliveInterval;
        tracePrefix = "sys$jms/" + connection;
        // A single stream for all writers; send locks on it.
        out = new DataOutputStream(connection.getOutputStream());
        inboundReader = new InboundReader(tracePrefix, new RequestRegistry(RequestRegistry.MODE_NONE));
        inboundReader.addRequestService(this);
        // The service is registered before the reader is installed, so the very first request
        // already finds a handler.
        connection.setInboundHandler(inboundReader);
        // Keep-alives run from construction on, even before login, until close removes this
        // listener.
        swiftlet.timerSwiftlet.addTimerListener(keepAliveInterval, this, true);
    }

    // a failed write is left to the reading side, which notices the lost connection
    void send(Dumpable dumpable) {
        try {
            // Dump and flush run under one lock, so a whole message is written before another
            // thread's message starts.
            synchronized (out) {
                Dumpalizer.dump(out, dumpable);
                out.flush();
            }
        } catch (IOException ignored) {
        }
    }

    void reply(Reply reply) {
        send(reply);
    }

    // before the login only the connect and login requests are served
    public void serviceRequest(Request request) {
        // A request that is refused gets a JMSSecurityException as its reply and is never visited.
        if (activeLogin == null && !(request instanceof ConnectRequest || request instanceof LoginRequest))
            reply(request, new JMSSecurityException("Not logged in"));
        else
            super.serviceRequest(request);
    }

    public void performTimeAction(TimerEvent event) {
        // The keep-alive goes through send, so a failed write here is silent.
        send(new KeepAliveRequest());
    }

    public void visitConnectRequest(ConnectRequest request) {
        // A second connect replaces both the user name and the challenge, so the login that
        // follows is checked against the latest challenge.
        userName = request.getUserName();
        challenge = swiftlet.crFactory.createChallenge();
        ConnectReply reply = (ConnectReply) request.createReply();
        reply.setChallenge(challenge);
        // The reply names the factory class, so the client can compute its response with the same
        // scheme.
        reply.setCrFactory(swiftlet.crFactoryClass);
        reply(reply);
    }

    // with authentication on, the response must be the one for the user's password
    public void visitLoginRequest(LoginRequest request) {
        Exception error = null;
        try {
            AuthenticationSwiftlet auth = swiftlet.authSwiftlet;
            // The password is fetched only when authentication is on; for an unknown user
            // getPassword throws an AuthenticationException, which the first catch maps to a
            // JMSSecurityException.
            if (auth.isAuthenticationEnabled() && !swiftlet.crFactory.isValidResponse(challenge, request.getResponse(), auth.getPassword(userName)))
                throw new JMSSecurityException("Invalid password for user " + userName);
            // With authentication off, the response is never checked, and createActiveLogin also
            // accepts unknown users.
            activeLogin = auth.createActiveLogin(userName);
            // The usage entry records the login time from activeLogin, so it can only be made
            // after createActiveLogin.
            addUsage();
        } catch (AuthenticationException e) {
            error = new JMSSecurityException(e.getMessage());
        } catch (Exception e) {
            error = e;
        }
        // A null error replies success; any other exception is sent to the client as the reply's
        // error.
        reply(request, error);
    }

    public void visitSetClientIdRequest(SetClientIdRequest request) {
        // Only records the id in the login's usage entry; setUsage swallows refusals, so the reply
        // always reports success.
        setUsage(usage, "clientid", request.getClientId());
        reply(request, null);
    }

    public synchronized void visitCreateSessionRequest(CreateSessionRequest request) {
        JMSSession session = new JMSSession(this, request.isTransacted(), request.getAcknowledgeMode());
        // The reader assigns the dispatch id the client will address this session's requests to;
        // the same id is the key in sessions, the name of the usage entry and part of the trace
        // prefix.
        session.dispatchId = inboundReader.addRequestService(session);
        session.tracePrefix = tracePrefix + "/Session " + session.dispatchId;
        int mode = request.getAcknowledgeMode();
        // Example: DUPS_OK_ACKNOWLEDGE is recorded as DUPS_OK_ACKNOWLEDGE, and any mode other than
        // client or dups-ok is recorded as AUTO_ACKNOWLEDGE. The session's usage is set before it
        // serves requests, because its producers and consumers add entries under it.
        session.usage = addUsage(usage, "sessions", String.valueOf(session.dispatchId), new Object[]{"transacted", Boolean.valueOf(request.isTransacted()),
                "acknowledgemode", mode == Session.CLIENT_ACKNOWLEDGE ? "CLIENT_ACKNOWLEDGE" : mode == Session.DUPS_OK_ACKNOWLEDGE ? "DUPS_OK_ACKNOWLEDGE" : "AUTO_ACKNOWLEDGE"});
        sessions.put(new Integer(session.dispatchId), session);
        CreateSessionReply reply = (CreateSessionReply) request.createReply();
        reply.setSessionDispatchId(session.dispatchId);
        reply(reply);
    }

    public synchronized void visitCloseSessionRequest(CloseSessionRequest request) {
        // An unknown id removes nothing and is still answered with success.
        JMSSession session = (JMSSession) sessions.remove(new Integer(request.getSessionDispatchId()));
        if (session != null) {
            // The session closes first, rolling back its open work, before its dispatch id is
            // freed and its usage entry removed.
            session.close();
            inboundReader.removeRequestService(session.dispatchId);
            removeUsage(usage, "sessions", session.usage.getName());
        }
        reply(request, null);
    }

    public synchronized void visitCloseConsumerRequest(CloseConsumerRequest request) {
        JMSSession session = (JMSSession) sessions.get(new Integer(request.getSessionDispatchId()));
        // An unknown session id closes nothing, and the reply still reports success.
        if (session != null)
            session.closeConsumer(request.getQueueConsumerId());
        reply(request, null);
    }

    public synchronized void visitStartConsumeRequest(StartConsumeRequest request) {
        // The flag changes first: a consumer that a session creates after this point reads it as
        // started, and one created before is reached by start().
        started = true;
        setUsage(usage, "started", Boolean.TRUE);
        for (Iterator iter = sessions.values().iterator(); iter.hasNext(); )
            ((JMSSession) iter.next()).start();
        reply(request, null);
    }

    public synchronized void visitStopConsumeRequest(StopConsumeRequest request) {
        // Consumers are only flagged to stop, and open transactions stay as they are.
        started = false;
        setUsage(usage, "started", Boolean.FALSE);
        for (Iterator iter = sessions.values().iterator(); iter.hasNext(); )
            ((JMSSession) iter.next()).stop();
        reply(request, null);
    }

    // a queue not defined yet is added to the queues of sys$queuemanager, which makes it
    public void visitCreateQueueRequest(CreateQueueRequest request) {
        swiftlet.queueManager.defineQueue(request.getQueueName());
        reply(request, null);
    }

    public synchronized void visitCreateTmpQueueRequest(CreateTmpQueueRequest request) {
        CreateTmpQueueReply reply = (CreateTmpQueueReply) request.createReply();
        try {
            // Right after creation the name goes into tempQueues, so closeAll deletes the queue
            // even if the usage step fails and the client gets an error.
            String queueName = swiftlet.queueManager.createTemporaryQueue();
            tempQueues.add(queueName);
            addUsage(usage, "tempqueues", queueName, new Object[0]);
            reply.setQueueName(queueName);
        } catch (Exception e) {
            setException(reply, e);
        }
        reply(reply);
    }

    public synchronized void visitDeleteTmpQueueRequest(DeleteTmpQueueRequest request) {
        // Only a queue this connection created is deleted; any other name is ignored and still
        // answered with success.
        deleteTempQueue(request.getQueueName());
        reply(request, null);
    }

    void deleteTempQueue(String queueName) {
        // remove returns false for an unknown or already deleted name, so no queue is deleted
        // twice; closeAll relies on this method taking the name out of the list.
        if (tempQueues.remove(queueName)) {
            swiftlet.queueManager.deleteTemporaryQueue(queueName);
            removeUsage(usage, "tempqueues", queueName);
        }
    }

    public void visitDisconnectRequest(DisconnectRequest request) {
        // Everything is released before the reply goes out, but the keep-alive listener stays
        // until close.
        closeAll();
        reply(request, null);
    }

    // the connection's entry, named by the client's address and port
    void addUsage() {
        // The cast means a login works only over a TCPConnection. The entry is named by the
        // client's host address and port joined by a colon.
        Socket socket = ((TCPConnection) connection).getSocket();
        usage = addUsage(swiftlet.config, "usage", socket.getInetAddress().getHostAddress() + ":" + socket.getPort(),
                new Object[]{"username", userName, "logintime", new Date(activeLogin.getLoginTime()).toString()});
    }

    // a new entry of the entity's usage list, added with its values (property name, value, ...)
    static Entity addUsage(Entity entity, String list, String name, Object[] values) {
        EntityList entityList = (EntityList) entity.getEntity(list);
        // The entry is made from the list's template, so every property name in values must exist
        // there.
        Entity entry = entityList.createEntity();
        entry.setName(name);
        // values is read in pairs, with the name at an even index and the value at the next one;
        // an empty array adds just the named entry. Example: {"queue", q, "selector", s} sets two
        // properties.
        for (int i = 0; i < values.length; i += 2)
            setUsage(entry, (String) values[i], values[i + 1]);
        // The entry is filled before it is added, so it joins the list with its values already
        // set.
        entityList.addEntity(entry);
        return entry;
    }

    static void removeUsage(Entity entity, String list, String name) {
        Entity entityList = entity.getEntity(list);
        Entity entry = entityList.getEntity(name);
        // A missing entry is ignored, so removing the same name twice does nothing.
        if (entry != null)
            entityList.removeEntity(entry);
    }

    // the values are of their properties' types
    static void setUsage(Entity entity, String name, Object value) {
        try {
            // A PropertyChangeException from a listener leaves the old value and is swallowed, so
            // no request fails over its usage entry.
            entity.getProperty(name).setValue(value);
        } catch (PropertyChangeException ignored) {
        }
    }

    // what the sessions had not acknowledged or committed goes back to the queues
    synchronized void closeSessions() {
        for (Iterator iter = sessions.values().iterator(); iter.hasNext(); ) {
            JMSSession session = (JMSSession) iter.next();
            session.close();
            // Each session is closed before its dispatch id is freed in the reader.
            inboundReader.removeRequestService(session.dispatchId);
        }
        // The map is cleared after the loop rather than entry by entry, since the loop iterates
        // it. The sessions' usage entries are not removed here; they sit beneath the connection's
        // entry.
        sessions.clear();
    }

    // the sessions, then the temporary queues and the usage entry
    synchronized void closeAll() {
        closeSessions();
        // deleteTempQueue removes each name from the list, so repeatedly taking element 0 walks
        // them all until the list is empty.
        while (!tempQueues.isEmpty())
            deleteTempQueue((String) tempQueues.get(0));
        // usage is null when no login succeeded. It is not reset afterwards, so a second closeAll,
        // such as close after a disconnect, finds no entry and removeUsage does nothing.
        if (usage != null)
            removeUsage(swiftlet.config, "usage", usage.getName());
    }

    void close() {
        // The keep-alive stops first, so no more timer sends are attempted; after a disconnect,
        // closeAll then finds nothing left to release.
        swiftlet.timerSwiftlet.removeTimerListener(keepAliveInterval, this);
        closeAll();
    }
}
