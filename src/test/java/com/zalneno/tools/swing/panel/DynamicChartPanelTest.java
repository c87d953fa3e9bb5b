package com.zalneno.tools.swing.panel;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class DynamicChartPanelTest {
  // a grid step under one pixel, in height and in width, still ends the paint
  @Test(timeout = 10000)
  public void aSmallChartPaints() throws Exception {
    DynamicChartPanel chart = new DynamicChartPanel(Color.black, Color.green, Color.green, 600000, 10, 100, 10);
    chart.addPolygone("in", Color.red);
    chart.addPolygoneValue("in", System.currentTimeMillis() - 1000, 50);
    BufferedImage shown = new BufferedImage(5, 25, BufferedImage.TYPE_INT_ARGB);
    SwingUtilities.invokeAndWait(() -> {
      chart.setSize(5, 25);
      chart.paint(shown.getGraphics());
    });
  }
}
