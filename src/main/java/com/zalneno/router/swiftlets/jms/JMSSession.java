/*
 * Serves the requests addressed to one session's dispatch id and keeps three id-indexed lists, for
 * producers, consumers and browsers; a closed id becomes a null slot that setFirstFreeOrExpand can
 * hand out again. Every request handler and lifecycle call synchronizes on the session. Consumers
 * call back through JMSConsumerManager, and those callbacks stamp the acknowledgement id and, in
 * auto-acknowledge mode, settle the transaction before the message goes out through the
 * connection. Commit, rollback and recover end each producer's and consumer's transaction, and
 * each consumer then starts a new one. JMSConnection sets the dispatch id, trace prefix and usage
 * entry right after construction, and it calls start, stop and close.
 */
package com.zalneno.router.swiftlets.jms;

import com.zalneno.jms.MessageConsumerImpl;
import com.zalneno.jms.MessageImpl;
import com.zalneno.jms.smqp.AcknowledgeMessageRequest;
import com.zalneno.jms.smqp.AsyncMessageDeliveryRequest;
import com.zalneno.jms.smqp.CloseBrowserRequest;
import com.zalneno.jms.smqp.CloseProducerRequest;
import com.zalneno.jms.smqp.CommitRequest;
import com.zalneno.jms.smqp.ConsumeMessageReply;
import com.zalneno.jms.smqp.ConsumeMessageRequest;
import com.zalneno.jms.smqp.CreateBrowserReply;
import com.zalneno.jms.smqp.CreateBrowserRequest;
import com.zalneno.jms.smqp.CreateConsumerReply;
import com.zalneno.jms.smqp.CreateConsumerRequest;
import com.zalneno.jms.smqp.CreateProducerReply;
import com.zalneno.jms.smqp.CreateProducerRequest;
import com.zalneno.jms.smqp.FetchBrowserMessageReply;
import com.zalneno.jms.smqp.FetchBrowserMessageRequest;
import com.zalneno.jms.smqp.ProduceMessageReply;
import com.zalneno.jms.smqp.ProduceMessageRequest;
import com.zalneno.jms.smqp.RecoverSessionRequest;
import com.zalneno.jms.smqp.RemoveMessageListenerRequest;
import com.zalneno.jms.smqp.RollbackRequest;
import com.zalneno.jms.smqp.SetMessageListenerRequest;
import com.zalneno.mgmt.Entity;
import com.zalneno.swiftlet.auth.ActiveLogin;
import com.zalneno.swiftlet.queue.QueueReceiver;
import com.zalneno.swiftlet.queue.Selector;
import com.zalneno.swiftlet.queue.UnknownQueueException;
import com.zalneno.tools.collection.ArrayListTool;
import com.zalneno.tools.requestreply.Reply;

import java.util.ArrayList;
import java.util.List;

import javax.jms.InvalidDestinationException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.Session;

/**
 * A client session: its producers and consumers, by the ids the client names them with. Each
 * message sent to the client carries the acknowledgement id "consumer id/message index"; a
 * received message has no index, so acknowledging it commits what its consumer got so far.
 * Its receivers, senders and browsers are in its usage entry, by their ids.
 */
class JMSSession extends SMQPVisitorAdapter implements JMSConsumerManager {
    JMSConnection connection;
    /**
     * Assigned by JMSConnection after construction; until then it holds the int default, zero.
     */
    int dispatchId;
    String tracePrefix;
    boolean transacted;
    /**
     * Matters only when transacted is false, because isAutoAcknowledge checks transacted first.
     */
    int acknowledgeMode;
    ArrayList consumers = new ArrayList(); // JMSConsumer, index = consumer id
    ArrayList producers = new ArrayList(); // JMSProducer, index = producer id
    /**
     * These are kept so that commit or rollback reaches them; endTransactions then closes and
     * clears them.
     */
    ArrayList tmpProducers = new ArrayList(); // of unidentified sends in a transaction
    ArrayList browsers = new ArrayList(); // Browser, index = browser id
    /**
     * Set by JMSConnection when the session is created; the sender, receiver and browser lists
     * live under it.
     */
    Entity usage = null;

