/*
 * Answer to a request as it crosses between peers: writeContent and readContent carry the ok flag,
 * the request number and an optional exception in one fixed order, while the timeout flag never
 * leaves this side. The exception travels as a serialized Java object whose classes FILTER
 * restricts when it is read.
 */
package com.zalneno.tools.requestreply;

import com.zalneno.tools.dump.Dumpable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Reply implements Dumpable {
	// the classes that may come from the peer, in a reply, a request or a message: the JDK's and the project's
	public static final ObjectInputFilter FILTER = ObjectInputFilter.Config.createFilter("java.**;javax.**;com.zalneno.**;!*");

	boolean ok = true;
	int requestNumber = -1;
	Exception exception = null;
	boolean timeout = false; // local only

	public Reply() {}

	public int getDumpId() {
		return 1000;
	}

	public boolean isOk() {
		return ok;
	}

	public void setOk(boolean ok) {
		this.ok = ok;
	}

	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}

	public boolean isTimeout() {
		return timeout;
	}

	public void setTimeout(boolean timeout) {
		this.timeout = timeout;
	}

	public int getRequestNumber() {
		return requestNumber;
	}

	public void setRequestNumber(int requestNumber) {
		this.requestNumber = requestNumber;
	}

	public void writeContent(DataOutputStream out) throws IOException {
		out.writeBoolean(ok);
		out.writeInt(requestNumber);
		// A marker byte, 0 for no exception and 1 for one, tells the reader whether serialized
		// bytes follow.
		if (exception == null)
			out.writeByte(0);
		else {
			out.writeByte(1);
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(out);
			objectOutputStream.writeObject(exception);
			// Flushed, not closed, since closing would also close out.
			objectOutputStream.flush();
		}
	}

	public void readContent(DataInputStream in) throws IOException {
		ok = in.readBoolean();
		requestNumber = in.readInt();
		if (in.readByte() == 0)
			exception = null;
		else try {
			ObjectInputStream objectInputStream = new ObjectInputStream(in);
			// Must be set before readObject; a class outside the pattern makes readObject throw
			// InvalidClassException, an IOException that leaves readContent.
			objectInputStream.setObjectInputFilter(FILTER);
			exception = (Exception) objectInputStream.readObject();
		} catch (ClassNotFoundException e) {
			// getException stays non-null even for an exception class unknown here, carrying the
			// failed lookup's text.
			exception = new Exception(e.toString());
		}
	}

	public String toString() {
		StringBuffer buf = new StringBuffer("[Reply ok=");
		buf.append(ok);
		buf.append(" requestNumber=");
		buf.append(requestNumber);
		buf.append(" exception=");
		buf.append(exception);
		buf.append("]");
		return buf.toString();
	}
}
