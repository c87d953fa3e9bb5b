/*
 * Asks the session service addressed by the dispatch id to roll back its transacted work. The
 * request carries nothing beyond the base content and is answered with a plain Reply. SMQPFactory
 * rebuilds it from dump id 51.
 */
package com.zalneno.jms.smqp;

import com.zalneno.tools.requestreply.Reply;
import com.zalneno.tools.requestreply.Request;
import com.zalneno.tools.requestreply.RequestVisitor;

/** Request to roll back a transacted session.
*/
public class RollbackRequest extends Request
{
    /** Creates a new rollback request.
     * @param dispatchId dispatch id of the receiving service.
    */
    public RollbackRequest(int dispatchId)
    {
        super(dispatchId, true);
    }

    /**  Identifier of the class for dump operations. */
    public int getDumpId() { return 51; }

    protected Reply createReplyInstance()
    {
        // Rollback returns no data, so no reply subclass is needed.
        return new Reply();
    }

    public void accept(RequestVisitor visitor)
    {
        ((SMQPVisitor)visitor).visitRollbackRequest(this);
    }

    public String toString()
    {
        return new StringBuffer("[RollbackRequest ")
            .append(super.toString())
            .append("]")
            .toString();
    }
}
