package com.zalneno.jms.smqp;

import com.zalneno.tools.requestreply.Reply;
import com.zalneno.tools.requestreply.Request;
import com.zalneno.tools.requestreply.RequestVisitor;

/** Request to create a new temporary queue.
*/
public class CreateTmpQueueRequest extends Request
{
    /** Creates a new temporary queue create request.
    */
    public CreateTmpQueueRequest()
    {
        // Carries no fields of its own, so the base content is all that is written and read.
        super(0, true);
    }

    /**  Identifier of the class for dump operations. */
    public int getDumpId() { return 35; }

    protected Reply createReplyInstance()
    {
        return new CreateTmpQueueReply();
    }

    /**
     * The cast requires an SMQPVisitor; any other visitor throws ClassCastException.
     */
    public void accept(RequestVisitor visitor)
    {
        ((SMQPVisitor)visitor).visitCreateTmpQueueRequest(this);
    }

    public String toString()
    {
        return new StringBuffer("[CreateTmpQueueRequest ")
            .append(super.toString())
            .append("]")
            .toString();
    }
}
