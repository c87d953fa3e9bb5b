/*
 * Asks for delivery of messages to the connection to begin. It always goes to dispatch id 0,
 * carries nothing beyond the base request content and is answered with a plain Reply. SMQPFactory
 * rebuilds it from dump id 41, and StopConsumeRequest is its counterpart.
 */
package com.zalneno.jms.smqp;

import com.zalneno.tools.requestreply.Reply;
import com.zalneno.tools.requestreply.Request;
import com.zalneno.tools.requestreply.RequestVisitor;

/** Request to start the delivery of messages to the connection.
*/
public class StartConsumeRequest extends Request
{
    /** Creates a new start request.
    */
    public StartConsumeRequest()
    {
        super(0, true);
    }

    /**  Identifier of the class for dump operations. */
    public int getDumpId() { return 41; }

    protected Reply createReplyInstance()
    {
        return new Reply();
    }

    public void accept(RequestVisitor visitor)
    {
        ((SMQPVisitor)visitor).visitStartConsumeRequest(this);
    }

    public String toString()
    {
        return new StringBuffer("[StartConsumeRequest ")
            .append(super.toString())
            .append("]")
            .toString();
    }
}
