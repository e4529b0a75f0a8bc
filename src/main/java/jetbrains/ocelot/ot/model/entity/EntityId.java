package jetbrains.ocelot.ot.model.entity;

import jetbrains.ocelot.base.id.BaseId;

/**
 * Identifies an entity; the no-arg constructor makes a fresh id.
 */
public class EntityId extends BaseId {
  /**
   * Makes a fresh id. What it holds is decided by BaseId.
   */
  public EntityId() {
  }

  public EntityId(String id) {
    super(id);
  }
}
