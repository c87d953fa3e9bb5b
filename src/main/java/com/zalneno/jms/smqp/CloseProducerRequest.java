/*
 * Asks the router to release a producer, naming it by the router id from CreateProducerReply. The
 * layout after the base fields is a single int, which readContent reads back in the same place. A
 * plain Reply answers it.
 */
package com.zalneno.jms.smqp;

import com.zalneno.tools.requestreply.Reply;
import com.zalneno.tools.requestreply.Request;
import com.zalneno.tools.requestreply.RequestVisitor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Request to close a message producer.
*/
public class CloseProducerRequest extends Request
{
    /** Router id of the producer */
    int queueProducerId;

    /** Creates a new producer close request.
     * @param dispatchId dispatch id of the receiving service.
     * @param queueProducerId router id of the producer.
    */
    public CloseProducerRequest(int dispatchId, int queueProducerId)
    {
        super(dispatchId, true);
        // This is the router's producer id, not a local index like a consumer id.
        this.queueProducerId = queueProducerId;
    }

    /**  Identifier of the class for dump operations. */
    public int getDumpId() { return 13; }

    public void writeContent(DataOutputStream os) throws IOException
    {
        super.writeContent(os);
        // The only payload is one int after the base fields.
        os.writeInt(queueProducerId);
    }

    public void readContent(DataInputStream is) throws IOException
    {
        super.readContent(is);
        queueProducerId = is.readInt();
    }

    protected Reply createReplyInstance()
    {
        return new Reply();
    }

    public int getQueueProducerId()
    {
        return queueProducerId;
    }

    public void accept(RequestVisitor visitor)
    {
        ((SMQPVisitor)visitor).visitCloseProducerRequest(this);
    }

    public String toString()
    {
        return new StringBuffer("[CloseProducerRequest ")
            .append(super.toString())
            .append(" queueProducerId=")
            .append(queueProducerId)
            .append("]")
            .toString();
    }
}
