/*
 * The callback a CommandRegistry invokes to run a matched command.
 */
package com.zalneno.mgmt;

public interface CommandExecutor {
	// runs a command line on the entity; returns null on success or an AdminProtocol tagged array
	public String[] execute(String[] context, Entity entity, String[] cmdline);
}
