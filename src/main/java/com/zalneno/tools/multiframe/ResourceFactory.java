/*
 * Caches proxies by name in a Hashtable: createResource runs only on a miss, and only a non-null
 * result is kept, so an unknown name is asked of createResource again on each call. addResource
 * replaces a cached proxy, and after removeResource the next getResource creates a fresh one.
 */
package com.zalneno.tools.multiframe;

import java.util.Hashtable;

/**
 * Gives one ResourceProxy per name: the first getResource creates it, later calls return the same
 * proxy until it is removed.
 */
public abstract class ResourceFactory {
  Hashtable resources = new Hashtable();

  /**
   * @return a new proxy for the name, or null if the name is unknown
   */
  protected abstract ResourceProxy createResource(String name);

  public ResourceProxy getResource(String name) {
    ResourceProxy resource = (ResourceProxy) resources.get(name);
    if (resource == null) {
      resource = createResource(name);
      if (resource != null) resources.put(name, resource);
    }
    return resource;
  }

  public void addResource(String name, ResourceProxy resource) {
    resources.put(name, resource);
  }

  public void removeResource(String name) {
    resources.remove(name);
  }
}
