/*
 * Places a window so that its centre matches the centre of the default screen.
 */
package com.zalneno.tools.swing.util;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;

public class Centerer {
    public Centerer() {
    }

    public static void centerOnScreen(Window window) {
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Dimension screenSize = toolkit.getScreenSize();
        Dimension frameSize = window.getSize();
        // For a 1920x1080 screen and a 400x300 window this gives (760, 390); a window larger than
        // the screen gets negative coordinates.
        Point location =
                new Point(screenSize.width / 2 - frameSize.width / 2,
                          screenSize.height / 2 - frameSize.height / 2);
        window.setLocation(location);
    }
}
