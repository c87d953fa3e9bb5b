/*
 * Asks the router to commit the current transaction of the session addressed by its dispatch id.
 * It has no payload, so the base writeContent and readContent serve it unchanged.
 * SessionImpl.commit sends it only after checking that the session is transacted.
 */
package com.zalneno.jms.smqp;

import com.zalneno.tools.requestreply.Reply;
import com.zalneno.tools.requestreply.Request;
import com.zalneno.tools.requestreply.RequestVisitor;

/** Request to commit a transacted session.
*/
public class CommitRequest extends Request
{
    /** Creates a new commit request.
     * @param dispatchId dispatch id of the receiving service.
    */
    public CommitRequest(int dispatchId)
    {
        // A reply is expected, and createReplyInstance supplies it as a plain Reply.
        super(dispatchId, true);
    }

    /**  Identifier of the class for dump operations. */
    public int getDumpId() { return 49; }

    protected Reply createReplyInstance()
    {
        return new Reply();
    }

    public void accept(RequestVisitor visitor)
    {
        ((SMQPVisitor)visitor).visitCommitRequest(this);
    }

    public String toString()
    {
        return new StringBuffer("[CommitRequest ")
            .append(super.toString())
            .append("]")
            .toString();
    }
}
