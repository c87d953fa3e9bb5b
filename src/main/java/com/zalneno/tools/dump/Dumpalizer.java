/*
 * Frames each Dumpable as a four-byte id followed by its own content; construct reads the id, asks
 * the factory for a matching object and lets it read the rest, so both sides must agree on ids.
 */
package com.zalneno.tools.dump;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Dumpalizer {
	public static void dump(DataOutputStream out, Dumpable dumpable) throws IOException {
		out.writeInt(dumpable.getDumpId());
		dumpable.writeContent(out);
	}

	public static Dumpable construct(DataInputStream in, DumpableFactory factory) throws IOException {
		int dumpId = in.readInt();
		Dumpable dumpable = factory.createDumpable(dumpId);
		if (dumpable == null) {
			throw new NullPointerException(new StringBuffer("factory.createDumpable for dump id ").append(dumpId).append(" returns null").toString());
		}
		dumpable.readContent(in);
		return dumpable;
	}
}
