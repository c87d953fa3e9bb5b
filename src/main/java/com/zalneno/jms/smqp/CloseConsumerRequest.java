/*
 * Asks the router to close one consumer. Unlike the browser and producer close requests, it names
 * the session explicitly through sessionDispatchId, besides the consumer id, so the receiving
 * service can locate the session itself. Both ints follow the base fields, session first, and
 * readContent must read them in that order.
 */
package com.zalneno.jms.smqp;

import com.zalneno.tools.requestreply.Reply;
import com.zalneno.tools.requestreply.Request;
import com.zalneno.tools.requestreply.RequestVisitor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Request to close a message consumer. It goes to the connection (dispatch id 0), which
 * forwards it to the session.
*/
public class CloseConsumerRequest extends Request
{
    /** Dispatch id of the router's session */
    int sessionDispatchId;
    /** Router id of the consumer */
    int queueConsumerId;

    /** Creates a new consumer close request.
     * @param dispatchId dispatch id of the receiving service.
     * @param sessionDispatchId dispatch id of the router's session.
     * @param queueConsumerId router id of the consumer.
    */
    public CloseConsumerRequest(int dispatchId, int sessionDispatchId, int queueConsumerId)
    {
        // Both ids are stored as given. The caller picks the service that receives the request
        // through dispatchId.
        super(dispatchId, true);
        this.sessionDispatchId = sessionDispatchId;
        this.queueConsumerId = queueConsumerId;
    }

    /**  Identifier of the class for dump operations. */
    public int getDumpId() { return 19; }

    public void writeContent(DataOutputStream os) throws IOException
    {
        super.writeContent(os);
        // Order matters: changing these writes without changing the reads would hand the consumer
        // id over as the session id. Example: session 3 and consumer 7 go out as 3, then 7.
        os.writeInt(sessionDispatchId);
        os.writeInt(queueConsumerId);
    }

    public void readContent(DataInputStream is) throws IOException
    {
        super.readContent(is);
        sessionDispatchId = is.readInt();
        queueConsumerId = is.readInt();
    }

    protected Reply createReplyInstance()
    {
        return new Reply();
    }

    public int getSessionDispatchId()
    {
        return sessionDispatchId;
    }

    public int getQueueConsumerId()
    {
        return queueConsumerId;
    }

    public void accept(RequestVisitor visitor)
    {
        ((SMQPVisitor)visitor).visitCloseConsumerRequest(this);
    }

    public String toString()
    {
        return new StringBuffer("[CloseConsumerRequest ")
            .append(super.toString())
            .append(" sessionDispatchId=")
            .append(sessionDispatchId)
            .append(" queueConsumerId=")
            .append(queueConsumerId)
            .append("]")
            .toString();
    }
}
