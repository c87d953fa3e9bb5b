/*
 * Declares a single callback through which a Reply is handed on.
 */
package com.zalneno.tools.requestreply;

public interface ReplyHandler {
	public void performReply(Reply reply);
}
