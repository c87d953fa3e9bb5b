package com.zalneno.tools.multiframe.event;

import java.util.EventListener;

/**
 * ResourceProxy.fireResourceEvent calls this once for each registration of the listener.
 */
public interface ResourceListener extends EventListener {
  /**
   * Perform action after generated an event
   * @param event the ResourceEvent
   */
  public void performResourceAction(ResourceEvent event);
}
