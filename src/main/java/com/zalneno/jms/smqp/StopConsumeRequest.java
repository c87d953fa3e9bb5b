/*
 * Asks for delivery of messages to the connection to halt, mirroring StartConsumeRequest: fixed
 * dispatch id 0, no content of its own and a plain Reply. SMQPFactory maps dump id 43 back to this
 * class.
 */
package com.zalneno.jms.smqp;

import com.zalneno.tools.requestreply.Reply;
import com.zalneno.tools.requestreply.Request;
import com.zalneno.tools.requestreply.RequestVisitor;

/** Request to stop the delivery of messages to the connection.
*/
public class StopConsumeRequest extends Request
{
    /** Creates a new stop request.
    */
    public StopConsumeRequest()
    {
        super(0, true);
    }

    /**  Identifier of the class for dump operations. */
    public int getDumpId() { return 43; }

    protected Reply createReplyInstance()
    {
        return new Reply();
    }

    public void accept(RequestVisitor visitor)
    {
        ((SMQPVisitor)visitor).visitStopConsumeRequest(this);
    }

    public String toString()
    {
        return new StringBuffer("[StopConsumeRequest ")
            .append(super.toString())
            .append("]")
            .toString();
    }
}
