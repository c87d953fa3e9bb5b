/*
 * Sends the client id chosen for a connection; unlike the session requests, it always uses
 * dispatch id 0. The id is written after the base content as a presence byte followed by a
 * modified UTF-8 string, so a null id stays null on the other side. A plain Reply answers it.
 */
package com.zalneno.jms.smqp;

import com.zalneno.tools.requestreply.Reply;
import com.zalneno.tools.requestreply.Request;
import com.zalneno.tools.requestreply.RequestVisitor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Request to set the client id of the connection.
*/
public class SetClientIdRequest extends Request
{
    /** Client id of the connection */
    String clientId;

    /** Creates a new client id request.
     * @param clientId client id of the connection.
    */
    public SetClientIdRequest(String clientId)
    {
        super(0, true);
        this.clientId = clientId;
    }

    /**  Identifier of the class for dump operations. */
    public int getDumpId() { return 9; }

    public void writeContent(DataOutputStream os) throws IOException
    {
        super.writeContent(os);
        if (clientId == null) {
            os.writeByte(0);
        } else {
            os.writeByte(1);
            // writeUTF throws UTFDataFormatException when the encoded id is longer than 65535
            // bytes.
            os.writeUTF(clientId);
        }
    }

    public void readContent(DataInputStream is) throws IOException
    {
        super.readContent(is);
        // A zero byte means null and nothing more is read; any other value is followed by the
        // string.
        if (is.readByte() == 0)
            clientId = null;
        else
            clientId = is.readUTF();
    }

    protected Reply createReplyInstance()
    {
        return new Reply();
    }

    public String getClientId()
    {
        return clientId;
    }

    public void accept(RequestVisitor visitor)
    {
        ((SMQPVisitor)visitor).visitSetClientIdRequest(this);
    }

    public String toString()
    {
        return new StringBuffer("[SetClientIdRequest ")
            .append(super.toString())
            .append(" clientId=")
            .append(clientId)
            .append("]")
            .toString();
    }
}
