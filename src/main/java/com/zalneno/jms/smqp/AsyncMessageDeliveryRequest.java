/*
 * Carries one message from the router to a client session's request service, addressed to a
 * consumer by listenerId. After the base fields, the wire layout is the listener id as an int, a
 * presence byte, and then the message's own content. readContent recreates the right message
 * subclass from a type int before reading the message. On the client, SessionImpl.serviceRequest
 * queues these requests, and its delivery thread passes each message to the consumer at index
 * listenerId.
 */
package com.zalneno.jms.smqp;

import com.zalneno.jms.MessageImpl;
import com.zalneno.tools.requestreply.Reply;
import com.zalneno.tools.requestreply.Request;
import com.zalneno.tools.requestreply.RequestVisitor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** A message the router delivers to a message listener of a client session; never answered.
*/
public class AsyncMessageDeliveryRequest extends Request
{
    /** Id of the consumer in the client session */
    int listenerId;
    /** Message delivered */
    MessageImpl message;

    /** Creates a new delivery request.
     * @param dispatchId dispatch id of the receiving service.
     * @param listenerId id of the consumer in the client session.
     * @param message message delivered.
    */
    public AsyncMessageDeliveryRequest(int dispatchId, int listenerId, MessageImpl message)
    {
        // false: no reply is expected, matching createReplyInstance returning null.
        super(dispatchId, false);
        this.listenerId = listenerId;
        this.message = message;
    }

    /**  Identifier of the class for dump operations. */
    public int getDumpId() { return 45; }

    public void writeContent(DataOutputStream os) throws IOException
    {
        super.writeContent(os);
        os.writeInt(listenerId);
        if (message == null) {
            os.writeByte(0);
        } else {
            os.writeByte(1);
            // For readContent to round-trip, message.writeContent must begin with the type int
            // that readContent reads before calling createInstance.
            message.writeContent(os);
        }
    }

    public void readContent(DataInputStream is) throws IOException
    {
        super.readContent(is);
        listenerId = is.readInt();
        if (is.readByte() == 0) {
            message = null;
        } else {
            // the message type picks the class, before its content is read
            message = MessageImpl.createInstance(is.readInt());
            message.readContent(is);
        }
    }

    protected Reply createReplyInstance()
    {
        // never answered
        return null;
    }

    public int getListenerId()
    {
        // This is the consumer id that SessionImpl.addMessageConsumerImpl returned, that is, an
        // index into the session's consumer table.
        return listenerId;
    }

    public MessageImpl getMessage()
    {
        return message;
    }

    public void accept(RequestVisitor visitor)
    {
        ((SMQPVisitor)visitor).visitAsyncMessageDeliveryRequest(this);
    }

    public String toString()
    {
        return new StringBuffer("[AsyncMessageDeliveryRequest ")
            .append(super.toString())
            .append(" listenerId=")
            .append(listenerId)
            .append(" message=")
            .append(message)
            .append("]")
            .toString();
    }
}
