/*
 * Carries the message a consume request got back, or none, as a flag byte followed, when present,
 * by the message's own content after the base class's fields. On reading, the message class is
 * chosen from a type int before its content is filled in.
 */
package com.zalneno.jms.smqp;

import com.zalneno.jms.MessageImpl;
import com.zalneno.tools.requestreply.Reply;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Reply to {@link ConsumeMessageRequest}, carrying the message received.
*/
public class ConsumeMessageReply extends Reply
{
    /** Message received, null if none */
    MessageImpl message = null;

    /**  Identifier of the class for dump operations. */
    public int getDumpId() { return 24; }

    public void writeContent(DataOutputStream os) throws IOException
    {
        super.writeContent(os);
        if (message == null) {
            os.writeByte(0);
        } else {
            os.writeByte(1);
            // Nothing is written between the flag and the message's content, yet readContent reads
            // an int first, so the stream stays aligned only if the message's writeContent begins
            // with that type int.
            message.writeContent(os);
        }
    }

    public void readContent(DataInputStream is) throws IOException
    {
        super.readContent(is);
        if (is.readByte() == 0) {
            // A zero flag leaves message null, the "none" case of the field.
            message = null;
        } else {
            // the message type picks the class, before its content is read
            message = MessageImpl.createInstance(is.readInt());
            message.readContent(is);
        }
    }

    public void setMessage(MessageImpl message)
    {
        this.message = message;
    }

    public MessageImpl getMessage()
    {
        return message;
    }

    public String toString()
    {
        return new StringBuffer("[ConsumeMessageReply ")
            .append(super.toString())
            .append(" message=")
            .append(message)
            .append("]")
            .toString();
    }
}
