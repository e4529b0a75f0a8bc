package jetbrains.ocelot.ot.model.entity.event;

import jetbrains.ocelot.ot.model.entity.Entity;

/**
 * A change of one entity, reported after it happened.
 */
public abstract class EntityEvent {
  private final Entity myEntity;

  /**
   * The entity is the one changed, or the parent for child events.
   */
  protected EntityEvent(Entity entity) {
    myEntity = entity;
  }

  public Entity getEntity() {
    return myEntity;
  }
}
