/*
 * Returns the router id given to a new queue producer as one 4-byte int after the base class's
 * fields. The id stays 0 until setQueueProducerId is called, so a reply sent without it carries 0
 * to the client.
 */
package com.zalneno.jms.smqp;

import com.zalneno.tools.requestreply.Reply;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Reply to {@link CreateProducerRequest}.
*/
public class CreateProducerReply extends Reply
{
    /** Router id of the producer */
    int queueProducerId = 0;

    /**  Identifier of the class for dump operations. */
    public int getDumpId() { return 12; }

    public void writeContent(DataOutputStream os) throws IOException
    {
        super.writeContent(os);
        os.writeInt(queueProducerId);
    }

    public void readContent(DataInputStream is) throws IOException
    {
        super.readContent(is);
        // Reads the four bytes writeContent wrote; if the stream ends early, readInt throws
        // EOFException.
        queueProducerId = is.readInt();
    }

    public void setQueueProducerId(int queueProducerId)
    {
        this.queueProducerId = queueProducerId;
    }

    public int getQueueProducerId()
    {
        return queueProducerId;
    }

    public String toString()
    {
        return new StringBuffer("[CreateProducerReply ")
            .append(super.toString())
            .append(" queueProducerId=")
            .append(queueProducerId)
            .append("]")
            .toString();
    }
}
