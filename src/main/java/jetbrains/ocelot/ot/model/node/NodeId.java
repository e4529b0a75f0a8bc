/*
 * Identifies a node, built from a string or through BaseId's no-argument constructor.
 */
package jetbrains.ocelot.ot.model.node;

import jetbrains.ocelot.base.id.BaseId;

public final class NodeId extends BaseId {
  public NodeId() {
  }

  public NodeId(String id) {
    super(id);
  }
}
