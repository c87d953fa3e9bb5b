package com.zalneno.jms.smqp;

import com.zalneno.tools.requestreply.Reply;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Reply to {@link CreateSubscriberRequest}.
*/
public class CreateSubscriberReply extends Reply
{
    /**
     * Stays 0 unless set, so a reply that was never given an id sends 0.
     */
    int topicSubscriberId = 0;

    /**  Identifier of the class for dump operations. */
    public int getDumpId() { return 22; }

    /**
     * The id follows the base fields as a fixed 4-byte int. readContent must consume them in the
     * same order.
     */
    public void writeContent(DataOutputStream os) throws IOException
    {
        super.writeContent(os);
        os.writeInt(topicSubscriberId);
    }

    public void readContent(DataInputStream is) throws IOException
    {
        super.readContent(is);
        topicSubscriberId = is.readInt();
    }

    /** Sets the topic subscriber identifier carried by this reply.
    */
    public void setTopicSubscriberId(int topicSubscriberId)
    {
        this.topicSubscriberId = topicSubscriberId;
    }

    /** The topic subscriber identifier carried by this reply.
    */
    public int getTopicSubscriberId()
    {
        return topicSubscriberId;
    }

    public String toString()
    {
        return new StringBuffer("[CreateSubscriberReply ")
            .append(super.toString())
            .append(" topicSubscriberId=")
            .append(topicSubscriberId)
            .append("]")
            .toString();
    }
}
