/*
 * Asks the service addressed by the dispatch id to stop asynchronous delivery for one consumer,
 * named by its router-side id. The wire form is the base request content followed by that id as a
 * four-byte int, and readContent reads them back in the same order. The answer is a plain Reply,
 * and dump id 29 pairs with case 29 in SMQPFactory.
 */
package com.zalneno.jms.smqp;

import com.zalneno.tools.requestreply.Reply;
import com.zalneno.tools.requestreply.Request;
import com.zalneno.tools.requestreply.RequestVisitor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Request to stop the asynchronous delivery of a consumer.
*/
public class RemoveMessageListenerRequest extends Request
{
    /** Router id of the consumer */
    int queueConsumerId;

    /** Creates a new message listener remove request.
     * @param dispatchId dispatch id of the receiving service.
     * @param queueConsumerId router id of the consumer.
    */
    public RemoveMessageListenerRequest(int dispatchId, int queueConsumerId)
    {
        super(dispatchId, true);
        this.queueConsumerId = queueConsumerId;
    }

    /**  Identifier of the class for dump operations. */
    public int getDumpId() { return 29; }

    public void writeContent(DataOutputStream os) throws IOException
    {
        super.writeContent(os);
        // readContent expects exactly this one int after the base fields, so adding a field means
        // changing both methods together.
        os.writeInt(queueConsumerId);
    }

    public void readContent(DataInputStream is) throws IOException
    {
        super.readContent(is);
        queueConsumerId = is.readInt();
    }

    protected Reply createReplyInstance()
    {
        return new Reply();
    }

    public int getQueueConsumerId()
    {
        return queueConsumerId;
    }

    public void accept(RequestVisitor visitor)
    {
        ((SMQPVisitor)visitor).visitRemoveMessageListenerRequest(this);
    }

    public String toString()
    {
        return new StringBuffer("[RemoveMessageListenerRequest ")
            .append(super.toString())
            .append(" queueConsumerId=")
            .append(queueConsumerId)
            .append("]")
            .toString();
    }
}
