/*
 * Turns a dump id read from a stream into the Dumpable that reads its content.
 */
package com.zalneno.tools.dump;

public abstract class DumpableFactory {
	public abstract Dumpable createDumpable(int dumpId);
}
