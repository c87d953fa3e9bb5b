/*
 * Request with only the base fields; its replies are GenericReply instances, and visitors handle
 * it in visitGenericRequest, which lets a RequestVisitor tell it apart without instanceof.
 */
package com.zalneno.tools.requestreply;

public class GenericRequest extends Request {
	public GenericRequest(int dispatchId, boolean replyRequired) {
		super(dispatchId, replyRequired);
	}

	public int getDumpId() {
		return 1001;
	}

	protected Reply createReplyInstance() {
		return new GenericReply();
	}

	public void accept(RequestVisitor visitor) {
		visitor.visitGenericRequest(this);
	}

	public String toString() {
		return new StringBuffer("[GenericRequest ").append(super.toString()).append("]").toString();
	}
}
