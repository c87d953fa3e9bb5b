/*
 * Holds the optional user name of the first request on a connection and sends it as a flag byte,
 * followed by a modified UTF-8 string when present, after the base class's fields. The request is
 * built with dispatch id 0, is answered by a ConnectReply, and hands itself to an SMQPVisitor for
 * handling.
 */
package com.zalneno.jms.smqp;

import com.zalneno.tools.requestreply.Reply;
import com.zalneno.tools.requestreply.Request;
import com.zalneno.tools.requestreply.RequestVisitor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** First request of a connection, naming the user who logs in.
*/
public class ConnectRequest extends Request
{
    /** Name of the user, may be null */
    String userName;

    /** Creates a new connect request.
     * @param userName name of the user, may be null.
    */
    public ConnectRequest(String userName)
    {
        // Dispatch id 0 is fixed here rather than passed in, as in the other connection-level
        // requests of this package.
        super(0, true);
        this.userName = userName;
    }

    /**  Identifier of the class for dump operations. */
    public int getDumpId() { return 1; }

    public void writeContent(DataOutputStream os) throws IOException
    {
        super.writeContent(os);
        if (userName == null) {
            os.writeByte(0);
        } else {
            // For "bob" this writes 1, then the two-byte length 3, then the three bytes.
            os.writeByte(1);
            os.writeUTF(userName);
        }
    }

    public void readContent(DataInputStream is) throws IOException
    {
        super.readContent(is);
        // A zero flag gives null; any other value makes the next bytes be read as a UTF string.
        if (is.readByte() == 0)
            userName = null;
        else
            userName = is.readUTF();
    }

    protected Reply createReplyInstance()
    {
        return new ConnectReply();
    }

    public String getUserName()
    {
        return userName;
    }

    /**
     * Throws ClassCastException if the visitor is not an SMQPVisitor.
     */
    public void accept(RequestVisitor visitor)
    {
        ((SMQPVisitor)visitor).visitConnectRequest(this);
    }

    public String toString()
    {
        return new StringBuffer("[ConnectRequest ")
            .append(super.toString())
            .append(" userName=")
            .append(userName)
            .append("]")
            .toString();
    }
}
