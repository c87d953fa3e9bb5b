package com.zalneno.jms.smqp;

import com.zalneno.jms.MessageImpl;
import com.zalneno.tools.requestreply.Reply;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**	Reply containing a single message matching the criteria of an original
 * {@link FetchBrowserMessageRequest}.
*/
public class FetchBrowserMessageReply extends Reply
{
    /**
     * Stays null when no message matched the request, and is sent as a single 0 byte.
     */
    MessageImpl message = null;

    /**  Identifier of the class for dump operations. */
    public int getDumpId() { return 40; }

    public void writeContent(DataOutputStream os) throws IOException
    {
        super.writeContent(os);
        // A 0 byte means no message. A 1 is followed by the message content, which readContent
        // expects to begin with a 4-byte message type.
        if (message == null) {
            os.writeByte(0);
        } else {
            os.writeByte(1);
            message.writeContent(os);
        }
    }

    public void readContent(DataInputStream is) throws IOException
    {
        super.readContent(is);
        if (is.readByte() == 0) {
            message = null;
        } else {
            // The message type picks the concrete message subclass, which must exist before its
            // content can be read.
            message = MessageImpl.createInstance(is.readInt());
            message.readContent(is);
        }
    }

    /** Sets the message carried by this reply.
    */
    public void setMessage(MessageImpl message)
    {
        this.message = message;
    }

    /** Message selected by the original request for this reply.
     * May be <code>null</code>.
    */
    public MessageImpl getMessage()
    {
        return message;
    }

    public String toString()
    {
        return new StringBuffer("[FetchBrowserMessageReply ")
            .append(super.toString())
            .append(" message=")
            .append(message)
            .append("]")
            .toString();
    }
}
