/*
 * Action listener that carries an object fixed at construction, which the subclass's
 * actionPerformed reads back through getObject.
 */
package com.zalneno.tools.swing.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public abstract class ObjectActionListener implements ActionListener {
    Object object = null;

    public ObjectActionListener(Object obj) {
        this.object = obj;
    }

    public Object getObject() {
        return object;
    }

    public abstract void actionPerformed(ActionEvent e);
}
