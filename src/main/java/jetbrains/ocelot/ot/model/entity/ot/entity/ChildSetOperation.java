/*
 * Routes an EntitySet operation to the children of one role of an entity. OperationBuilder wraps
 * child adds in it, and OperationConverter and MoveOperation nest it with ChangeChildOperation to
 * reach deeper entities.
 */
package jetbrains.ocelot.ot.model.entity.ot.entity;

import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityChildId;
import jetbrains.ocelot.ot.model.entity.EntitySet;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.targeted.TargetedOperation;

/**
 * Applies a child-set operation to the children of one role of an entity.
 */
public class ChildSetOperation extends TargetedOperation<Entity, EntityChildId, EntitySet> {
  public ChildSetOperation(EntityChildId role, Operation<EntitySet> op) {
    super(role, op);
  }

  @Override
  public EntitySet getTarget(Entity entity) {
    // execute is not overridden here as it is in SetPropertyOperation, so no result is written
    // back to the entity.
    return entity.get(getRole());
  }

  @Override
  public ChildSetOperation createOperation(Operation<EntitySet> op) {
    // Copies only the role, so a rebuilt operation still addresses the same child set.
    return new ChildSetOperation(getRole(), op);
  }

  @Override
  protected String getName() {
    return "childSet";
  }
}
