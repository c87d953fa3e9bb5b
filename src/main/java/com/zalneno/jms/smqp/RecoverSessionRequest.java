/*
 * Asks the session service addressed by the dispatch id to redeliver its unacknowledged messages.
 * It adds no fields to the base request, so only the inherited content travels. A plain Reply
 * comes back.
 */
package com.zalneno.jms.smqp;

import com.zalneno.tools.requestreply.Reply;
import com.zalneno.tools.requestreply.Request;
import com.zalneno.tools.requestreply.RequestVisitor;

/** Request to redeliver the unacknowledged messages of a session.
*/
public class RecoverSessionRequest extends Request
{
    /** Creates a new recover request.
     * @param dispatchId dispatch id of the receiving service.
    */
    public RecoverSessionRequest(int dispatchId)
    {
        super(dispatchId, true);
    }

    /**  Identifier of the class for dump operations. */
    public int getDumpId() { return 53; }

    protected Reply createReplyInstance()
    {
        // A plain Reply is enough because recovery returns no data.
        return new Reply();
    }

    public void accept(RequestVisitor visitor)
    {
        ((SMQPVisitor)visitor).visitRecoverSessionRequest(this);
    }

    public String toString()
    {
        return new StringBuffer("[RecoverSessionRequest ")
            .append(super.toString())
            .append("]")
            .toString();
    }
}
