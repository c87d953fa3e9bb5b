/*
 * Describes a change to a ResourceProxy, which serves as both the EventObject source and the value
 * of getResource, tagged with one of the ten int type codes.
 */
package com.zalneno.tools.multiframe.event;

import com.zalneno.tools.multiframe.ResourceProxy;

import java.util.EventObject;

public class ResourceEvent extends EventObject {
  public static final int OPENED = 0;
  public static final int CLOSED = 1;
  public static final int SHOWN = 2;
  public static final int HIDDEN = 3;
  public static final int RESIZED = 4;
  public static final int ICONIFIED = 5;
  public static final int DEICONIFIED = 6;
  public static final int MOVED = 7;
  public static final int ACTIVATED = 8;
  public static final int DEACTIVATED = 9;

  ResourceProxy resource = null;
  int type = -1;

  /**
   * Any int is stored unchecked, and the field's -1 default is always replaced here.
   */
  public ResourceEvent(ResourceProxy resource, int type) {
    super(resource);
    this.resource = resource;
    this.type = type;
  }

  public ResourceProxy getResource() {
    return resource;
  }

  public int getType() {
    return type;
  }
}
