/*
 * Holds an entity's commands and runs a command line against that entity: the first word picks the
 * command and the whole line goes to its executor. The entity field is set by
 * Entity.setCommandRegistry. Until the registry is attached that way, executors receive a null
 * entity.
 */
package com.zalneno.mgmt;

import com.zalneno.admin.protocol.AdminProtocol;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The commands of one entity.
 */
public class CommandRegistry implements Serializable {
	ArrayList commands = new ArrayList();
	Entity entity = null;

	public CommandRegistry() {}

	public ArrayList getCommands() {
		return commands;
	}

	public void addCommand(Command command) {
		commands.add(command);
	}

	// the command named by the first word of the command line, or null
	public Command findCommand(String[] cmdline) {
		if (cmdline == null || cmdline.length == 0)
			return null;
		// Searches in insertion order with case-sensitive equals, so with duplicate names the
		// first command added wins.
		for (int i = 0; i < commands.size(); i++) {
			Command c = (Command) commands.get(i);
			if (c.getName().equals(cmdline[0]))
				return c;
		}
		return null;
	}

	// runs the command line on this registry's entity
	public String[] executeCommand(String[] context, String[] cmdline) {
		Command c = findCommand(cmdline);
		if (c == null || c.getExecutor() == null)
			return new String[]{AdminProtocol.ERROR, "Unknown command: " + (cmdline == null || cmdline.length == 0 ? "" : cmdline[0])};
		if (!c.isEnabled())
			return new String[]{AdminProtocol.ERROR, "Command is disabled: " + c.getName()};
		return c.getExecutor().execute(context, entity, cmdline);
	}
}
