/*
 * Asks the router to close a session and everything opened on it. The request always goes to
 * dispatch id 0 and carries the session's dispatch id as its payload, so the service there must
 * find the session from that. SessionImpl.close sends it before its local cleanup.
 */
package com.zalneno.jms.smqp;

import com.zalneno.tools.requestreply.Reply;
import com.zalneno.tools.requestreply.Request;
import com.zalneno.tools.requestreply.RequestVisitor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Request to close a session and everything opened on it.
*/
public class CloseSessionRequest extends Request
{
    /** Dispatch id of the router's session */
    int sessionDispatchId;

    /** Creates a new session close request.
     * @param sessionDispatchId dispatch id of the router's session.
    */
    public CloseSessionRequest(int sessionDispatchId)
    {
        // The target is fixed at 0, unlike the other close requests, whose dispatch id is a
        // parameter. The session being closed is named only by sessionDispatchId.
        super(0, true);
        this.sessionDispatchId = sessionDispatchId;
    }

    /**  Identifier of the class for dump operations. */
    public int getDumpId() { return 47; }

    public void writeContent(DataOutputStream os) throws IOException
    {
        super.writeContent(os);
        // One int follows the base fields, and readContent mirrors this.
        os.writeInt(sessionDispatchId);
    }

    public void readContent(DataInputStream is) throws IOException
    {
        super.readContent(is);
        sessionDispatchId = is.readInt();
    }

    protected Reply createReplyInstance()
    {
        return new Reply();
    }

    public int getSessionDispatchId()
    {
        return sessionDispatchId;
    }

    public void accept(RequestVisitor visitor)
    {
        ((SMQPVisitor)visitor).visitCloseSessionRequest(this);
    }

    public String toString()
    {
        return new StringBuffer("[CloseSessionRequest ")
            .append(super.toString())
            .append(" sessionDispatchId=")
            .append(sessionDispatchId)
            .append("]")
            .toString();
    }
}
