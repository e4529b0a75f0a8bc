/*
 * Targets the value of one property and writes the inner operation's result back with entity.set.
 * The write-back is needed because a String cannot be changed in place, so a value operation can
 * only produce a new one.
 */
package jetbrains.ocelot.ot.model.entity.ot.entity;

import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityPropertyId;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.targeted.TargetedOperation;

/**
 * Applies a value operation to a property of an entity and stores the result.
 */
public class SetPropertyOperation extends TargetedOperation<Entity, EntityPropertyId, String> {
  public SetPropertyOperation(EntityPropertyId propertyId, Operation<String> op) {
    super(propertyId, op);
  }

  @Override
  public String getTarget(Entity entity) {
    return entity.get(getRole());
  }

  @Override
  public Entity execute(Entity entity, boolean customExecute) {
    // Reading, transforming and storing happen in one step; customExecute is passed on to
    // executeOnTarget unchanged.
    entity.set(getRole(), executeOnTarget(getTarget(entity), customExecute));
    return entity;
  }

  @Override
  public SetPropertyOperation createOperation(Operation<String> op) {
    // Copies only the property id, so transforms that rebuild the inner operation still address
    // the same property.
    return new SetPropertyOperation(getRole(), op);
  }

  @Override
  protected String getName() {
    return "setProperty";
  }
}