    // a browser shows what the queue had at its last reset
    static class Browser {
        QueueReceiver receiver;
        Selector selector;
        /**
         * Null until the first fetch takes a snapshot.
         */
        List messages = null;
        /**
         * The index in messages of the next message to return.
         */
        int next = 0;
    }

    JMSSession(JMSConnection connection, boolean transacted, int acknowledgeMode) {
        this.connection = connection;
        this.transacted = transacted;
        this.acknowledgeMode = acknowledgeMode;
    }

    void reply(Reply reply) {
        connection.send(reply);
    }

    // neither transacted nor client acknowledge: a message is acknowledged when it is sent
    boolean isAutoAcknowledge() {
        // Example: a non-transacted session with DUPS_OK_ACKNOWLEDGE gives true, while a
        // transacted session with AUTO_ACKNOWLEDGE gives false.
        return !transacted && acknowledgeMode != Session.CLIENT_ACKNOWLEDGE;
    }

    synchronized JMSConsumer getConsumer(int consumerId) {
        // An id beyond the list throws IndexOutOfBoundsException, and a closed id gives null. The
        // handlers call this inside their try, so either case ends as an error reply.
        return (JMSConsumer) consumers.get(consumerId);
    }

    public synchronized void visitCreateProducerRequest(CreateProducerRequest request) {
        CreateProducerReply reply = (CreateProducerReply) request.createReply();
        try {
            int id = ArrayListTool.setFirstFreeOrExpand(producers, null); // a free id, filled below
            // The producer takes the connection's ActiveLogin, which login gating guarantees is
            // set before any session exists.
            producers.set(id, new JMSProducer(id, request.getQueueName(), connection.activeLogin));
            reply.setQueueProducerId(id);
            JMSConnection.addUsage(usage, "sender", String.valueOf(id), new Object[]{"queue", request.getQueueName()});
        } catch (Exception e) {
            setException(reply, e);
        }
        reply(reply);
    }

    public synchronized void visitCloseProducerRequest(CloseProducerRequest request) {
        // set returns the previous slot, so one call both frees the id and yields the producer; a
        // second close of the same id finds null and only replies.
        JMSProducer producer = (JMSProducer) producers.set(request.getQueueProducerId(), null);
        if (producer != null) {
            producer.close();
            JMSConnection.removeUsage(usage, "sender", String.valueOf(request.getQueueProducerId()));
        }
        reply(request, null);
    }

    // producer id -1 sends to the message's destination
    public synchronized void visitProduceMessageRequest(ProduceMessageRequest request) {
        ProduceMessageReply reply = (ProduceMessageReply) request.createReply();
        MessageImpl message = request.getMessage();
        boolean unidentified = request.getQueueProducerId() == -1;
        JMSProducer producer = null;
        try {
            if (unidentified) {
                // A message without a destination hands a null queue name to the producer.
                producer = new JMSProducer(-1, message.getJMSDestination() == null ? null : ((Queue) message.getJMSDestination()).getQueueName(), connection.activeLogin);
                // In a transaction, the producer must last until commit or rollback, so it is
                // parked in tmpProducers.
                if (transacted)
                    tmpProducers.add(producer);
            } else
                producer = (JMSProducer) producers.get(request.getQueueProducerId());
            // For id -1 the producer is never null here; a closed id gives null, and the resulting
            // exception ends in the catch.
            producer.produceMessage(message);
            // Outside a transaction, each message is committed at once.
            if (!transacted)
                producer.commit();
            // The flow-control delay travels back to the client in the reply.
            reply.setDelay(producer.getFlowControlDelay());
        } catch (Exception e) {
            setException(reply, e);
        }
        // A non-transacted unidentified producer serves this one message and is closed, even after
        // a failure; a transacted one waits in tmpProducers.
        if (unidentified && !transacted && producer != null)
            producer.close();
        reply(reply);
    }

