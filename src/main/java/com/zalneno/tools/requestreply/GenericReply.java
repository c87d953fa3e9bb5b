/*
 * Adds an optional Serializable result to the fields the parent Reply writes and reads.
 * writeContent emits a presence byte and then the object through Java serialization, and
 * readContent reads them back in the same order with FILTER set on the object stream. A class
 * missing on the reading side marks the reply failed instead of throwing.
 */
package com.zalneno.tools.requestreply;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class GenericReply extends Reply {
	Serializable result = null;

	public GenericReply(){}
	
	public void writeContent(DataOutputStream dataOutputStream) throws IOException {
		super.writeContent(dataOutputStream);
		// write result
		if (result == null)
			dataOutputStream.writeByte(0);
		else {
			dataOutputStream.writeByte(1);
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(dataOutputStream);
			objectOutputStream.writeObject(result);
		}
	}

	public void readContent(DataInputStream dataInputStream) throws IOException {
		super.readContent(dataInputStream);
		// read result
		byte hasResult = dataInputStream.readByte();
		// Only zero means no result; any other flag byte is taken to mean a serialized object
		// follows.
		if (hasResult == 0)
			result = null;
		else try {
			ObjectInputStream objectInputStream = new ObjectInputStream(dataInputStream);
			objectInputStream.setObjectInputFilter(FILTER);
			result = (Serializable) objectInputStream.readObject();
		} catch (ClassNotFoundException e) {
			// The error text is kept in a new Exception, and result keeps whatever value it had
			// before.
			ok = false;
			exception = new Exception(e.toString());
		}
	}

	public void setResult(Serializable result) {
		this.result = result;
	}

	public Serializable getResult() {
		return result;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer("[GenericReply ");
		buf.append(super.toString());
		buf.append(" result=");
		buf.append(result);
		buf.append("]");
		return buf.toString();
	}
}
