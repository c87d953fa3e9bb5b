/*
 * Loads icons lazily through the subclass's createImageIcon and caches them by name, so each name
 * is normally built once.
 */
package com.zalneno.tools.swing.util;

import java.util.Hashtable;

import javax.swing.ImageIcon;

public abstract class IconFactory {
    Hashtable iconTable = null;
    String paramName = null;

    protected IconFactory() {
        iconTable = new Hashtable();
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public String getParamName() {
        return this.paramName;
    }

    public ImageIcon getIcon(String name) {
        ImageIcon icon = (ImageIcon) iconTable.get(name);
        // A null result is not cached, so a missing icon is looked up again on every call.
        if (icon == null) {
            icon = createImageIcon(name);
            if (icon != null) {
                // A Hashtable rejects null keys, so getIcon(null) throws.
                iconTable.put(name, icon);
            }
        }

        return icon;
    }

    protected abstract ImageIcon createImageIcon(String name);

    public void finalize() {
        iconTable.clear();
    }
}
