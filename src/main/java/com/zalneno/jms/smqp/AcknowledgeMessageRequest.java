/*
 * Wire form of an acknowledgement: a request that expects a reply and carries the ackId after the
 * base Request fields. readContent must consume exactly what writeContent produced, in the same
 * order. accept hands the request to an SMQPVisitor on the receiving side.
 */
package com.zalneno.jms.smqp;

import com.zalneno.tools.requestreply.Reply;
import com.zalneno.tools.requestreply.Request;
import com.zalneno.tools.requestreply.RequestVisitor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Request to acknowledge a message and every one delivered before it to its consumer.
*/
public class AcknowledgeMessageRequest extends Request
{
    /** Acknowledgement id of the message, naming its consumer and index */
    String ackId;

    /** Creates a new acknowledge request.
     * @param dispatchId dispatch id of the receiving service.
     * @param ackId acknowledgement id of the message, naming its consumer and index.
    */
    public AcknowledgeMessageRequest(int dispatchId, String ackId)
    {
        // The second argument is true here and in every request that has a reply instance. The
        // delivery request, which is never answered, passes false.
        super(dispatchId, true);
        this.ackId = ackId;
    }

    /**  Identifier of the class for dump operations. */
    public int getDumpId() { return 33; }

    public void writeContent(DataOutputStream os) throws IOException
    {
        super.writeContent(os);
        // A presence byte (0 for null, 1 for present) precedes the string, because writeUTF cannot
        // write null. Example: a null ackId takes exactly one byte, 0.
        if (ackId == null) {
            os.writeByte(0);
        } else {
            os.writeByte(1);
            os.writeUTF(ackId);
        }
    }

    public void readContent(DataInputStream is) throws IOException
    {
        super.readContent(is);
        // Any non-zero byte counts as present.
        if (is.readByte() == 0)
            ackId = null;
        else
            ackId = is.readUTF();
    }

    protected Reply createReplyInstance()
    {
        return new Reply();
    }

    public String getAckId()
    {
        return ackId;
    }

    public void accept(RequestVisitor visitor)
    {
        ((SMQPVisitor)visitor).visitAcknowledgeMessageRequest(this);
    }

    public String toString()
    {
        return new StringBuffer("[AcknowledgeMessageRequest ")
            .append(super.toString())
            .append(" ackId=")
            .append(ackId)
            .append("]")
            .toString();
    }
}
