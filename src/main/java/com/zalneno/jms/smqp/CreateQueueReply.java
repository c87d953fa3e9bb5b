package com.zalneno.jms.smqp;

import com.zalneno.tools.requestreply.Reply;

/** Reply to {@link CreateQueueRequest}. This is here mainly for the sake of
 * symmetry as there is no specific information in this reply.
*/
public class CreateQueueReply extends Reply
{
    /**  Identifier of the class for dump operations. */
    public int getDumpId() { return 32; }

    /**
     * Wraps the base reply text in a type tag, since this reply adds no fields of its own.
     */
    public String toString()
    {
        return new StringBuffer("[CreateQueueReply ")
            .append(super.toString())
            .append("]")
            .toString();
    }
}
