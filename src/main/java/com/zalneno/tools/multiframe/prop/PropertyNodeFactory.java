/*
 * Supplies the root of the properties-driven navigator tree: createRootNode returns a
 * PropertyNavigatorNode named root, whose sections node.root.menu and node.root.child then drive
 * the rest of the tree.
 */
package com.zalneno.tools.multiframe.prop;

import com.zalneno.tools.multiframe.NavigatorNode;
import com.zalneno.tools.multiframe.NodeFactory;
import com.zalneno.tools.prop.StructuredProperties;

/**
 * 名称：PropertyNodeFactory.java
 * 描述：navigate the tree structure
 */
public class PropertyNodeFactory
  implements NodeFactory
{
  static final String ROOT = "root";
  
  StructuredProperties prop = null;

  public PropertyNodeFactory( StructuredProperties prop) {
    this.prop = prop;
  }

  public NavigatorNode createRootNode() {
    return new PropertyNavigatorNode(this.prop, ROOT);
  }
}
