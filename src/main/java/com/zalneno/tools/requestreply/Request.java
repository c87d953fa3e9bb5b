/*
 * Base of messages to a peer's services: the dispatch id picks the service, the request number
 * pairs the request with its reply, and replyRequired says whether to answer. Only these three
 * fields go over the wire, in the order writeContent writes and readContent reads; the timeout and
 * the reply stay local.
 */
package com.zalneno.tools.requestreply;

import com.zalneno.tools.dump.Dumpable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class Request implements Dumpable {
	int dispatchId = 0;
	boolean replyRequired = false;
	/**
	 * -1 until set; createReply copies the value current at that moment, so the number must be set
	 * first.
	 */
	int requestNumber = -1;
	long timeout = -1L; // absolute deadline in ms, -1 = none (not sent)
	Reply reply = null;

	protected Request(int dispatchId, boolean replyRequired) {
		this.dispatchId = dispatchId;
		this.replyRequired = replyRequired;
	}

	public int getDispatchId() {
		return dispatchId;
	}

	public boolean isReplyRequired() {
		return replyRequired;
	}

	public void setRequestNumber(int requestNumber) {
		this.requestNumber = requestNumber;
	}

	public long getTimeout() {
		return timeout;
	}

	public Reply getReply() {
		return reply;
	}

	public void setReply(Reply reply) {
		this.reply = reply;
	}

	// a reply carrying the request number back
	public Reply createReply() {
		Reply r = createReplyInstance();
		r.setRequestNumber(requestNumber);
		return r;
	}

	protected abstract Reply createReplyInstance();

	public abstract void accept(RequestVisitor visitor);

	public void writeContent(DataOutputStream out) throws IOException {
		// The order must match readContent; swapping two writes shifts every later read.
		out.writeInt(dispatchId);
		out.writeBoolean(replyRequired);
		out.writeInt(requestNumber);
	}

	public void readContent(DataInputStream in) throws IOException {
		dispatchId = in.readInt();
		replyRequired = in.readBoolean();
		requestNumber = in.readInt();
	}

	public String toString() {
		StringBuffer buf = new StringBuffer("[Request dispatchId=");
		buf.append(dispatchId);
		buf.append(" replyRequired=");
		buf.append(replyRequired);
		buf.append(" requestNumber=");
		buf.append(requestNumber);
		buf.append("]");
		return buf.toString();
	}
}
