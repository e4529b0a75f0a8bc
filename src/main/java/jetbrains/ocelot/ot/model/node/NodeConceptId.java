package jetbrains.ocelot.ot.model.node;

import jetbrains.ocelot.base.id.BaseId;

/**
 * The concept of a node; {@link #hasId()} says whether its nodes carry ids.
 */
public final class NodeConceptId extends BaseId {
  private final boolean myHasId;

  public NodeConceptId(String id, boolean hasId) {
    this(id, null, hasId);
  }

  public NodeConceptId(String id, String name, boolean hasId) {
    super(id, name);
    myHasId = hasId;
  }

  public boolean hasId() {
    return myHasId;
  }
}
