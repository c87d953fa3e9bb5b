/*
 * Sends client messages to one queue through a queue sender, grouping puts in a push transaction
 * that the first produceMessage creates and that commit or rollback ends and discards. The login's
 * producer count is incremented before the sender is created and decremented again if creation
 * fails, so each constructed producer is matched by a single decrement in close. close rolls back
 * any open transaction and does nothing on a second call.
 */
package com.zalneno.router.swiftlets.jms;

import com.zalneno.swiftlet.SwiftletManager;
import com.zalneno.swiftlet.auth.ActiveLogin;
import com.zalneno.swiftlet.queue.QueueManager;
import com.zalneno.swiftlet.queue.QueuePushTransaction;
import com.zalneno.swiftlet.queue.QueueSender;
import com.zalneno.swiftlet.queue.UnknownQueueException;

import javax.jms.InvalidDestinationException;
import javax.jms.Message;

public class JMSProducer {
    QueueManager queueManager = null;
    QueueSender queueSender = null;
    QueuePushTransaction transaction = null;

    int producerId = -1;
    ActiveLogin activeLogin;

    boolean closed = false;

    JMSProducer(int producerId, String queueName, ActiveLogin activeLogin) throws Exception {
        // Counted before the sender exists; both catch blocks below undo the count on failure.
        activeLogin.getResourceLimitGroup().incProducers();
        this.producerId = producerId;
        this.activeLogin = activeLogin;
        queueManager = (QueueManager) SwiftletManager.getInstance().getSwiftlet("sys$queuemanager");
        try {
            queueSender = queueManager.createQueueSender(queueName, activeLogin);
        } catch (UnknownQueueException e) {
            activeLogin.getResourceLimitGroup().decProducers();
            // An unknown queue is turned into the standard JMS InvalidDestinationException for the
            // client.
            throw new InvalidDestinationException(e.getMessage());
        } catch (Exception e) {
            activeLogin.getResourceLimitGroup().decProducers();
            throw e;
        }
    }

    private void verifyState() throws Exception {
        if (closed)
            throw new Exception("producer is closed");
    }

    int getProducerId() {
        return producerId;
    }

    String getQueueName() {
        return queueSender.getQueueName();
    }

    long getFlowControlDelay() {
        return queueSender.getFlowControlDelay();
    }

    void produceMessage(Message message) throws Exception {
        verifyState();
        // Created lazily, so puts since the last commit or rollback share one transaction.
        if (transaction == null)
            transaction = queueSender.createTransaction();
        transaction.putMessage(message);
    }

    void commit() throws Exception {
        verifyState();
        // With nothing put, commit does nothing; after a commit the field is cleared so the next
        // put starts a fresh transaction.
        if (transaction != null) {
            transaction.commit();
            transaction = null;
        }
    }

    void rollback() throws Exception {
        verifyState();
        if (transaction != null) {
            transaction.rollback();
            transaction = null;
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Uncommitted puts are rolled back, errors while closing are ignored, and the producer count
     * is decremented only on the first call.
     */
    void close() {
        if (closed)
            return;
        closed = true;
        try {
            if (transaction != null)
                transaction.rollback();
        } catch (Exception ignored) {
        }
        try {
            queueSender.close();
        } catch (Exception ignored) {
        }
        transaction = null;
        queueSender = null;
        activeLogin.getResourceLimitGroup().decProducers();
    }

}
