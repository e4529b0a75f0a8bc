package jetbrains.datalore.platform.services.inputOutputEditor.model;

import jetbrains.ocelot.ot.model.node.NodeId;

/**
 * An output, tied to the input node it was computed from.
 */
public interface Output {
  NodeId getSourceId();
}
