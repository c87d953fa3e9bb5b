/*
 * Wraps a JFrame as a resource: the constructor hooks a component listener and a window listener
 * on the frame, turning each show, close request, activation and deactivation into a ResourceEvent
 * passed to fireResourceEvent. Title, visibility, size, location and icon are forwarded to the
 * frame and read back from it, so the proxy holds no copy of that state.
 */
package com.zalneno.tools.multiframe;

import com.zalneno.tools.multiframe.event.ResourceEvent;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

/**
 * A JFrame as a resource. The proxy reports the frame being shown, closed by the user, activated
 * and deactivated as ResourceEvents (SHOWN, CLOSED, ACTIVATED, DEACTIVATED).
 */
public class JFrameResourceProxy extends ResourceProxy {
  JFrame frame = null;

  public JFrameResourceProxy(String name, JFrame frame) {
    super(name, frame);
    this.frame = frame;
    frame.addComponentListener(new ComponentAdapter() {
      public void componentShown(ComponentEvent e) {
        // componentShown fires when the frame goes from hidden to shown, so setVisible(true) on a
        // frame already visible reports nothing.
        fireResourceEvent(new ResourceEvent(JFrameResourceProxy.this, ResourceEvent.SHOWN));
      }
    });
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        // Reported on the user's close request, whatever the frame's default close operation then
        // does.
        fireResourceEvent(new ResourceEvent(JFrameResourceProxy.this, ResourceEvent.CLOSED));
      }

      public void windowActivated(WindowEvent e) {
        fireResourceEvent(new ResourceEvent(JFrameResourceProxy.this, ResourceEvent.ACTIVATED));
      }

      public void windowDeactivated(WindowEvent e) {
        fireResourceEvent(new ResourceEvent(JFrameResourceProxy.this, ResourceEvent.DEACTIVATED));
      }
    });
  }

  public boolean isGuiComponent() {
    return true;
  }

  public boolean isResourceEnabled() {
    return true;
  }

  public void setTitle(String title) {
    frame.setTitle(title);
  }

  public String getTitle() {
    return frame.getTitle();
  }

  public void setVisible(boolean visible) {
    frame.setVisible(visible);
  }

  public boolean isVisible() {
    return frame.isVisible();
  }

  public void setSize(Dimension size) {
    frame.setSize(size);
  }

  public Dimension getSize() {
    return frame.getSize();
  }

  public void setLocation(Point location) {
    frame.setLocation(location);
  }

  public Point getLocation() {
    return frame.getLocation();
  }

  public void setIcon(ImageIcon icon) {
    frame.setIconImage(icon.getImage());
  }

  public void close() {
    // dispose sends windowClosed, not windowClosing, so close() itself fires no CLOSED event.
    frame.dispose();
  }
}
