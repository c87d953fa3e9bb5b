/*
 * Formats tool tip strings, either as HTML or unchanged depending on a static switch shared by
 * every caller. It also builds text fields whose tool tips use the multi-line renderer.
 */
package com.zalneno.tools.swing.util;

import javax.swing.JTextField;
import javax.swing.JToolTip;

public class ToolTipper {
    /**
     * Static, so setHtmlFormat changes the output for every caller from then on.
     */
    static boolean htmlFormat = true;

    public static void setHtmlFormat(boolean enabled) {
        htmlFormat = enabled;
    }

    public static String formatContentToolTip(String s) {
        if (!htmlFormat) {
            return s;
        } else {
            StringBuffer sb = new StringBuffer(50);
            sb.append("<html><font color=red size=+1>");
            // Each comma becomes a paragraph break: "a,b" gives "<html><font color=red
            // size=+1>a<p>b</font></html>". Commas are dropped and other characters are not
            // escaped.
            for (int i = 0; i < s.length(); i++) {
                if (s.charAt(i) == ',') {
                    sb.append("<p>");
                } else {
                    sb.append(s.charAt(i));
                }

            }
            sb.append("</font></html>");
            return sb.toString();
        }
    }

    public static String formatCommandToolTip(String s) {
        if (!htmlFormat) {
            return s;
        } else {
            StringBuffer sb = new StringBuffer("<html><font color=blue size=+1>");
            sb.append(s).append("</font></html>");
            return sb.toString();
        }
    }

    public static JTextField createMLTextField(String text, int columns) {
        return new JTextField(text, columns) {
            // overriding this method to use the multi-line tool tip
            public JToolTip createToolTip() {
                // Linking the tip to this field lets it read the field's tool tip text.
                MultiLineToolTip multiLineToolTip = new MultiLineToolTip();
                multiLineToolTip.setComponent(this);
                return multiLineToolTip;
            }
        };
    }

    public ToolTipper() {
    }
}
