/*
 * Reported by a reference set after a target is removed, never for one it did not hold; holds the
 * reference role and the removed reference.
 */
package jetbrains.ocelot.ot.model.entity.event;

import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityReferenceId;
import jetbrains.ocelot.ot.model.entity.EntityReference;

public class EntityReferenceRemovedEvent extends EntityEvent {
  private final EntityReferenceId myReferenceId;
  private final EntityReference myValue;

  public EntityReferenceRemovedEvent(Entity entity, EntityReferenceId referenceId, EntityReference value) {
    super(entity);
    myReferenceId = referenceId;
    myValue = value;
  }

  public EntityReferenceId getReferenceId() {
    return myReferenceId;
  }

  public EntityReference getValue() {
    return myValue;
  }
}