    // the consumer counts against the login's limit before it is made, once its selector is read
    public synchronized void visitCreateConsumerRequest(CreateConsumerRequest request) {
        CreateConsumerReply reply = (CreateConsumerReply) request.createReply();
        ActiveLogin activeLogin = connection.activeLogin;
        try {
            // The selector is parsed first, so an invalid selector fails before the group's count
            // is touched.
            Selector selector = new Selector(request.getMessageSelector());
            // If this throws, nothing has changed yet, so there is nothing to undo.
            activeLogin.getResourceLimitGroup().incConsumers();
            int id = ArrayListTool.setFirstFreeOrExpand(consumers, null); // a free id, filled below
            // From here the count is held, so a failed construction must give it back before the
            // exception is rethrown.
            try {
                JMSConsumer consumer = new JMSConsumer(tracePrefix, this, id, selector, activeLogin, request.getQueueName());
                consumer.shouldStop = !connection.started; // stopped as stop() leaves it, until start()
                consumers.set(id, consumer);
            } catch (Exception e) {
                activeLogin.getResourceLimitGroup().decConsumers();
                throw e;
            }
            reply.setQueueConsumerId(id);
            // The usage entry is named by the consumer id, which closeConsumer uses to remove it.
            addUsage("receiver", id, request.getQueueName(), request.getMessageSelector());
        } catch (Exception e) {
            setException(reply, e);
        }
        reply(reply);
    }

    synchronized void closeConsumer(int consumerId) {
        // Setting the slot to null frees the id and makes a second close of it do nothing.
        JMSConsumer consumer = (JMSConsumer) consumers.set(consumerId, null);
        if (consumer != null) {
            consumer.close();
            JMSConnection.removeUsage(usage, "receiver", String.valueOf(consumerId));
        }
    }

    void addUsage(String list, int id, String queueName, String selector) {
        JMSConnection.addUsage(usage, list, String.valueOf(id), new Object[]{"queue", queueName, "selector", selector});
    }

    public synchronized void visitCreateBrowserRequest(CreateBrowserRequest request) {
        CreateBrowserReply reply = (CreateBrowserReply) request.createReply();
        try {
            Browser browser = new Browser();
            browser.selector = new Selector(request.getMessageSelector());
            // The browser reads through its own receiver with the given selector; closeBrowser
            // closes that receiver. No consumer count is taken for it.
            browser.receiver = connection.swiftlet.queueManager.createQueueReceiver(request.getQueueName(), connection.activeLogin, browser.selector);
            // Unlike producers and consumers, the browser is complete before it gets its id, so it
            // goes straight into the slot.
            int id = ArrayListTool.setFirstFreeOrExpand(browsers, browser);
            reply.setQueueBrowserId(id);
            addUsage("browser", id, request.getQueueName(), request.getMessageSelector());
        } catch (UnknownQueueException e) {
            // An unknown queue is reported as a JMS InvalidDestinationException with the same
            // message.
            setException(reply, new InvalidDestinationException(e.getMessage()));
        } catch (Exception e) {
            setException(reply, e);
        }
        reply(reply);
    }

    // the next message, null past the last
    public synchronized void visitFetchBrowserMessageRequest(FetchBrowserMessageRequest request) {
        FetchBrowserMessageReply reply = (FetchBrowserMessageReply) request.createReply();
        try {
            Browser browser = (Browser) browsers.get(request.getQueueBrowserId());
            // The first fetch, or one that asks for a reset, takes a new snapshot from browse and
            // restarts at index 0; later fetches walk the same list even if the queue changes.
            if (request.isResetRequired() || browser.messages == null) {
                browser.messages = browser.receiver.browse(browser.selector);
                browser.next = 0;
            }
            // Example: with three messages, fetches return indexes 0, 1 and 2, and then a reply
            // without a message.
            if (browser.next < browser.messages.size())
                reply.setMessage((MessageImpl) browser.messages.get(browser.next++));
        } catch (Exception e) {
            setException(reply, e);
        }
        reply(reply);
    }

    public synchronized void visitCloseBrowserRequest(CloseBrowserRequest request) {
        closeBrowser(request.getQueueBrowserId());
        reply(request, null);
    }

    void closeBrowser(int browserId) {
        // Like closeProducer, set returns the old slot, so an id that was already closed does
        // nothing.
        Browser browser = (Browser) browsers.set(browserId, null);
        if (browser != null) {
            browser.receiver.close();
            JMSConnection.removeUsage(usage, "browser", String.valueOf(browserId));
        }
    }

