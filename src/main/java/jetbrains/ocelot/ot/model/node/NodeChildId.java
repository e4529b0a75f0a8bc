package jetbrains.ocelot.ot.model.node;

import java.util.Set;

import jetbrains.ocelot.ot.model.RoleId;
import jetbrains.ocelot.ot.model.RoleIdFlag;

/**
 * The role of a child list of a node.
 */
public final class NodeChildId extends RoleId {
  public NodeChildId(String id, Set<RoleIdFlag> flags) {
    super(id, flags);
  }

  public NodeChildId(String id, String name, Set<RoleIdFlag> flags) {
    super(id, name, flags);
  }
}
