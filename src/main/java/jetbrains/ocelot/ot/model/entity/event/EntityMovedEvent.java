/*
 * Reports a child moved between sets of the same role in one context, holding the child and the
 * owner it left.
 */
package jetbrains.ocelot.ot.model.entity.event;

import jetbrains.ocelot.ot.model.entity.Entity;

public class EntityMovedEvent extends EntityEvent {
  private final Entity myOldParent;

  public EntityMovedEvent(Entity entity, Entity oldParent) {
    super(entity);
    myOldParent = oldParent;
  }

  public Entity getOldParent() {
    return myOldParent;
  }
}
