/*
 * Asks the router for a new session, sending whether it is transacted and its acknowledge mode as
 * 5 fixed bytes after the base class's fields: a 1-byte boolean, then a 4-byte int. It uses
 * dispatch id 0 and is answered by a CreateSessionReply, whose dispatch id the session's later
 * requests can use.
 */
package com.zalneno.jms.smqp;

import com.zalneno.tools.requestreply.Reply;
import com.zalneno.tools.requestreply.Request;
import com.zalneno.tools.requestreply.RequestVisitor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Request to create a session on the router.
*/
public class CreateSessionRequest extends Request
{
    /** Whether the session is transacted */
    boolean transacted;
    /** Acknowledge mode of the session */
    int acknowledgeMode;

    /** Creates a new session create request.
     * @param transacted whether the session is transacted.
     * @param acknowledgeMode acknowledge mode of the session.
    */
    public CreateSessionRequest(boolean transacted, int acknowledgeMode)
    {
        // Dispatch id 0 is fixed here, since the session does not exist yet.
        super(0, true);
        this.transacted = transacted;
        // The acknowledge mode is stored without a range check and sent as given.
        this.acknowledgeMode = acknowledgeMode;
    }

    /**  Identifier of the class for dump operations. */
    public int getDumpId() { return 3; }

    public void writeContent(DataOutputStream os) throws IOException
    {
        super.writeContent(os);
        // For transacted true and mode 1, this writes 01, then 00 00 00 01.
        os.writeBoolean(transacted);
        os.writeInt(acknowledgeMode);
    }

    public void readContent(DataInputStream is) throws IOException
    {
        super.readContent(is);
        transacted = is.readBoolean();
        acknowledgeMode = is.readInt();
    }

    protected Reply createReplyInstance()
    {
        return new CreateSessionReply();
    }

    public boolean isTransacted()
    {
        return transacted;
    }

    public int getAcknowledgeMode()
    {
        return acknowledgeMode;
    }

    /**
     * Throws ClassCastException if the visitor is not an SMQPVisitor.
     */
    public void accept(RequestVisitor visitor)
    {
        ((SMQPVisitor)visitor).visitCreateSessionRequest(this);
    }

    public String toString()
    {
        return new StringBuffer("[CreateSessionRequest ")
            .append(super.toString())
            .append(" transacted=")
            .append(transacted)
            .append(" acknowledgeMode=")
            .append(acknowledgeMode)
            .append("]")
            .toString();
    }
}
