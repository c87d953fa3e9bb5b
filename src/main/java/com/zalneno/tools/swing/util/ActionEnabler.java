/*
 * Groups components so that one setEnabled call enables or disables all of them together, in the
 * order they were added.
 */
package com.zalneno.tools.swing.util;

import java.awt.Component;
import java.util.Vector;

public class ActionEnabler {
    /**
     * May hold a component more than once; removeComponent drops only the first copy.
     */
    Vector components = new Vector();

    public void addComponent(Component component) {
        this.components.addElement(component);
    }

    public void removeComponent(Component component) {
        this.components.removeElement(component);
    }

    public void setEnabled(boolean enabled) {
        for (int i = 0; i < this.components.size(); i++) {
            Component component = (Component) this.components.elementAt(i);
            component.setEnabled(enabled);
        }
    }

    public ActionEnabler() {
    }
}
