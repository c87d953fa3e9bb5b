/*
 * Asks for the next message of a queue browser, or for a restart at the first message. After the
 * base class's part, the content is always 5 bytes: the 4-byte browser id, then a 1-byte boolean.
 * The answer is a FetchBrowserMessageReply, and handling goes through an SMQPVisitor.
 */
package com.zalneno.jms.smqp;

import com.zalneno.tools.requestreply.Reply;
import com.zalneno.tools.requestreply.Request;
import com.zalneno.tools.requestreply.RequestVisitor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Request to fetch the next message of a queue browser.
*/
public class FetchBrowserMessageRequest extends Request
{
    /** Router id of the browser */
    int queueBrowserId;
    /** Whether to start again at the first message */
    boolean resetRequired;

    /** Creates a new fetch request.
     * @param dispatchId dispatch id of the receiving service.
     * @param queueBrowserId router id of the browser.
     * @param resetRequired whether to start again at the first message.
    */
    public FetchBrowserMessageRequest(int dispatchId, int queueBrowserId, boolean resetRequired)
    {
        // The dispatch id comes from the caller, unlike the connection-level requests that pass 0.
        super(dispatchId, true);
        this.queueBrowserId = queueBrowserId;
        this.resetRequired = resetRequired;
    }

    /**  Identifier of the class for dump operations. */
    public int getDumpId() { return 39; }

    public void writeContent(DataOutputStream os) throws IOException
    {
        super.writeContent(os);
        // For browser 3 with reset true, this writes 00 00 00 03, then 01.
        os.writeInt(queueBrowserId);
        os.writeBoolean(resetRequired);
    }

    public void readContent(DataInputStream is) throws IOException
    {
        super.readContent(is);
        // Reads in the same order as writeContent, because nothing on the wire labels the fields.
        queueBrowserId = is.readInt();
        resetRequired = is.readBoolean();
    }

    protected Reply createReplyInstance()
    {
        return new FetchBrowserMessageReply();
    }

    public int getQueueBrowserId()
    {
        return queueBrowserId;
    }

    public boolean isResetRequired()
    {
        return resetRequired;
    }

    /**
     * Throws ClassCastException if the visitor is not an SMQPVisitor.
     */
    public void accept(RequestVisitor visitor)
    {
        ((SMQPVisitor)visitor).visitFetchBrowserMessageRequest(this);
    }

    public String toString()
    {
        return new StringBuffer("[FetchBrowserMessageRequest ")
            .append(super.toString())
            .append(" queueBrowserId=")
            .append(queueBrowserId)
            .append(" resetRequired=")
            .append(resetRequired)
            .append("]")
            .toString();
    }
}
