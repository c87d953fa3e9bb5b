/*
 * A type that writes and reads its own content in a binary dump, tagged by an integer id.
 */
package com.zalneno.tools.dump;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface Dumpable {
	public int getDumpId();

	public void writeContent(DataOutputStream out) throws IOException;

	public void readContent(DataInputStream in) throws IOException;
}
