/*
 * Marks a connection as alive and carries no fields beyond the base class's. It is built with
 * dispatch id 0 and false as the second argument, the only request here that passes false. It has
 * no reply instance, and it reaches an SMQPVisitor like any other request.
 */
package com.zalneno.jms.smqp;

import com.zalneno.tools.requestreply.Reply;
import com.zalneno.tools.requestreply.Request;
import com.zalneno.tools.requestreply.RequestVisitor;

/** Sent by the router every keep-alive interval; both sides drop it.
*/
public class KeepAliveRequest extends Request
{
    /** Creates a new keep-alive request.
    */
    public KeepAliveRequest()
    {
        super(0, false);
    }

    /**  Identifier of the class for dump operations. */
    public int getDumpId() { return 63; }

    protected Reply createReplyInstance()
    {
        // never answered
        return null;
    }

    /**
     * Throws ClassCastException if the visitor is not an SMQPVisitor.
     */
    public void accept(RequestVisitor visitor)
    {
        ((SMQPVisitor)visitor).visitKeepAliveRequest(this);
    }

    public String toString()
    {
        return new StringBuffer("[KeepAliveRequest ")
            .append(super.toString())
            .append("]")
            .toString();
    }
}
