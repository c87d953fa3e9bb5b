/*
 * Asks the router to close the connection. It carries no fields beyond the base class's, so
 * neither writeContent nor readContent is overridden. It uses dispatch id 0, is answered with a
 * plain Reply, and is handled through an SMQPVisitor.
 */
package com.zalneno.jms.smqp;

import com.zalneno.tools.requestreply.Reply;
import com.zalneno.tools.requestreply.Request;
import com.zalneno.tools.requestreply.RequestVisitor;

/** Request to close the connection and everything opened on it.
*/
public class DisconnectRequest extends Request
{
    /** Creates a new disconnect request.
    */
    public DisconnectRequest()
    {
        super(0, true);
    }

    /**  Identifier of the class for dump operations. */
    public int getDumpId() { return 7; }

    protected Reply createReplyInstance()
    {
        return new Reply();
    }

    /**
     * Throws ClassCastException if the visitor is not an SMQPVisitor.
     */
    public void accept(RequestVisitor visitor)
    {
        ((SMQPVisitor)visitor).visitDisconnectRequest(this);
    }

    public String toString()
    {
        return new StringBuffer("[DisconnectRequest ")
            .append(super.toString())
            .append("]")
            .toString();
    }
}
