/*
 * Key of one string property of a node, with an optional name.
 */
package jetbrains.ocelot.ot.model.node;

import jetbrains.ocelot.base.id.BaseId;

public final class NodePropertyId extends BaseId {
  public NodePropertyId(String id) {
    super(id);
  }

  public NodePropertyId(String id, String name) {
    super(id, name);
  }
}
