/*
 * Describes one management command: its name, description, flags for GUI use and the executor that
 * runs it. The class is serializable but the executor is transient. A deserialized command
 * therefore has no executor, and CommandRegistry.executeCommand reports it as an unknown command.
 */
package com.zalneno.mgmt;

import java.io.Serializable;

public class Command implements Serializable {
	String name = null;
	String description = null;
	boolean enabled = true;
	boolean guiEnabled = false;
	boolean guiForChild = false;
	transient CommandExecutor executor = null;

	public Command(String name, String description, boolean guiEnabled, boolean guiForChild, CommandExecutor executor) {
		this.name = name;
		this.description = description;
		this.guiEnabled = guiEnabled;
		this.guiForChild = guiForChild;
		this.executor = executor;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isGuiEnabled() {
		return guiEnabled;
	}

	public boolean isGuiForChild() {
		return guiForChild;
	}

	public CommandExecutor getExecutor() {
		return executor;
	}
}
