/*
 * Carries the server's answer to a connect: an optional serializable challenge and an optional
 * factory class name. writeContent and readContent mirror each other field by field after the base
 * class's part, and each optional field is preceded by a flag byte. Any change to one method must
 * be made in the other, or the peer misreads every later byte. The challenge travels as Java
 * serialization inside the data stream, and the factory name as modified UTF-8.
 */
package com.zalneno.jms.smqp;

import com.zalneno.tools.requestreply.Reply;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/** Reply to {@link ConnectRequest}: the login challenge and the factory that answers it.
*/
public class ConnectReply extends Reply
{
    /** Challenge the client answers in its LoginRequest */
    Serializable challenge = null;
    /** Class name of the challenge/response factory */
    String crFactory = null;

    /**  Identifier of the class for dump operations. */
    public int getDumpId() { return 2; }

    public void writeContent(DataOutputStream os) throws IOException
    {
        super.writeContent(os);
        if (challenge == null) {
            os.writeByte(0);
        } else {
            os.writeByte(1);
            // Each call makes a fresh ObjectOutputStream, which writes its own stream header onto
            // os; the fresh ObjectInputStream in readContent expects to read that header back.
            ObjectOutputStream objectStream = new ObjectOutputStream(os);
            objectStream.writeObject(challenge);
            // Without this flush, the serialized bytes could stay buffered in the object stream
            // and reach os after the crFactory flag, which is written straight to os.
            objectStream.flush();
        }
        if (crFactory == null) {
            os.writeByte(0);
        } else {
            os.writeByte(1);
            // writeUTF throws UTFDataFormatException if the encoded name is longer than 65535
            // bytes.
            os.writeUTF(crFactory);
        }
    }

    public void readContent(DataInputStream is) throws IOException
    {
        super.readContent(is);
        // Any nonzero flag counts as present, though writeContent only ever writes 1.
        if (is.readByte() == 0)
            challenge = null;
        else {
            try {
                // the peer's bytes are read through the reply's class filter
                ObjectInputStream objectStream = new ObjectInputStream(is);
                objectStream.setObjectInputFilter(Reply.FILTER);
                challenge = (Serializable) objectStream.readObject();
            } catch (ClassNotFoundException e) {
                // Only the exception text is kept; the ClassNotFoundException is not attached as
                // the cause.
                throw new IOException(e.toString());
            }
        }
        if (is.readByte() == 0)
            crFactory = null;
        else
            crFactory = is.readUTF();
    }

    public void setChallenge(Serializable challenge)
    {
        this.challenge = challenge;
    }

    public Serializable getChallenge()
    {
        return challenge;
    }

    public void setCrFactory(String crFactory)
    {
        this.crFactory = crFactory;
    }

    public String getCrFactory()
    {
        return crFactory;
    }

    public String toString()
    {
        return new StringBuffer("[ConnectReply ")
            .append(super.toString())
            .append(" challenge=")
            .append(challenge)
            .append(" crFactory=")
            .append(crFactory)
            .append("]")
            .toString();
    }
}
