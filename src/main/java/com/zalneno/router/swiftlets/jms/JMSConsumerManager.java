/*
 * JMSSession implements this interface and passes itself to each JMSConsumer it creates; its
 * implementations stamp the acknowledgement id and auto-acknowledge before sending.
 */
package com.zalneno.router.swiftlets.jms;

import com.zalneno.jms.smqp.ConsumeMessageReply;

import javax.jms.Message;

/**
 * What a JMSConsumer needs of its session: whether the connection is started, and the sending of
 * a received message (the reply to a consume request) or of a listener's message.
 */
interface JMSConsumerManager {
    boolean isConnectionStarted();

    void sendConsumeMessageReply(JMSConsumer consumer, ConsumeMessageReply reply, Message message);

    void sendMessage(int clientDispatchId, int clientListenerId, int consumerId, String msgIndex, Message message);
}
