/*
 * Reported by Entity.set only when the value really changes; a null old value means the property
 * was absent, and a null new value means it was removed.
 */
package jetbrains.ocelot.ot.model.entity.event;

import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityPropertyId;

public class EntityPropertyChangedEvent extends EntityEvent {
  private final EntityPropertyId myPropertyId;
  private final String myOldValue;
  private final String myNewValue;

  public EntityPropertyChangedEvent(Entity entity, EntityPropertyId propertyId, String oldValue, String newValue) {
    super(entity);
    myPropertyId = propertyId;
    myOldValue = oldValue;
    myNewValue = newValue;
  }

  public EntityPropertyId getPropertyId() {
    return myPropertyId;
  }

  public String getOldValue() {
    return myOldValue;
  }

  public String getNewValue() {
    return myNewValue;
  }
}
