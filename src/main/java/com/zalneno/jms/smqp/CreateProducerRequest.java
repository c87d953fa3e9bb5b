/*
 * Asks for a message producer on a named queue and carries only the queue name, as a flag byte
 * followed, when present, by a modified UTF-8 string after the base class's fields. The reply is a
 * CreateProducerReply with the producer's router id, and the request is dispatched through an
 * SMQPVisitor.
 */
package com.zalneno.jms.smqp;

import com.zalneno.tools.requestreply.Reply;
import com.zalneno.tools.requestreply.Request;
import com.zalneno.tools.requestreply.RequestVisitor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Request to create a message producer on a queue.
*/
public class CreateProducerRequest extends Request
{
    /** Name of the queue to send to */
    String queueName;

    /** Creates a new producer create request.
     * @param dispatchId dispatch id of the receiving service.
     * @param queueName name of the queue to send to.
    */
    public CreateProducerRequest(int dispatchId, String queueName)
    {
        // The dispatch id comes from the caller, unlike the connection-level requests that pass 0.
        super(dispatchId, true);
        this.queueName = queueName;
    }

    /**  Identifier of the class for dump operations. */
    public int getDumpId() { return 11; }

    public void writeContent(DataOutputStream os) throws IOException
    {
        super.writeContent(os);
        if (queueName == null) {
            os.writeByte(0);
        } else {
            os.writeByte(1);
            // For "out" this writes 1, 00 03, then the three bytes; writeUTF throws
            // UTFDataFormatException past 65535 encoded bytes.
            os.writeUTF(queueName);
        }
    }

    public void readContent(DataInputStream is) throws IOException
    {
        super.readContent(is);
        // A zero flag gives null; any other value makes the next bytes be read as a UTF string.
        if (is.readByte() == 0)
            queueName = null;
        else
            queueName = is.readUTF();
    }

    protected Reply createReplyInstance()
    {
        return new CreateProducerReply();
    }

    public String getQueueName()
    {
        return queueName;
    }

    /**
     * Throws ClassCastException if the visitor is not an SMQPVisitor.
     */
    public void accept(RequestVisitor visitor)
    {
        ((SMQPVisitor)visitor).visitCreateProducerRequest(this);
    }

    public String toString()
    {
        return new StringBuffer("[CreateProducerRequest ")
            .append(super.toString())
            .append(" queueName=")
            .append(queueName)
            .append("]")
            .toString();
    }
}
