/*
 * Serves a client consumer on one queue in two modes. A synchronous receive registers a one-shot
 * inner processor on the consumer's pull transaction, and that processor fills the reply with a
 * message, a timeout or an error and sends it once from a pool thread. A message listener instead
 * registers the consumer itself; each message goes to consumerManager.sendMessage on a pool
 * thread, after which the consumer re-registers for the next. Commit and rollback unregister the
 * listener before ending the transaction, and startTransaction registers it again on the next
 * transaction, which getTransaction creates lazily. close stops both modes, closes the receiver
 * and decrements the login's consumer count.
 */
package com.zalneno.router.swiftlets.jms;

import com.zalneno.jms.MessageImpl;
import com.zalneno.jms.smqp.ConsumeMessageReply;
import com.zalneno.swiftlet.SwiftletManager;
import com.zalneno.swiftlet.auth.ActiveLogin;
import com.zalneno.swiftlet.queue.MessageProcessor;
import com.zalneno.swiftlet.queue.QueueException;
import com.zalneno.swiftlet.queue.QueueHandlerClosedException;
import com.zalneno.swiftlet.queue.QueueManager;
import com.zalneno.swiftlet.queue.QueuePullTransaction;
import com.zalneno.swiftlet.queue.QueueReceiver;
import com.zalneno.swiftlet.queue.QueueTimeoutException;
import com.zalneno.swiftlet.queue.Selector;
import com.zalneno.swiftlet.queue.UnknownQueueException;
import com.zalneno.swiftlet.threadpool.ThreadPool;
import com.zalneno.swiftlet.threadpool.ThreadpoolSwiftlet;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;

public class JMSConsumer extends MessageProcessor {
    static final long DEFAULT_TIMEOUT = 2000;

    ThreadpoolSwiftlet threadpoolSwiftlet = null;
    /**
     * Runs the run methods of both modes, so replies and listener deliveries are sent from pool
     * threads rather than inside processMessage.
     */
    ThreadPool myTP = null;

    QueueManager queueManager = null;
    QueueReceiver queueReceiver = null;
    QueuePullTransaction transaction = null;

    JMSConsumerManager consumerManager;

    int consumerId;
    /**
     * The ids stay -1 and hasListener false while no listener is set; setMessageListener sets all
     * three together and removeMessageListener resets all three together.
     */
    int clientDispatchId = -1;
    int clientListenerId = -1;
    boolean hasListener = false;

    /**
     * Left at -1 when the six-argument constructor is used.
     */
    int subscriberId = -1;

    Selector selector;
    ActiveLogin activeLogin;

    String queueName;
    String tracePrefix;
    /**
     * closed is final once set; shouldStop also blocks delivery and is set only by close, but
     * setMessageListener clears it.
     */
    boolean closed = false;
    boolean shouldStop = false;

    /**
     * The last message and index handed to the listener, held from processMessage until run sends
     * them on a pool thread.
     */
    Message message = null;
    String msgIndex = null;

    /**
     * One-shot processor for a single synchronous receive; it owns the reply to fill and
     * dispatches itself once to send it.
     */
    private class SyncMessageProcessor extends MessageProcessor {
        ConsumeMessageReply reply = null;
        Message message = null;
        boolean replied = false;

        SyncMessageProcessor(ConsumeMessageReply reply, Selector selector, long timeout) {
            super(selector, timeout);
            this.reply = reply;
        }

        public boolean isValid() {
            // A stopped or closed processor takes no message; it stays registered and still gets
            // its timeout or exception callback, and is valid again to send that reply.
            if ((shouldStop || closed) && !replied)
                return false;
            return true;
        }

        public void processMessage(String index, Message message) {
            // A message arriving after close is ignored and replied stays false, so isValid keeps
            // rejecting this processor.
            if (closed)
                return;
            replied = true;
            this.message = message;
            reply.setOk(true);
            myTP.dispatchTask(this);
        }

