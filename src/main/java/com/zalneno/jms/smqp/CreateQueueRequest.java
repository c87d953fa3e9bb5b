package com.zalneno.jms.smqp;

import com.zalneno.tools.requestreply.Reply;
import com.zalneno.tools.requestreply.Request;
import com.zalneno.tools.requestreply.RequestVisitor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Request to create a new queue.
*/
public class CreateQueueRequest extends Request
{
    /** Name of the queue to create */
    String queueName;


    /** Creates a new queue create request.
     * @param queueName name of the queue to create.
    */
    public CreateQueueRequest(String queueName)
    {
        super(0, true);
        this.queueName = queueName;
    }

    /**  Identifier of the class for dump operations. */
    public int getDumpId() { return 31; }

    public void writeContent(DataOutputStream os) throws IOException
    {
        super.writeContent(os);
        // A presence byte comes first, 0 for null and 1 for a name, because writeUTF cannot write
        // null.
        if (queueName == null) {
            os.writeByte(0);
        } else {
            os.writeByte(1);
            os.writeUTF(queueName);
        }
    }

    public void readContent(DataInputStream is) throws IOException
    {
        // Must read in the same order writeContent writes: base fields, then the presence byte.
        // Any nonzero byte means a name follows.
        super.readContent(is);
        if (is.readByte() == 0)
            queueName = null;
        else
            queueName = is.readUTF();
    }

    protected Reply createReplyInstance()
    {
        return new CreateQueueReply();
    }

    public String getQueueName()
    {
        return queueName;
    }

    /**
     * The cast requires an SMQPVisitor; any other visitor type throws ClassCastException.
     */
    public void accept(RequestVisitor visitor)
    {
        ((SMQPVisitor)visitor).visitCreateQueueRequest(this);
    }

    public String toString()
    {
        return new StringBuffer("[CreateQueueRequest ")
            .append(super.toString())
            .append(" queueName=")
            .append(queueName)
            .append("]")
            .toString();
    }
}
