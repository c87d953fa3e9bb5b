/*
 * Contract for commands: callers ask isEnabled, then call execute with an argument they choose
 * themselves.
 */
package com.zalneno.tools.multiframe;

/**
 * A command of a menu or a resource, made by class name with a no-arg constructor.
 */
public interface CommandExecutor {
  public boolean isEnabled();

  /**
   * @param arg what the caller passes: null, a tree node or an array; each caller fixes it
   */
  public void execute(Object arg);
}
