/*
 * Base of every router part: getConfigurationTemplate describes its configuration, startup
 * receives that configuration filled in, and shutdown releases what startup made.
 */
package com.zalneno.swiftlet;

import com.zalneno.mgmt.Configuration;

/**
 * A part of the router. The SwiftletManager takes its template, fills it from the configuration
 * file and starts it; it stops it at shutdown.
 */
public abstract class Swiftlet {
	public abstract Configuration getConfigurationTemplate();

	protected abstract void startup(Configuration config) throws SwiftletException;

	protected abstract void shutdown() throws SwiftletException;
}
