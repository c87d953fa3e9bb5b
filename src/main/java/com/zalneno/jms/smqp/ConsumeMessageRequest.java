/*
 * Asks the router to deliver one message to a given consumer, with a wait flag and a receive
 * timeout kept apart from the request's own timeout. All three fields are fixed width, so the
 * content after the base class's part is always 13 bytes: a 4-byte consumer id, a 1-byte boolean
 * and an 8-byte timeout. The answer is a ConsumeMessageReply, and handling goes through an
 * SMQPVisitor.
 */
package com.zalneno.jms.smqp;

import com.zalneno.tools.requestreply.Reply;
import com.zalneno.tools.requestreply.Request;
import com.zalneno.tools.requestreply.RequestVisitor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Request to receive one message. The receive timeout is not the request's own timeout.
*/
public class ConsumeMessageRequest extends Request
{
    /** Router id of the consumer */
    int queueConsumerId;
    /** Whether to wait until a message arrives */
    boolean wait;
    /** Time in ms to wait when not waiting without limit, 0 to poll */
    long receiveTimeout;

    /** Creates a new consume request.
     * @param dispatchId dispatch id of the receiving service.
     * @param queueConsumerId router id of the consumer.
     * @param wait whether to wait until a message arrives.
     * @param receiveTimeout time in ms to wait when not waiting without limit, 0 to poll.
    */
    public ConsumeMessageRequest(int dispatchId, int queueConsumerId, boolean wait, long receiveTimeout)
    {
        // The dispatch id comes from the caller, unlike the connection-level requests that pass 0.
        super(dispatchId, true);
        this.queueConsumerId = queueConsumerId;
        this.wait = wait;
        // No check is made here; a negative timeout is stored and sent as it is.
        this.receiveTimeout = receiveTimeout;
    }

    /**  Identifier of the class for dump operations. */
    public int getDumpId() { return 23; }

    public void writeContent(DataOutputStream os) throws IOException
    {
        super.writeContent(os);
        // The order must match readContent exactly, because nothing on the wire labels the fields.
        // For consumer 7, wait false and timeout 500, the bytes are 00 00 00 07, then 00, then 500
        // as an 8-byte big-endian long.
        os.writeInt(queueConsumerId);
        os.writeBoolean(wait);
        os.writeLong(receiveTimeout);
    }

    public void readContent(DataInputStream is) throws IOException
    {
        super.readContent(is);
        queueConsumerId = is.readInt();
        wait = is.readBoolean();
        receiveTimeout = is.readLong();
    }

    protected Reply createReplyInstance()
    {
        return new ConsumeMessageReply();
    }

    public int getQueueConsumerId()
    {
        return queueConsumerId;
    }

    public boolean isWait()
    {
        return wait;
    }

    public long getReceiveTimeout()
    {
        return receiveTimeout;
    }

    /**
     * Throws ClassCastException if the visitor is not an SMQPVisitor.
     */
    public void accept(RequestVisitor visitor)
    {
        ((SMQPVisitor)visitor).visitConsumeMessageRequest(this);
    }

    public String toString()
    {
        return new StringBuffer("[ConsumeMessageRequest ")
            .append(super.toString())
            .append(" queueConsumerId=")
            .append(queueConsumerId)
            .append(" wait=")
            .append(wait)
            .append(" receiveTimeout=")
            .append(receiveTimeout)
            .append("]")
            .toString();
    }
}
