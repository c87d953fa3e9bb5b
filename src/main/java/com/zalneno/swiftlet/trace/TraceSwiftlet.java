/*
 * Hands out trace spaces by name, and callers can use the result without testing it for null.
 */
package com.zalneno.swiftlet.trace;

import com.zalneno.swiftlet.Swiftlet;

public abstract class TraceSwiftlet extends Swiftlet {
	// never null: a space that is not configured is a disabled one
	public abstract TraceSpace getTraceSpace(String name);
}
