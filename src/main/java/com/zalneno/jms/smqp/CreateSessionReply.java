/*
 * Returns the dispatch id of the session the router created, sent as a single 4-byte int after the
 * base class's fields. The value stays 0 until setSessionDispatchId is called. The constructors of
 * CreateConsumerRequest, CreateProducerRequest and the other session-level requests take a
 * dispatch id as an int of the same kind.
 */
package com.zalneno.jms.smqp;

import com.zalneno.tools.requestreply.Reply;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Reply to {@link CreateSessionRequest}.
*/
public class CreateSessionReply extends Reply
{
    /** Dispatch id of the router's session, used by all its requests */
    int sessionDispatchId = 0;

    /**  Identifier of the class for dump operations. */
    public int getDumpId() { return 4; }

    public void writeContent(DataOutputStream os) throws IOException
    {
        super.writeContent(os);
        os.writeInt(sessionDispatchId);
    }

    public void readContent(DataInputStream is) throws IOException
    {
        super.readContent(is);
        // Reads exactly the four bytes writeContent wrote; readContent and writeContent must
        // change together.
        sessionDispatchId = is.readInt();
    }

    public void setSessionDispatchId(int sessionDispatchId)
    {
        this.sessionDispatchId = sessionDispatchId;
    }

    public int getSessionDispatchId()
    {
        return sessionDispatchId;
    }

    public String toString()
    {
        return new StringBuffer("[CreateSessionReply ")
            .append(super.toString())
            .append(" sessionDispatchId=")
            .append(sessionDispatchId)
            .append("]")
            .toString();
    }
}
