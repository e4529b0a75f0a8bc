package jetbrains.ocelot.ot.model.entity.ot.childSet;

import jetbrains.ocelot.ot.model.MessageBundle;
import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.entity.EntitySet;
import jetbrains.ocelot.ot.model.entity.ot.OperationBuilder;
import jetbrains.ocelot.ot.model.ot.CompositeOperation;
import jetbrains.ocelot.ot.model.ot.NopOperation;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.targeted.TargetedOperation;

/**
 * Applies an entity operation to the child with an id in a child set.
 */
public class ChangeChildOperation extends TargetedOperation<EntitySet, EntityId, Entity> {
  public ChangeChildOperation(EntityId childId, Operation<Entity> op) {
    super(childId, op);
  }

  @Override
  public Entity getTarget(EntitySet set) {
    return find(set, getRole());
  }

  /**
   * The child with an id in a set or, when a concurrent move took it elsewhere, the entity with
   * that id in the context.
   */
  static Entity find(EntitySet set, EntityId id) {
    // The set is searched first; the context is only a fallback.
    Entity child = set.get(id);
    // The fallback needs a set owned by an entity that sits in a context. A detached set with no
    // such child throws below.
    if (child == null && set.getOwner() != null && set.getOwner().getEntityContext() != null) {
      child = set.getOwner().getEntityContext().getAllEntities().get(id);
    }
    if (child == null) {
      throw new IllegalStateException(MessageBundle.getNoEntityMessage(id));
    }
    return child;
  }

  /**
   * A concurrent removal of the changed child first takes apart what this change put into it,
   * because a child is removed only when empty.
   */
  @Override
  public Operation<EntitySet> doTransform(Operation<EntitySet> other, boolean server) {
    // The rollback is computed on an empty entity of the removed child's concept, so it undoes
    // only this change. It runs before the removal, so the child is empty when removed.
    if (other instanceof RemoveChildOperation && getRole().equals(((RemoveChildOperation) other).getId())) {
      Operation<Entity> rollback = OperationBuilder.rollbackOnEmpty(((RemoveChildOperation) other).getConceptId(), getRole(), getOperation());
      return new CompositeOperation<>(createOperation(rollback), other);
    }
    return super.doTransform(other, server);
  }

  @Override
  public Operation<EntitySet> doTransformThrough(Operation<EntitySet> other, boolean server) {
    // Through a removal of the same child, this change becomes a nop, since the child no longer
    // exists.
    if (other instanceof RemoveChildOperation && getRole().equals(((RemoveChildOperation) other).getId())) {
      return new NopOperation<>();
    }
    return super.doTransformThrough(other, server);
  }

  @Override
  public ChangeChildOperation createOperation(Operation<Entity> op) {
    return new ChangeChildOperation(getRole(), op);
  }

  @Override
  protected String getName() {
    return "changeChild";
  }
}
