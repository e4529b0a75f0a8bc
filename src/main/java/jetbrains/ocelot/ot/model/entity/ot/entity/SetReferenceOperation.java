/*
 * Targets the reference set of one reference role and hands it to a set operation. Unlike
 * SetPropertyOperation, it does not override execute to write a result back.
 */
package jetbrains.ocelot.ot.model.entity.ot.entity;

import java.util.Set;

import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityReference;
import jetbrains.ocelot.ot.model.entity.EntityReferenceId;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.targeted.TargetedOperation;

/**
 * Applies a set operation to the targets of one reference role of an entity.
 */
public class SetReferenceOperation extends TargetedOperation<Entity, EntityReferenceId, Set<EntityReference>> {
  public SetReferenceOperation(EntityReferenceId referenceId, Operation<Set<EntityReference>> op) {
    super(referenceId, op);
  }

  @Override
  public Set<EntityReference> getTarget(Entity entity) {
    return entity.get(getRole());
  }

  @Override
  public SetReferenceOperation createOperation(Operation<Set<EntityReference>> op) {
    // Copies only the role, so transforms that rebuild the inner set operation still address the
    // same reference role.
    return new SetReferenceOperation(getRole(), op);
  }

  @Override
  protected String getName() {
    return "setReference";
  }
}