    // the reply of a receive is sent later, by the consumer through sendConsumeMessageReply
    public synchronized void visitConsumeMessageRequest(ConsumeMessageRequest request) {
        ConsumeMessageReply reply = (ConsumeMessageReply) request.createReply();
        try {
            JMSConsumer consumer = getConsumer(request.getQueueConsumerId());
            // A wait request takes the receive without a timeout, and any other request passes its
            // receive timeout to the consumer.
            if (request.isWait())
                consumer.consumeMessage(reply);
            else
                consumer.consumeMessage(reply, request.getReceiveTimeout());
        } catch (Exception e) {
            // The reply is sent here only on failure, since on success the consumer sends it
            // later.
            setException(reply, e);
            reply(reply);
        }
    }

    public synchronized void visitSetMessageListenerRequest(SetMessageListenerRequest request) {
        Exception error = null;
        try {
            JMSConsumer consumer = getConsumer(request.getQueueConsumerId());
            consumer.setMessageListener(request.getClientDispatchId(), request.getClientListenerId());
            consumer.shouldStop = !connection.started; // a stopped connection's listener waits for start()
            // A started connection opens the listener's transaction now; a stopped one leaves that
            // to start().
            if (connection.started)
                consumer.startTransaction();
        } catch (Exception e) {
            error = e;
        }
        reply(request, error);
    }

    public synchronized void visitRemoveMessageListenerRequest(RemoveMessageListenerRequest request) {
        Exception error = null;
        try {
            // A closed consumer id leads to an exception, which is answered as the request's
            // error.
            getConsumer(request.getQueueConsumerId()).removeMessageListener();
        } catch (Exception e) {
            error = e;
        }
        reply(request, error);
    }

    public synchronized void visitAcknowledgeMessageRequest(AcknowledgeMessageRequest request) {
        Exception error = null;
        try {
            String ackId = request.getAckId();
            // Example: ackId "3/17" acknowledges index 17 of consumer 3, while ackId "3", from a
            // received message, commits everything consumer 3 got and opens a new transaction.
            int i = ackId.indexOf('/');
            // An id that is not a number throws NumberFormatException, which is answered as an
            // error.
            JMSConsumer consumer = getConsumer(Integer.parseInt(i == -1 ? ackId : ackId.substring(0, i)));
            if (i != -1)
                consumer.acknowledge(ackId.substring(i + 1));
            else {
                consumer.commit();
                consumer.startTransaction();
            }
        } catch (Exception e) {
            error = e;
        }
        reply(request, error);
    }

    public synchronized void visitCommitRequest(CommitRequest request) {
        reply(request, endTransactions(true));
    }

    public synchronized void visitRollbackRequest(RollbackRequest request) {
        reply(request, endTransactions(false));
    }

    // the unacknowledged messages go back and come again, redelivered
    public synchronized void visitRecoverSessionRequest(RecoverSessionRequest request) {
        // Producers are left alone; only the consumer transactions roll back.
        reply(request, endConsumerTransactions(false));
    }

    // commits or rolls back all producers and consumers; returns the first failure
    Exception endTransactions(boolean commit) {
        Exception error = null;
        // The copy covers both lists, so each producer is ended exactly once; closed ids appear as
        // null entries and are skipped.
        ArrayList all = new ArrayList(producers);
        all.addAll(tmpProducers);
        for (int i = 0; i < all.size(); i++) {
            JMSProducer producer = (JMSProducer) all.get(i);
            // Every producer is tried regardless of earlier failures, and only the first exception
            // is kept.
            try {
                if (producer != null) {
                    if (commit)
                        producer.commit();
                    else
                        producer.rollback();
                }
            } catch (Exception e) {
                if (error == null)
                    error = e;
            }
        }
        // An unidentified producer lasts one transaction, so it is closed and dropped once that
        // transaction ends, whether it committed or rolled back.
        for (int i = 0; i < tmpProducers.size(); i++)
            ((JMSProducer) tmpProducers.get(i)).close();
        tmpProducers.clear();
        // Consumers are ended even when a producer failed, and a producer error takes precedence
        // in the result.
        Exception consumerError = endConsumerTransactions(commit);
        return error != null ? error : consumerError;
    }

