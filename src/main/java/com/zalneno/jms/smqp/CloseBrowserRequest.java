/*
 * Asks the router to release a queue browser. It is addressed to the session's dispatch id and
 * carries only the browser id, as one int after the base fields. That id must be the one from the
 * CreateBrowserReply. QueueBrowserImpl.close sends it at most once, after marking itself closed.
 */
package com.zalneno.jms.smqp;

import com.zalneno.tools.requestreply.Reply;
import com.zalneno.tools.requestreply.Request;
import com.zalneno.tools.requestreply.RequestVisitor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Request to close a queue browser.
*/
public class CloseBrowserRequest extends Request
{
    /** Router id of the browser */
    int queueBrowserId;

    /** Creates a new browser close request.
     * @param dispatchId dispatch id of the receiving service.
     * @param queueBrowserId router id of the browser.
    */
    public CloseBrowserRequest(int dispatchId, int queueBrowserId)
    {
        // A reply is expected, and createReplyInstance provides it as a plain Reply with no extra
        // content.
        super(dispatchId, true);
        this.queueBrowserId = queueBrowserId;
    }

    /**  Identifier of the class for dump operations. */
    public int getDumpId() { return 57; }

    public void writeContent(DataOutputStream os) throws IOException
    {
        super.writeContent(os);
        // The layout is the base fields followed by one int, and readContent reads them back in
        // the same order.
        os.writeInt(queueBrowserId);
    }

    public void readContent(DataInputStream is) throws IOException
    {
        super.readContent(is);
        queueBrowserId = is.readInt();
    }

    protected Reply createReplyInstance()
    {
        return new Reply();
    }

    public int getQueueBrowserId()
    {
        return queueBrowserId;
    }

    public void accept(RequestVisitor visitor)
    {
        ((SMQPVisitor)visitor).visitCloseBrowserRequest(this);
    }

    public String toString()
    {
        return new StringBuffer("[CloseBrowserRequest ")
            .append(super.toString())
            .append(" queueBrowserId=")
            .append(queueBrowserId)
            .append("]")
            .toString();
    }
}
