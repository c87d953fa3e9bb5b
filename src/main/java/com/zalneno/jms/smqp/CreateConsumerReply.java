/*
 * Returns the router id given to a new queue consumer as a single 4-byte int after the base
 * class's fields. The id is 0 until setQueueConsumerId is called; ConsumeMessageRequest carries a
 * consumer's router id in the same int form.
 */
package com.zalneno.jms.smqp;

import com.zalneno.tools.requestreply.Reply;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Reply to {@link CreateConsumerRequest}.
*/
public class CreateConsumerReply extends Reply
{
    /** Router id of the consumer */
    int queueConsumerId = 0;

    /**  Identifier of the class for dump operations. */
    public int getDumpId() { return 18; }

    public void writeContent(DataOutputStream os) throws IOException
    {
        super.writeContent(os);
        os.writeInt(queueConsumerId);
    }

    public void readContent(DataInputStream is) throws IOException
    {
        super.readContent(is);
        // Reads exactly the four bytes writeContent wrote; a stream that ends early makes readInt
        // throw EOFException.
        queueConsumerId = is.readInt();
    }

    public void setQueueConsumerId(int queueConsumerId)
    {
        this.queueConsumerId = queueConsumerId;
    }

    public int getQueueConsumerId()
    {
        return queueConsumerId;
    }

    public String toString()
    {
        return new StringBuffer("[CreateConsumerReply ")
            .append(super.toString())
            .append(" queueConsumerId=")
            .append(queueConsumerId)
            .append("]")
            .toString();
    }
}
