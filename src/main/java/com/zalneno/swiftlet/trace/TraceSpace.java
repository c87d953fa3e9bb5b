/*
 * Holds a space's name and its on/off flag. Subclasses write lines in trace, react to a change
 * through setEnabled and release what they hold in closeSpaceResources. Callers read enabled
 * directly, without a method call.
 */
package com.zalneno.swiftlet.trace;

/**
 * A named trace space; callers test enabled before they build a trace line.
 */
public abstract class TraceSpace {
	String spaceName;
	/**
	 * Volatile, so a change made on one thread is seen by other threads that read the flag without
	 * a lock.
	 */
	public volatile boolean enabled;

	public TraceSpace(String spaceName, boolean enabled) {
		this.spaceName = spaceName;
		this.enabled = enabled;
	}

	public String getSpaceName() {
		return spaceName;
	}

	public abstract void trace(String predicate, String objects);

	protected abstract void setEnabled(boolean trace);

	protected abstract void closeSpaceResources();
}
