/*
 * Dispatches SMQP requests by double dispatch: serviceRequest hands each request to its own
 * accept, which calls the visit method for its type on this object. Every visit method here falls
 * back to notSupported, so a subclass overrides only the requests it serves and implements
 * reply(Reply) to deliver answers. reply(Request, Exception) and setException turn an optional
 * exception into a not-ok reply that always carries a JMSException.
 */
package com.zalneno.router.swiftlets.jms;

import com.zalneno.jms.smqp.AcknowledgeMessageRequest;
import com.zalneno.jms.smqp.AsyncMessageDeliveryRequest;
import com.zalneno.jms.smqp.CloseBrowserRequest;
import com.zalneno.jms.smqp.CloseConsumerRequest;
import com.zalneno.jms.smqp.CloseProducerRequest;
import com.zalneno.jms.smqp.CloseSessionRequest;
import com.zalneno.jms.smqp.CommitRequest;
import com.zalneno.jms.smqp.ConnectRequest;
import com.zalneno.jms.smqp.ConsumeMessageRequest;
import com.zalneno.jms.smqp.CreateBrowserRequest;
import com.zalneno.jms.smqp.CreateConsumerRequest;
import com.zalneno.jms.smqp.CreateProducerRequest;
import com.zalneno.jms.smqp.CreateQueueRequest;
import com.zalneno.jms.smqp.CreateSessionRequest;
import com.zalneno.jms.smqp.CreateTmpQueueRequest;
import com.zalneno.jms.smqp.DeleteTmpQueueRequest;
import com.zalneno.jms.smqp.DisconnectRequest;
import com.zalneno.jms.smqp.FetchBrowserMessageRequest;
import com.zalneno.jms.smqp.KeepAliveRequest;
import com.zalneno.jms.smqp.LoginRequest;
import com.zalneno.jms.smqp.ProduceMessageRequest;
import com.zalneno.jms.smqp.RecoverSessionRequest;
import com.zalneno.jms.smqp.RemoveMessageListenerRequest;
import com.zalneno.jms.smqp.RollbackRequest;
import com.zalneno.jms.smqp.SMQPVisitor;
import com.zalneno.jms.smqp.SetClientIdRequest;
import com.zalneno.jms.smqp.SetMessageListenerRequest;
import com.zalneno.jms.smqp.StartConsumeRequest;
import com.zalneno.jms.smqp.StopConsumeRequest;
import com.zalneno.tools.requestreply.GenericRequest;
import com.zalneno.tools.requestreply.Reply;
import com.zalneno.tools.requestreply.Request;
import com.zalneno.tools.requestreply.RequestService;

import javax.jms.JMSException;

/**
 * A request service that visits each request it gets. A request its subclass does not serve is
 * answered not ok, as not supported yet.
 */
abstract class SMQPVisitorAdapter implements SMQPVisitor, RequestService {
    public void serviceRequest(Request request) {
        // The request picks the visit method for its type, so the subclass's override runs when
        // there is one.
        request.accept(this);
    }

    /**
     * Both the ok path and the error path end here; the subclass decides how a finished reply
     * reaches the client.
     */
    abstract void reply(Reply reply);

    // answers the request: ok without an exception, else not ok with it as a JMSException
    void reply(Request request, Exception e) {
        // The request creates its own reply, so the reply matches the request's type; it stays ok
        // unless setException marks it.
        Reply reply = request.createReply();
        setException(reply, e);
        reply(reply);
    }

    static void setException(Reply reply, Exception e) {
        // A null exception leaves the reply as created, which is how a plain ok answer is sent.
        if (e == null)
            return;
        reply.setOk(false);
        // A JMSException is passed on as it is; any other exception is wrapped with its toString
        // as the message, so an IOException becomes a JMSException whose text starts with the
        // IOException's class name.
        reply.setException(e instanceof JMSException ? e : new JMSException(e.toString()));
    }

    void notSupported(Request request) {
        // A request that needs no reply is dropped silently, so the client never receives an
        // answer it does not wait for.
        if (request.isReplyRequired())
            reply(request, new JMSException(request + " is not supported yet!"));
    }

    public void visitGenericRequest(GenericRequest request) {
        // Generic requests get the same default answer as the typed ones.
        notSupported(request);
    }

    public void visitAcknowledgeMessageRequest(AcknowledgeMessageRequest request) {
        notSupported(request);
    }

    public void visitAsyncMessageDeliveryRequest(AsyncMessageDeliveryRequest request) {
        notSupported(request);
    }

    public void visitCloseBrowserRequest(CloseBrowserRequest request) {
        notSupported(request);
    }

    public void visitCloseConsumerRequest(CloseConsumerRequest request) {
        notSupported(request);
    }

    public void visitCloseProducerRequest(CloseProducerRequest request) {
        notSupported(request);
    }

    public void visitCloseSessionRequest(CloseSessionRequest request) {
        notSupported(request);
    }

    public void visitCommitRequest(CommitRequest request) {
        notSupported(request);
    }

    public void visitConnectRequest(ConnectRequest request) {
        notSupported(request);
    }

    public void visitConsumeMessageRequest(ConsumeMessageRequest request) {
        notSupported(request);
    }

    public void visitCreateBrowserRequest(CreateBrowserRequest request) {
        notSupported(request);
    }

    public void visitCreateConsumerRequest(CreateConsumerRequest request) {
        notSupported(request);
    }

    public void visitCreateProducerRequest(CreateProducerRequest request) {
        notSupported(request);
    }

    public void visitCreateQueueRequest(CreateQueueRequest request) {
        notSupported(request);
    }

    public void visitCreateSessionRequest(CreateSessionRequest request) {
        notSupported(request);
    }

    public void visitCreateTmpQueueRequest(CreateTmpQueueRequest request) {
        notSupported(request);
    }

    public void visitDeleteTmpQueueRequest(DeleteTmpQueueRequest request) {
        notSupported(request);
    }

    public void visitDisconnectRequest(DisconnectRequest request) {
        notSupported(request);
    }

    public void visitFetchBrowserMessageRequest(FetchBrowserMessageRequest request) {
        notSupported(request);
    }

    public void visitKeepAliveRequest(KeepAliveRequest request) {
        // Keep-alives, like every request here, are refused until a subclass overrides this
        // method.
        notSupported(request);
    }

    public void visitLoginRequest(LoginRequest request) {
        // Login is refused by default too, so a subclass that accepts clients has to override it.
        notSupported(request);
    }

    public void visitProduceMessageRequest(ProduceMessageRequest request) {
        notSupported(request);
    }

    public void visitRecoverSessionRequest(RecoverSessionRequest request) {
        notSupported(request);
    }

    public void visitRemoveMessageListenerRequest(RemoveMessageListenerRequest request) {
        notSupported(request);
    }

    public void visitRollbackRequest(RollbackRequest request) {
        notSupported(request);
    }

    public void visitSetClientIdRequest(SetClientIdRequest request) {
        notSupported(request);
    }

    public void visitSetMessageListenerRequest(SetMessageListenerRequest request) {
        notSupported(request);
    }

    public void visitStartConsumeRequest(StartConsumeRequest request) {
        notSupported(request);
    }

    public void visitStopConsumeRequest(StopConsumeRequest request) {
        // Each request type of SMQPVisitor needs a default here; otherwise every concrete subclass
        // has to implement it.
        notSupported(request);
    }
}
