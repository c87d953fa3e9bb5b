/*
 * Turns on asynchronous delivery for one consumer and names it by its router id. It also carries
 * the client session's dispatch id and the consumer's id inside that session, so one request
 * identifies both sides of the same consumer. The three ids travel as four-byte ints after the
 * base content, and readContent takes them back in exactly that order. Only a plain Reply is
 * returned.
 */
package com.zalneno.jms.smqp;

import com.zalneno.tools.requestreply.Reply;
import com.zalneno.tools.requestreply.Request;
import com.zalneno.tools.requestreply.RequestVisitor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Request to deliver the messages of a consumer asynchronously to the client.
*/
public class SetMessageListenerRequest extends Request
{
    /** Router id of the consumer */
    int queueConsumerId;
    /** Dispatch id of the client session */
    int clientDispatchId;
    /** Id of the consumer in the client session */
    int clientListenerId;

    /** Creates a new message listener request.
     * @param dispatchId dispatch id of the receiving service.
     * @param queueConsumerId router id of the consumer.
     * @param clientDispatchId dispatch id of the client session.
     * @param clientListenerId id of the consumer in the client session.
    */
    public SetMessageListenerRequest(int dispatchId, int queueConsumerId, int clientDispatchId, int clientListenerId)
    {
        super(dispatchId, true);
        this.queueConsumerId = queueConsumerId;
        this.clientDispatchId = clientDispatchId;
        this.clientListenerId = clientListenerId;
    }

    /**  Identifier of the class for dump operations. */
    public int getDumpId() { return 27; }

    public void writeContent(DataOutputStream os) throws IOException
    {
        super.writeContent(os);
        // The order queueConsumerId, clientDispatchId, clientListenerId must match readContent.
        // Swapping two ints still decodes without error, but into the wrong fields.
        os.writeInt(queueConsumerId);
        os.writeInt(clientDispatchId);
        os.writeInt(clientListenerId);
    }

    public void readContent(DataInputStream is) throws IOException
    {
        super.readContent(is);
        queueConsumerId = is.readInt();
        clientDispatchId = is.readInt();
        clientListenerId = is.readInt();
    }

    /**
     * The request sets up delivery and returns no data, so the base reply is enough.
     */
    protected Reply createReplyInstance()
    {
        return new Reply();
    }

    public int getQueueConsumerId()
    {
        return queueConsumerId;
    }

    public int getClientDispatchId()
    {
        return clientDispatchId;
    }

    public int getClientListenerId()
    {
        return clientListenerId;
    }

    public void accept(RequestVisitor visitor)
    {
        ((SMQPVisitor)visitor).visitSetMessageListenerRequest(this);
    }

    public String toString()
    {
        // Lists all three ids, so a dumped request shows both the router and the client
        // identities.
        return new StringBuffer("[SetMessageListenerRequest ")
            .append(super.toString())
            .append(" queueConsumerId=")
            .append(queueConsumerId)
            .append(" clientDispatchId=")
            .append(clientDispatchId)
            .append(" clientListenerId=")
            .append(clientListenerId)
            .append("]")
            .toString();
    }
}
