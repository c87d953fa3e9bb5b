/*
 * Asks for a browser on a named queue, with an optional message selector. Both strings travel
 * after the base class's fields, each as a flag byte followed by a modified UTF-8 string when
 * present. The queue name comes first and the selector second, and readContent reads them back in
 * that order. The reply is a CreateBrowserReply carrying the browser's router id, and the request
 * is handled through an SMQPVisitor.
 */
package com.zalneno.jms.smqp;

import com.zalneno.tools.requestreply.Reply;
import com.zalneno.tools.requestreply.Request;
import com.zalneno.tools.requestreply.RequestVisitor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Request to create a browser on a queue.
*/
public class CreateBrowserRequest extends Request
{
    /** Name of the queue to browse */
    String queueName;
    /** Message selector, may be null */
    String messageSelector;

    /** Creates a new browser create request.
     * @param dispatchId dispatch id of the receiving service.
     * @param queueName name of the queue to browse.
     * @param messageSelector message selector, may be null.
    */
    public CreateBrowserRequest(int dispatchId, String queueName, String messageSelector)
    {
        super(dispatchId, true);
        this.queueName = queueName;
        this.messageSelector = messageSelector;
    }

    /**  Identifier of the class for dump operations. */
    public int getDumpId() { return 55; }

    public void writeContent(DataOutputStream os) throws IOException
    {
        super.writeContent(os);
        // A null queue name is not refused here; it is sent as the zero flag and arrives as null.
        if (queueName == null) {
            os.writeByte(0);
        } else {
            os.writeByte(1);
            os.writeUTF(queueName);
        }
        // For queue "q1" and a null selector, the content is 1, 00 02, 'q', '1', then a single 0.
        if (messageSelector == null) {
            os.writeByte(0);
        } else {
            os.writeByte(1);
            os.writeUTF(messageSelector);
        }
    }

    public void readContent(DataInputStream is) throws IOException
    {
        super.readContent(is);
        if (is.readByte() == 0)
            queueName = null;
        else
            queueName = is.readUTF();
        // The selector flag can be read only after the queue name's string, if present, has been
        // consumed.
        if (is.readByte() == 0)
            messageSelector = null;
        else
            messageSelector = is.readUTF();
    }

    protected Reply createReplyInstance()
    {
        return new CreateBrowserReply();
    }

    public String getQueueName()
    {
        return queueName;
    }

    public String getMessageSelector()
    {
        return messageSelector;
    }

    /**
     * Throws ClassCastException if the visitor is not an SMQPVisitor.
     */
    public void accept(RequestVisitor visitor)
    {
        ((SMQPVisitor)visitor).visitCreateBrowserRequest(this);
    }

    public String toString()
    {
        return new StringBuffer("[CreateBrowserRequest ")
            .append(super.toString())
            .append(" queueName=")
            .append(queueName)
            .append(" messageSelector=")
            .append(messageSelector)
            .append("]")
            .toString();
    }
}
