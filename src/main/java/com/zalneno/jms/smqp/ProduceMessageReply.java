/*
 * Carries the router's answer to a produce request: the inherited reply content plus a
 * flow-control delay in milliseconds. The delay is written and read as one long after the base
 * fields. SMQPFactory maps dump id 16 back to this class when decoding.
 */
package com.zalneno.jms.smqp;

import com.zalneno.tools.requestreply.Reply;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Reply to {@link ProduceMessageRequest}.
*/
public class ProduceMessageReply extends Reply
{
    /** Flow control delay in ms the producer should wait before its next send */
    long delay = 0;

    /**  Identifier of the class for dump operations. */
    public int getDumpId() { return 16; }

    public void writeContent(DataOutputStream os) throws IOException
    {
        super.writeContent(os);
        // The delay is written after the base content, so readContent reads the base fields first
        // and the delay last. Changing the order in either method breaks decoding on the other
        // side.
        os.writeLong(delay);
    }

    public void readContent(DataInputStream is) throws IOException
    {
        super.readContent(is);
        delay = is.readLong();
    }

    public void setDelay(long delay)
    {
        this.delay = delay;
    }

    public long getDelay()
    {
        return delay;
    }

    public String toString()
    {
        return new StringBuffer("[ProduceMessageReply ")
            .append(super.toString())
            .append(" delay=")
            .append(delay)
            .append("]")
            .toString();
    }
}
