/*
 * Reported by EntitySet once a child is in an owned set of an attached entity; the entity is the
 * parent, and the event holds the child and the role it went into.
 */
package jetbrains.ocelot.ot.model.entity.event;

import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityChildId;

public class EntityChildAddedEvent extends EntityEvent {
  private final Entity myChild;
  private final EntityChildId myChildRole;

  public EntityChildAddedEvent(Entity entity, Entity child, EntityChildId role) {
    super(entity);
    myChild = child;
    myChildRole = role;
  }

  public Entity getChild() {
    return myChild;
  }

  public EntityChildId getChildRole() {
    return myChildRole;
  }
}
