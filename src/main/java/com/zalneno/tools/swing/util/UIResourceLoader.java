/*
 * Overrides Swing look-and-feel defaults from a properties stream. Each key already present in
 * UIManager's defaults that has a non-empty property is checked. Font keys take a
 * "name,style,size" triple, and foreground or background keys take an integer colour. Property
 * keys with no matching default are ignored.
 */
package com.zalneno.tools.swing.util;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;

public class UIResourceLoader {

    public UIResourceLoader() {
    }

    public static void load(InputStream is) {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        ge.getAvailableFontFamilyNames();

        try {
            Properties properties = new Properties();
            properties.load(is);
            // The stream is closed here once it has been read.
            is.close();
            Enumeration enu = UIManager.getDefaults().keys();
            while (enu.hasMoreElements()) {
                String key = enu.nextElement().toString();
                String value = properties.getProperty(key);
                if (value != null && value.length() > 0) {
                    // A key only matches when ".font" appears after its first character. For
                    // example, "Label.font=Dialog,1,12" becomes a 12-point font of style 1.
                    if (key.indexOf(".font") > 0) {
                        String name = null;
                        String style = null;
                        StringTokenizer st = new StringTokenizer(value, ",");
                        if (st.hasMoreTokens()) {
                            name = st.nextToken();
                        }

                        if (st.hasMoreTokens()) {
                            style = st.nextToken();
                        }

                        // With fewer than three tokens the default font stays. Non-numeric style
                        // or size throws NumberFormatException, which is not caught here.
                        if (st.hasMoreTokens()) {
                            String size = st.nextToken();
                            UIManager.getDefaults().put(key, new FontUIResource(name,
                                    new Integer(style).intValue(),
                                    new Integer(size).intValue()));
                        }

                    }

                    if (key.indexOf("foreground") > 0 ||
                            key.indexOf("background") > 0) {
                        // The value is a packed RGB integer, so 16711680 (0xFF0000) is red. A
                        // non-numeric value throws NumberFormatException.
                        UIManager.getDefaults().put(key,
                                new ColorUIResource(new Integer(value).intValue()));
                    }

                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
