/*
 * Asks a service to send one message, either through a producer the router knows by id or straight
 * to the message's destination when the id is -1. On the wire it writes the base request content,
 * the producer id as an int and a presence byte. If a message is present, the message's own
 * content follows, and readContent rebuilds the request in the same order. The reply it creates is
 * a ProduceMessageReply, so the sender learns the flow-control delay.
 */
package com.zalneno.jms.smqp;

import com.zalneno.jms.MessageImpl;
import com.zalneno.tools.requestreply.Reply;
import com.zalneno.tools.requestreply.Request;
import com.zalneno.tools.requestreply.RequestVisitor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Request to send a message through a producer.
*/
public class ProduceMessageRequest extends Request
{
    /** Router id of the producer, -1 to send to the message's destination */
    int queueProducerId;
    /** Message to send */
    MessageImpl message;

    /** Creates a new produce request.
     * @param dispatchId dispatch id of the receiving service.
     * @param queueProducerId router id of the producer, -1 to send to the message's destination.
     * @param message message to send.
    */
    public ProduceMessageRequest(int dispatchId, int queueProducerId, MessageImpl message)
    {
        super(dispatchId, true);
        this.queueProducerId = queueProducerId;
        this.message = message;
    }

    /**  Identifier of the class for dump operations. */
    public int getDumpId() { return 15; }

    public void writeContent(DataOutputStream os) throws IOException
    {
        super.writeContent(os);
        os.writeInt(queueProducerId);
        // A null message is encoded as a single zero byte with nothing after it, so it arrives as
        // null on the other side.
        if (message == null) {
            os.writeByte(0);
        } else {
            os.writeByte(1);
            message.writeContent(os);
        }
    }

    public void readContent(DataInputStream is) throws IOException
    {
        super.readContent(is);
        queueProducerId = is.readInt();
        // Any nonzero byte means a message follows.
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
        // The typed reply lets the router return a delay instead of a bare acknowledgement.
        return new ProduceMessageReply();
    }

    public int getQueueProducerId()
    {
        return queueProducerId;
    }

    public MessageImpl getMessage()
    {
        return message;
    }

    public void accept(RequestVisitor visitor)
    {
        ((SMQPVisitor)visitor).visitProduceMessageRequest(this);
    }

    public String toString()
    {
        return new StringBuffer("[ProduceMessageRequest ")
            .append(super.toString())
            .append(" queueProducerId=")
            .append(queueProducerId)
            .append(" message=")
            .append(message)
            .append("]")
            .toString();
    }
}