        public void processException(Exception e) {
            replied = true;
            message = null;
            // A timeout counts as a normal empty result: ok with a null message. Any other error
            // carries a JMSException and is still marked ok when the consumer is already closed.
            if (e instanceof QueueTimeoutException)
                reply.setOk(true);
            else {
                reply.setOk(closed);
                reply.setException(new JMSException(e.toString()));
            }
            myTP.dispatchTask(this);
        }

        /**
         * Long-running only while the client connection is not started.
         */
        public boolean isLongRunner() {
            return consumerManager.isConnectionStarted() == false;
        }

        public String getDispatchToken() {
            return "sys$jms/session/consumer";
        }

        public String getDescription() {
            return tracePrefix;
        }

        /**
         * Stopping this task closes the whole consumer, not just this receive.
         */
        public void stop() {
            JMSConsumer.this.close();
        }

        public void run() {
            // If the consumer was closed after dispatch, no reply is sent at all. A stopped one
            // still sends its timeout, or the message it was handed before the stop.
            if (closed)
                return;
            consumerManager.sendConsumeMessageReply(JMSConsumer.this, reply, message);
        }
    }

    JMSConsumer(String tracePrefix, JMSConsumerManager consumerManager, int consumerId, Selector selector, ActiveLogin activeLogin, String queueName)
            throws Exception {
        // Delegates with subscriberId -1.
        this(tracePrefix, consumerManager, consumerId, selector, activeLogin, queueName, -1);
    }

    JMSConsumer(String tracePrefix, JMSConsumerManager consumerManager, int consumerId, Selector selector, ActiveLogin activeLogin, String queueName, int subscriberId)
            throws Exception {
        super(selector);
        this.tracePrefix = tracePrefix;
        this.consumerManager = consumerManager;
        this.consumerId = consumerId;
        this.selector = selector;
        this.activeLogin = activeLogin;
        this.subscriberId = subscriberId;
        this.queueName = queueName;
        threadpoolSwiftlet = (ThreadpoolSwiftlet) SwiftletManager.getInstance().getSwiftlet("sys$threadpool");
        // The pool is looked up by the same token that both getDispatchToken methods return.
        myTP = threadpoolSwiftlet.getPool("sys$jms/session/consumer");

        queueManager = (QueueManager) SwiftletManager.getInstance().getSwiftlet("sys$queuemanager");
        try {
            queueReceiver = queueManager.createQueueReceiver(queueName, activeLogin, selector);
            // The prefix uses the name reported by the receiver, e.g. "sess/Consumer 3 on q1".
            this.tracePrefix += "/Consumer " + consumerId + " on " + queueReceiver.getQueueName();
        } catch (UnknownQueueException e) {
            // An unknown queue is turned into the standard JMS InvalidDestinationException for the
            // client.
            throw new InvalidDestinationException(e.getMessage());
        }
    }

    int getSubscriberId() {
        return subscriberId;
    }

    String getQueueName() {
        return queueName;
    }

    private void verifyState() throws Exception {
        if (closed)
            throw new Exception("consumer is closed");
    }

    void consumeMessage(ConsumeMessageReply reply) throws Exception {
        verifyState();
        QueuePullTransaction transaction = getTransaction();
        // The reply is sent later from a pool thread, when the transaction hands this processor a
        // message or an exception.
        transaction.registerMessageProcessor(new SyncMessageProcessor(reply, selector, -1));
    }

    void consumeMessage(ConsumeMessageReply reply, long timeout) throws Exception {
        verifyState();
        QueuePullTransaction transaction = getTransaction();
        // A timeout of 0 polls once on this thread and replies at once. The message is null if
        // getMessage failed or the consumer is stopped.
        if (timeout == 0) {
            MessageImpl message = null;
            try {
                if (!shouldStop)
                    message = (MessageImpl) transaction.getMessage(timeout, selector);
                reply.setOk(true);
            } catch (Exception e) {
                reply.setOk(false);
                reply.setException(new JMSException(e.toString()));
            }
            // Sent on the calling thread, whether or not the poll succeeded.
            consumerManager.sendConsumeMessageReply(this, reply, message);
        } else
            transaction.registerMessageProcessor(new SyncMessageProcessor(reply, selector, timeout));
    }

