/*
 * Holds a named resource object with its window checkbox menu item and a list of ResourceListener
 * objects. Subclasses must report whether the resource is a GUI component and whether it is
 * enabled. The title, visibility, size, location, icon, execute and close methods do nothing or
 * return null or false until a subclass overrides them. Listeners registered here are notified
 * through fireResourceEvent.
 */
package com.zalneno.tools.multiframe;

import com.zalneno.tools.multiframe.event.ResourceEvent;
import com.zalneno.tools.multiframe.event.ResourceListener;

import java.awt.Dimension;
import java.awt.Point;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;

public abstract class ResourceProxy {
  String name = null;
  Object resource = null;
  /**
   * Vector permits duplicates, so a listener added twice is notified twice, and one
   * removeResourceListener call drops just its first entry.
   */
  Vector listeners = new Vector();
  JCheckBoxMenuItem windowMenuItem = null;

  public ResourceProxy(String name, Object resource) {
    this.name = name;
    this.resource = resource;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setResource(Object resource) {
    this.resource = resource;
  }

  public Object getResource() {
    return resource;
  }

  public void setWindowMenuItem(JCheckBoxMenuItem windowMenuItem) {
    this.windowMenuItem = windowMenuItem;
  }

  public JCheckBoxMenuItem getWindowMenuItem() {
    return windowMenuItem;
  }

  public abstract boolean isGuiComponent();

  public abstract boolean isResourceEnabled();

  public void setTitle(String title) {}

  public String getTitle() { return null; }

  public void setVisible(boolean visible) {}

  public boolean isVisible() { return false; }

  public void setSize(Dimension size) {}

  public Dimension getSize() { return null; }

  public void setLocation(Point location) {}

  public Point getLocation() { return null; }

  public void setIcon(ImageIcon icon) {}

  public ImageIcon getIcon() { return null; }

  public void execute() {}

  public void close() {}

  public void addResourceListener(ResourceListener listener) {
    listeners.addElement(listener);
  }

  public void removeResourceListener(ResourceListener listener) {
    listeners.removeElement(listener);
  }

  protected void fireResourceEvent(ResourceEvent event) {
    // Listeners are called in the order they were added, on the caller's thread.
    for (int i = 0; i < listeners.size(); i++) {
      ((ResourceListener)listeners.elementAt(i)).performResourceAction(event);
    }
  }
}
