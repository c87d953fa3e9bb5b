package com.zalneno.jms.smqp;

import com.zalneno.tools.requestreply.Reply;

/** Reply to a request to delete a temporary queue.
 * This is here mainly for the sake of symmetry as there is no specific
 * information in this reply.
*/
public class DeleteTmpQueueReply extends Reply
{
    /**  Identifier of the class for dump operations. */
    public int getDumpId() { return 38; }

    /**
     * Nothing beyond the base reply is carried, so only the base state appears inside the
     * brackets.
     */
    public String toString()
    {
        return new StringBuffer("[DeleteTmpQueueReply ")
            .append(super.toString())
            .append("]")
            .toString();
    }
}
