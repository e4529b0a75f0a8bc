/*
 * Describes a notebook block by node id, kind, and text, plain or observable.
 */
package jetbrains.datalore.notebook.api;

import jetbrains.ocelot.base.observable.property.TextProperty;
import jetbrains.ocelot.ot.model.node.NodeId;

public interface DataloreBlock {
  NodeId getId();

  BlockType  getType();

  String getText();

  TextProperty getTextProperty();

}
