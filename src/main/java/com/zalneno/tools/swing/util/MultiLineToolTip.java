/*
 * Tool tip that draws its text over several lines.
 */
package com.zalneno.tools.swing.util;

import javax.swing.JToolTip;

public class MultiLineToolTip extends JToolTip {
    public MultiLineToolTip() {
        this.setUI(new MultiLineToolTipUI());
    }
}
