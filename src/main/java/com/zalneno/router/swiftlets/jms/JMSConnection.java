package com.zalneno.router.swiftlets.jms;

import com.zalneno.jms.smqp.CloseConsumerRequest;
import com.zalneno.jms.smqp.CloseSessionRequest;
import com.zalneno.jms.smqp.ConnectReply;
import com.zalneno.jms.smqp.ConnectRequest;
import com.zalneno.jms.smqp.CreateSessionReply;
import com.zalneno.jms.smqp.CreateSessionRequest;
import com.zalneno.jms.smqp.DisconnectRequest;
import com.zalneno.jms.smqp.KeepAliveRequest;
import com.zalneno.jms.smqp.LoginRequest;
import com.zalneno.jms.smqp.SetClientIdRequest;
import com.zalneno.jms.smqp.StartConsumeRequest;
import com.zalneno.jms.smqp.StopConsumeRequest;
import com.zalneno.swiftlet.auth.ActiveLogin;
import com.zalneno.swiftlet.auth.AuthenticationException;
import com.zalneno.swiftlet.auth.AuthenticationSwiftlet;
import com.zalneno.swiftlet.net.Connection;
import com.zalneno.swiftlet.timer.event.TimerListener;
import com.zalneno.tools.dump.Dumpable;
import com.zalneno.tools.dump.Dumpalizer;
import com.zalneno.tools.requestreply.Reply;
import com.zalneno.tools.requestreply.RequestRegistry;
import com.zalneno.tools.timer.TimerEvent;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import javax.jms.JMSSecurityException;

/**
 * A client connection: its service at dispatch id 0 (login, client id, sessions, start and stop),
 * the writer of everything sent to the client and the keep-alive.
 */
class JMSConnection extends SMQPVisitorAdapter implements TimerListener {
    JMSSwiftlet swiftlet;
    Connection connection;
    DataOutputStream out;
    InboundReader inboundReader;
    String tracePrefix;
    long keepAliveInterval;
    String userName = null;
    Serializable challenge = null;
    ActiveLogin activeLogin = null;
    volatile boolean started = false;
    HashMap sessions = new HashMap(); // dispatch id -> JMSSession

    JMSConnection(JMSSwiftlet swiftlet, Connection connection, long keepAliveInterval) {
        this.swiftlet = swiftlet;
        this.connection = connection;
        this.keepAliveInterval = keepAliveInterval;
        tracePrefix = "sys$jms/" + connection;
        out = new DataOutputStream(connection.getOutputStream());
        inboundReader = new InboundReader(tracePrefix, new RequestRegistry(RequestRegistry.MODE_NONE));
        inboundReader.addRequestService(this);
        connection.setInboundHandler(inboundReader);
        swiftlet.timerSwiftlet.addTimerListener(keepAliveInterval, this, true);
    }

    // a failed write is left to the reading side, which notices the lost connection
    void send(Dumpable dumpable) {
        try {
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

    public void performTimeAction(TimerEvent event) {
        send(new KeepAliveRequest());
    }

    public void visitConnectRequest(ConnectRequest request) {
        userName = request.getUserName();
        challenge = swiftlet.crFactory.createChallenge();
        ConnectReply reply = (ConnectReply) request.createReply();
        reply.setChallenge(challenge);
        reply.setCrFactory(swiftlet.crFactoryClass);
        reply(reply);
    }

    // with authentication on, the response must be the one for the user's password
    public void visitLoginRequest(LoginRequest request) {
        Exception error = null;
        try {
            AuthenticationSwiftlet auth = swiftlet.authSwiftlet;
            if (auth.isAuthenticationEnabled() && !swiftlet.crFactory.isValidResponse(challenge, request.getResponse(), auth.getPassword(userName)))
                throw new JMSSecurityException("Invalid password for user " + userName);
            activeLogin = auth.createActiveLogin(userName);
        } catch (AuthenticationException e) {
            error = new JMSSecurityException(e.getMessage());
        } catch (Exception e) {
            error = e;
        }
        reply(request, error);
    }

    public void visitSetClientIdRequest(SetClientIdRequest request) {
        activeLogin.setClientId(request.getClientId());
        reply(request, null);
    }

    public synchronized void visitCreateSessionRequest(CreateSessionRequest request) {
        if (activeLogin == null) {
            reply(request, new JMSSecurityException("Not logged in"));
            return;
        }
        JMSSession session = new JMSSession(this, request.isTransacted(), request.getAcknowledgeMode());
        session.dispatchId = inboundReader.addRequestService(session);
        session.tracePrefix = tracePrefix + "/Session " + session.dispatchId;
        sessions.put(new Integer(session.dispatchId), session);
        CreateSessionReply reply = (CreateSessionReply) request.createReply();
        reply.setSessionDispatchId(session.dispatchId);
        reply(reply);
    }

    public synchronized void visitCloseSessionRequest(CloseSessionRequest request) {
        JMSSession session = (JMSSession) sessions.remove(new Integer(request.getSessionDispatchId()));
        if (session != null) {
            session.close();
            inboundReader.removeRequestService(session.dispatchId);
        }
        reply(request, null);
    }

    public synchronized void visitCloseConsumerRequest(CloseConsumerRequest request) {
        JMSSession session = (JMSSession) sessions.get(new Integer(request.getSessionDispatchId()));
        if (session != null)
            session.closeConsumer(request.getQueueConsumerId());
        reply(request, null);
    }

    public synchronized void visitStartConsumeRequest(StartConsumeRequest request) {
        started = true;
        for (Iterator iter = sessions.values().iterator(); iter.hasNext(); )
            ((JMSSession) iter.next()).start();
        reply(request, null);
    }

    public synchronized void visitStopConsumeRequest(StopConsumeRequest request) {
        started = false;
        for (Iterator iter = sessions.values().iterator(); iter.hasNext(); )
            ((JMSSession) iter.next()).stop();
        reply(request, null);
    }

    public void visitDisconnectRequest(DisconnectRequest request) {
        closeSessions();
        reply(request, null);
    }

    // what the sessions had not acknowledged or committed goes back to the queues
    synchronized void closeSessions() {
        for (Iterator iter = sessions.values().iterator(); iter.hasNext(); ) {
            JMSSession session = (JMSSession) iter.next();
            session.close();
            inboundReader.removeRequestService(session.dispatchId);
        }
        sessions.clear();
    }

    void close() {
        swiftlet.timerSwiftlet.removeTimerListener(keepAliveInterval, this);
        closeSessions();
    }
}
