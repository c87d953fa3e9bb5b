/*
 * Draws a tool tip as several lines. getPreferredSize splits the tip text at line breaks and
 * stores the lines in tipLines, and paint draws those stored lines. Swing sizes a tool tip before
 * painting it, so paint depends on that call having run first.
 */
package com.zalneno.tools.swing.util;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;
import javax.swing.plaf.metal.MetalToolTipUI;

public class MultiLineToolTipUI extends MetalToolTipUI {
    /**
     * Filled by getPreferredSize; null when the tip text has no lines.
     */
    private String[] tipLines;
    private int maxWidth = 0;

    public void paint(Graphics g, JComponent c) {
        FontMetrics metrics = Toolkit.getDefaultToolkit().getFontMetrics(g.
                getFont());
        Dimension size = c.getSize();
        g.setColor(c.getBackground());
        g.fillRect(0, 0, size.width, size.height);
        g.setColor(c.getForeground());
        if (tipLines != null) {
            for (int i = 0; i < tipLines.length; i++) {
                // Baselines fall one font height apart, starting one height down, with a
                // three-pixel left margin.
                g.drawString(tipLines[i], 3, (metrics.getHeight()) * (i + 1));
            } // paint the lines one by one
        }
    }

    public Dimension getPreferredSize(JComponent c) {
        FontMetrics metrics = Toolkit.getDefaultToolkit().getFontMetrics(c.
                getFont());
        String tipText = ( (JToolTip) c).getTipText();
        if (tipText == null) {
            // A null tip is read as empty, which gives no lines.
            tipText = "";
        }

        BufferedReader reader = new BufferedReader(new StringReader(tipText));
        String line;
        int maxWidth = 0;
        Vector lines = new Vector();
        try {
            while ( (line = reader.readLine()) != null) {
                int w = SwingUtilities.computeStringWidth(metrics, line);
                maxWidth = ( (maxWidth >= w) ? maxWidth : w);
                lines.addElement(line);
            } // add each line of the tip
        } catch (IOException e) {
            e.printStackTrace();
        }

        int lineCount = lines.size();
        if (lineCount >= 1) {
            tipLines = new String[lineCount];
            int i = 0;
            for (Enumeration en = lines.elements(); en.hasMoreElements(); i++) {
                tipLines[i] = (String) en.nextElement();
            } // convert to array
        } else {
            tipLines = null;
            // Keeps one line's height so an empty tip still has a visible box.
            lineCount = 1;
        }

        int height = metrics.getHeight() * lineCount;
        this.maxWidth = maxWidth;
        return new Dimension(maxWidth + 6, height + 4); // adjust the size a bit
    }
}
