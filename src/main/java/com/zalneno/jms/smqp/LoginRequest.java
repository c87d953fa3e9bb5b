/*
 * Sends the client's answer to the ConnectReply challenge as an optional serializable value on
 * dispatch id 0, and is answered with a plain Reply. The response goes out as a flag byte, then,
 * when present, as Java serialization inside the data stream after the base class's fields.
 * readContent reads it back through an ObjectInputStream with Reply.FILTER set.
 */
package com.zalneno.jms.smqp;

import com.zalneno.tools.requestreply.Reply;
import com.zalneno.tools.requestreply.Request;
import com.zalneno.tools.requestreply.RequestVisitor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/** Request to log in with the response to the challenge of the {@link ConnectReply}; a refused
 * login is answered not ok.
*/
public class LoginRequest extends Request
{
    /** Response to the login challenge */
    Serializable response;

    /** Creates a new login request.
     * @param response response to the login challenge.
    */
    public LoginRequest(Serializable response)
    {
        super(0, true);
        this.response = response;
    }

    /**  Identifier of the class for dump operations. */
    public int getDumpId() { return 5; }

    public void writeContent(DataOutputStream os) throws IOException
    {
        super.writeContent(os);
        if (response == null) {
            os.writeByte(0);
        } else {
            os.writeByte(1);
            // A fresh ObjectOutputStream writes its own stream header onto os each time;
            // readContent's new ObjectInputStream reads that header back.
            ObjectOutputStream objectStream = new ObjectOutputStream(os);
            objectStream.writeObject(response);
            // The flush pushes any bytes still buffered in the object stream onto os before the
            // method returns.
            objectStream.flush();
        }
    }

    public void readContent(DataInputStream is) throws IOException
    {
        super.readContent(is);
        // Any nonzero flag counts as present, though writeContent only ever writes 1.
        if (is.readByte() == 0)
            response = null;
        else {
            try {
                // the peer's bytes are read through the reply's class filter
                ObjectInputStream objectStream = new ObjectInputStream(is);
                objectStream.setObjectInputFilter(Reply.FILTER);
                response = (Serializable) objectStream.readObject();
            } catch (ClassNotFoundException e) {
                // Only the exception text is kept; the ClassNotFoundException is not attached as
                // the cause.
                throw new IOException(e.toString());
            }
        }
    }

    protected Reply createReplyInstance()
    {
        return new Reply();
    }

    public Serializable getResponse()
    {
        return response;
    }

    /**
     * Throws ClassCastException if the visitor is not an SMQPVisitor.
     */
    public void accept(RequestVisitor visitor)
    {
        ((SMQPVisitor)visitor).visitLoginRequest(this);
    }

    public String toString()
    {
        return new StringBuffer("[LoginRequest ")
            .append(super.toString())
            .append(" response=")
            .append(response)
            .append("]")
            .toString();
    }
}
