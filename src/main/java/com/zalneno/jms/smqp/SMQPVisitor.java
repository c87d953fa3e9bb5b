/*
 * Declares one handler for each request class of the client-router protocol, so code that
 * processes requests dispatches on the type without instanceof chains. A request's accept casts
 * the generic RequestVisitor to this interface before calling, so a visitor that does not
 * implement it fails with a ClassCastException. Adding a request class means adding a method here,
 * which every implementation must then supply.
 */
package com.zalneno.jms.smqp;

import com.zalneno.tools.requestreply.RequestVisitor;

/** Visitor of the requests between client and router: each request's accept calls its visit method.
*/
public interface SMQPVisitor extends RequestVisitor
{
    public void visitAcknowledgeMessageRequest(AcknowledgeMessageRequest request);
    public void visitAsyncMessageDeliveryRequest(AsyncMessageDeliveryRequest request);
    public void visitCloseBrowserRequest(CloseBrowserRequest request);
    public void visitCloseConsumerRequest(CloseConsumerRequest request);
    public void visitCloseProducerRequest(CloseProducerRequest request);
    public void visitCloseSessionRequest(CloseSessionRequest request);
    public void visitCommitRequest(CommitRequest request);
    public void visitConnectRequest(ConnectRequest request);
    public void visitConsumeMessageRequest(ConsumeMessageRequest request);
    public void visitCreateBrowserRequest(CreateBrowserRequest request);
    public void visitCreateConsumerRequest(CreateConsumerRequest request);
    public void visitCreateProducerRequest(CreateProducerRequest request);
    public void visitCreateQueueRequest(CreateQueueRequest request);
    public void visitCreateSessionRequest(CreateSessionRequest request);
    public void visitCreateTmpQueueRequest(CreateTmpQueueRequest request);
    public void visitDeleteTmpQueueRequest(DeleteTmpQueueRequest request);
    public void visitDisconnectRequest(DisconnectRequest request);
    public void visitFetchBrowserMessageRequest(FetchBrowserMessageRequest request);
    public void visitKeepAliveRequest(KeepAliveRequest request);
    public void visitLoginRequest(LoginRequest request);
    /**
     * The request either names a producer by router id or uses -1 for the message's destination,
     * and its reply carries a flow-control delay.
     */
    public void visitProduceMessageRequest(ProduceMessageRequest request);
    public void visitRecoverSessionRequest(RecoverSessionRequest request);
    public void visitRemoveMessageListenerRequest(RemoveMessageListenerRequest request);
    public void visitRollbackRequest(RollbackRequest request);
    public void visitSetClientIdRequest(SetClientIdRequest request);
    /**
     * The request holds the router-side consumer id together with the client session's dispatch id
     * and listener id.
     */
    public void visitSetMessageListenerRequest(SetMessageListenerRequest request);
    public void visitStartConsumeRequest(StartConsumeRequest request);
    public void visitStopConsumeRequest(StopConsumeRequest request);
}
