/*
 * Adapts a CommandExecutor to a resource: it is never a GUI component, and whether it is enabled
 * is asked of the executor on every call.
 */
package com.zalneno.tools.multiframe;

/**
 * A resource that is no window: executing it runs its CommandExecutor with a null argument.
 */
public class CommandResourceProxy extends ResourceProxy {
  CommandExecutor commandExecutor = null;

  public CommandResourceProxy(String name, CommandExecutor commandExecutor) {
    super(name, commandExecutor);
    this.commandExecutor = commandExecutor;
  }

  public boolean isGuiComponent() {
    return false;
  }

  public boolean isResourceEnabled() {
    return commandExecutor.isEnabled();
  }

  public void execute() {
    commandExecutor.execute(null);
  }
}
