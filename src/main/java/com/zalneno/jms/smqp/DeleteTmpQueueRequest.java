/*
 * Asks the router to delete a temporary queue, given by name, on dispatch id 0. The name is sent
 * as a flag byte followed, when present, by a modified UTF-8 string after the base class's fields.
 * The reply is a DeleteTmpQueueReply, and handling goes through an SMQPVisitor.
 */
package com.zalneno.jms.smqp;

import com.zalneno.tools.requestreply.Reply;
import com.zalneno.tools.requestreply.Request;
import com.zalneno.tools.requestreply.RequestVisitor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Request to delete a temporary queue.
*/
public class DeleteTmpQueueRequest extends Request
{
    /** Name of the temporary queue */
    String queueName;

    /** Creates a new temporary queue delete request.
     * @param queueName name of the temporary queue.
    */
    public DeleteTmpQueueRequest(String queueName)
    {
        // Dispatch id 0 is fixed here, as in the other connection-level requests of this package.
        super(0, true);
        this.queueName = queueName;
    }

    /**  Identifier of the class for dump operations. */
    public int getDumpId() { return 37; }

    public void writeContent(DataOutputStream os) throws IOException
    {
        super.writeContent(os);
        // A null name is not refused; it is sent as the zero flag and read back as null.
        if (queueName == null) {
            os.writeByte(0);
        } else {
            os.writeByte(1);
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

    protected Reply createReplyInstance()
    {
        return new DeleteTmpQueueReply();
    }

    public String getQueueName()
    {
        return queueName;
    }

    /**
     * Throws ClassCastException if the visitor is not an SMQPVisitor.
     */
    public void accept(RequestVisitor visitor)
    {
        ((SMQPVisitor)visitor).visitDeleteTmpQueueRequest(this);
    }

    public String toString()
    {
        return new StringBuffer("[DeleteTmpQueueRequest ")
            .append(super.toString())
            .append(" queueName=")
            .append(queueName)
            .append("]")
            .toString();
    }
}
