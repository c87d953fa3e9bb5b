/*
 * The constructor installs a GridBagLayout on the container. addAt is meant for that same
 * container, since its constraints only work under that layout.
 */
package com.zalneno.tools.awt;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

/**
 * Lays out a container as a grid: addAt puts a component into a cell, aligned left, filling the
 * cell's width.
 */
public class GridBagManager {
  public GridBagManager(Container c) {
    c.setLayout(new GridBagLayout());
  }

  public void addAt(Container c, Component comp, int gridx, int gridy) {
    // A new constraints object per call, so no setting carries over to the next component. The
    // weights stay 0, so columns and rows get no extra space when the container grows.
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = gridx;
    gbc.gridy = gridy;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    // Two pixels on each side, so neighbouring components end up four pixels apart.
    gbc.insets = new Insets(2, 2, 2, 2);
    c.add(comp, gbc);
  }
}
