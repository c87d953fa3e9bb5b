/*
 * Returns the router id given to a new queue browser, sent as one 4-byte int after the base
 * class's fields. The id stays 0 until setQueueBrowserId is called, so a reply sent without it
 * carries 0.
 */
package com.zalneno.jms.smqp;

import com.zalneno.tools.requestreply.Reply;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Reply to {@link CreateBrowserRequest}.
*/
public class CreateBrowserReply extends Reply
{
    /** Router id of the browser */
    int queueBrowserId = 0;

    /**  Identifier of the class for dump operations. */
    public int getDumpId() { return 56; }

    public void writeContent(DataOutputStream os) throws IOException
    {
        super.writeContent(os);
        // This must stay paired with the readInt in readContent; the int is written big-endian.
        os.writeInt(queueBrowserId);
    }

    public void readContent(DataInputStream is) throws IOException
    {
        super.readContent(is);
        queueBrowserId = is.readInt();
    }

    public void setQueueBrowserId(int queueBrowserId)
    {
        this.queueBrowserId = queueBrowserId;
    }

    public int getQueueBrowserId()
    {
        return queueBrowserId;
    }

    public String toString()
    {
        return new StringBuffer("[CreateBrowserReply ")
            .append(super.toString())
            .append(" queueBrowserId=")
            .append(queueBrowserId)
            .append("]")
            .toString();
    }
}
