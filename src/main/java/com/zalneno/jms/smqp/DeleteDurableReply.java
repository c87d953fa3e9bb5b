package com.zalneno.jms.smqp;

import com.zalneno.tools.requestreply.Reply;

/** Reply to a request to delete a durable subscriber.
*/
public class DeleteDurableReply extends Reply
{
    /**  Identifier of the class for dump operations. */
    public int getDumpId() { return 26; }

    /**
     * No fields of its own, so the text is only the base reply in a type tag.
     */
    public String toString()
    {
        return new StringBuffer("[DeleteDurableReply ")
            .append(super.toString())
            .append("]")
            .toString();
    }
}