    Exception endConsumerTransactions(boolean commit) {
        Exception error = null;
        for (int i = 0; i < consumers.size(); i++) {
            JMSConsumer consumer = (JMSConsumer) consumers.get(i);
            if (consumer == null)
                continue;
            try {
                if (commit)
                    consumer.commit();
                else
                    consumer.rollback();
            } catch (Exception e) {
                if (error == null)
                    error = e;
            }
            // Every live consumer opens a new transaction after its commit or rollback, whether
            // that failed or not, so it can keep receiving.
            consumer.startTransaction();
        }
        return error;
    }

    synchronized void start() {
        for (int i = 0; i < consumers.size(); i++) {
            JMSConsumer consumer = (JMSConsumer) consumers.get(i);
            if (consumer != null) {
                // The stop flag is cleared and a transaction opened before a waiting receive is
                // matched.
                consumer.shouldStop = false;
                consumer.startTransaction();
                consumer.queueReceiver.matchMessageProcessors(); // a receive waiting since the stop
            }
        }
    }

    synchronized void stop() {
        for (int i = 0; i < consumers.size(); i++) {
            JMSConsumer consumer = (JMSConsumer) consumers.get(i);
            if (consumer != null)
                consumer.shouldStop = true;
        }
    }

    // closing a consumer or producer rolls back what it had not acknowledged or committed
    synchronized void close() {
        // closeConsumer and closeBrowser null each slot and remove its usage entry, so the list
        // sizes stay fixed during these loops.
        for (int i = 0; i < consumers.size(); i++)
            closeConsumer(i);
        for (int i = 0; i < browsers.size(); i++)
            closeBrowser(i);
        // Producers are closed from a copy, skipping freed ids, and then both producer lists are
        // cleared.
        ArrayList all = new ArrayList(producers);
        all.addAll(tmpProducers);
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) != null)
                ((JMSProducer) all.get(i)).close();
        }
        producers.clear();
        tmpProducers.clear();
    }

    /*********************** JMSConsumerManager **************/

    public boolean isConnectionStarted() {
        return connection.started;
    }

    static void setAckId(Message message, String ackId) {
        try {
            // A failure to set the property is dropped, and the message then goes out without an
            // acknowledgement id.
            message.setStringProperty(MessageConsumerImpl.ACK_ID_PROPERTY, ackId);
        } catch (Exception ignored) {
        }
    }

    // an acknowledgement before the send, so the client's next receive finds the next transaction
    public void sendConsumeMessageReply(JMSConsumer consumer, ConsumeMessageReply reply, Message message) {
        // A null message is sent as a reply without a message and without any acknowledgement.
        if (message != null) {
            // The id carries only the consumer id, with no index, so acknowledging it commits the
            // consumer's whole transaction.
            setAckId(message, String.valueOf(consumer.consumerId));
            // In auto-acknowledge mode the commit happens here with its failures ignored, and a
            // new transaction opens before the reply is written.
            if (isAutoAcknowledge()) {
                try {
                    consumer.commit();
                } catch (Exception ignored) {
                }
                consumer.startTransaction();
            }
        }
        reply.setMessage((MessageImpl) message);
        reply(reply);
    }

    public void sendMessage(int clientDispatchId, int clientListenerId, int consumerId, String msgIndex, Message message) {
        // Example: consumer 2 with message index "5" gives the ackId "2/5".
        setAckId(message, consumerId + "/" + msgIndex);
        if (isAutoAcknowledge()) {
            try {
                // This method holds no lock itself; getConsumer takes the session lock for the
                // lookup. In auto-acknowledge mode only this message's index is acknowledged,
                // before the send.
                getConsumer(consumerId).acknowledge(msgIndex);
            } catch (Exception ignored) {
            }
        }
        // The message goes out through the connection's send as a request to the client rather
        // than a reply, addressed with the dispatch and listener ids the consumer passed in.
        connection.send(new AsyncMessageDeliveryRequest(clientDispatchId, clientListenerId, (MessageImpl) message));
    }
}
