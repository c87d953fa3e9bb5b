/*
 * Returns the name of a temporary queue the router created, as a flag byte followed, when present,
 * by a modified UTF-8 string after the base class's fields. The name stays null until setQueueName
 * is called, and a null name goes out as the zero flag alone.
 */
package com.zalneno.jms.smqp;

import com.zalneno.tools.requestreply.Reply;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Reply to {@link CreateTmpQueueRequest}.
*/
public class CreateTmpQueueReply extends Reply
{
    /** Name of the temporary queue created */
    String queueName = null;

    /**  Identifier of the class for dump operations. */
    public int getDumpId() { return 36; }

    public void writeContent(DataOutputStream os) throws IOException
    {
        super.writeContent(os);
        if (queueName == null) {
            os.writeByte(0);
        } else {
            os.writeByte(1);
            // For "tmp1" this writes 1, 00 04, then the four bytes.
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

    public void setQueueName(String queueName)
    {
        this.queueName = queueName;
    }

    public String getQueueName()
    {
        return queueName;
    }

    public String toString()
    {
        return new StringBuffer("[CreateTmpQueueReply ")
            .append(super.toString())
            .append(" queueName=")
            .append(queueName)
            .append("]")
            .toString();
    }
}