    /**
     * Only records the listener ids; the consumer starts receiving once startTransaction registers
     * it on the transaction.
     */
    void setMessageListener(int clientDispatchId, int clientListenerId) throws Exception {
        this.clientDispatchId = clientDispatchId;
        this.clientListenerId = clientListenerId;
        hasListener = true;
        shouldStop = false;
    }

    void removeMessageListener() throws Exception {
        clientDispatchId = -1;
        clientListenerId = -1;
        hasListener = false;
        // Unregistering stops further deliveries to this consumer.
        getTransaction().unregisterMessageProcessor(this);
    }

    void commit() throws Exception {
        verifyState();
        QueuePullTransaction transaction = getTransaction();
        // Unregisters first so the listener takes no message while the transaction ends;
        // getTransaction creates a new transaction once this one is closed, and startTransaction
        // re-registers the listener there.
        transaction.unregisterMessageProcessor(this);
        transaction.commit();
    }

    void rollback() throws Exception {
        verifyState();
        QueuePullTransaction transaction = getTransaction();
        transaction.unregisterMessageProcessor(this);
        transaction.rollback();
    }

    /**
     * Failures are ignored, which leaves the listener unregistered until the next registration
     * succeeds.
     */
    void startTransaction() {
        try {
            if (hasListener)
                getTransaction().registerMessageProcessor(this);
        } catch (Exception ignored) {
        }
    }

    void acknowledge(String messageIndex) throws Exception {
        verifyState();
        getTransaction().acknowledgeMessage(messageIndex);
    }

    /**
     * Synchronized so session calls and pool threads share a single transaction; a new one is
     * created when none exists or the current one is closed.
     */
    synchronized QueuePullTransaction getTransaction() throws QueueException, QueueHandlerClosedException {
        if (transaction == null || transaction.isClosed()) {
            transaction = queueReceiver.createTransaction(true);
        }
        return transaction;
    }

    /*********************** MP interface **************/

    public boolean isValid() {
        // Valid only in listener mode while the consumer is neither stopped nor closed.
        if (shouldStop || closed || !hasListener)
            return false;
        return true;
    }

    public void processMessage(String messageIndex, Message message) {
        if (shouldStop || closed || !hasListener)
            return;
        msgIndex = messageIndex;
        this.message = message;
        // The send happens in run on a pool thread, not in this callback.
        myTP.dispatchTask(this);
    }

    public void processException(Exception e) {
        if (shouldStop || closed || !hasListener)
            return;
        // A handler-closed exception ends listener delivery; any other exception re-registers, so
        // the listener keeps waiting.
        if (e instanceof QueueHandlerClosedException)
            return;
        try {
            getTransaction().registerMessageProcessor(this);
        } catch (Exception ignored) {
        }
    }

    /**
     * Listener tasks are always reported as long-running.
     */
    public boolean isLongRunner() {
        return true;
    }

    public String getDispatchToken() {
        return "sys$jms/session/consumer";
    }

    public String getDescription() {
        return tracePrefix;
    }

    public void stop() {
        close();
    }

    public void run() {
        if (shouldStop || closed || !hasListener)
            return;
        // The listener receives one message at a time: it sends this one, then registers again for
        // the next.
        consumerManager.sendMessage(clientDispatchId, clientListenerId, consumerId, msgIndex, message);
        try {
            getTransaction().registerMessageProcessor(this);
        } catch (Exception ignored) {
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Repeated calls return at once, so the consumer count is decremented only once. The flags are
     * set first so callbacks that race with close see them and return.
     */
    void close() {
        if (closed)
            return;
        closed = true;
        shouldStop = true;
        try {
            getTransaction().unregisterMessageProcessor(this);
        } catch (Exception ignored) {
        }
        try {
            queueReceiver.close();
        } catch (Exception ignored) {
        }
        activeLogin.getResourceLimitGroup().decConsumers();
    }

}
