/*
 * Supplies the root node from which NavigatorFrame builds its whole tree.
 */
package com.zalneno.tools.multiframe;

/**
 * Makes the root node of a NavigatorFrame.
 */
public interface NodeFactory {
  public NavigatorNode createRootNode();
}
