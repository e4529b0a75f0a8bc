/*
 * Routes an entity operation to one root of a context, found by id. OperationConverter wraps
 * entity changes in it and unwraps them again. Against a concurrent RemoveRootOperation of the
 * same root, the removal is preceded by a rollback of this change's content, and
 * doTransformThrough yields a nop.
 */
package jetbrains.ocelot.ot.model.entity.ot.context;

import jetbrains.ocelot.ot.model.MessageBundle;
import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityContext;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.entity.ot.OperationBuilder;
import jetbrains.ocelot.ot.model.entity.ot.RootOperation;
import jetbrains.ocelot.ot.model.ot.CompositeOperation;
import jetbrains.ocelot.ot.model.ot.NopOperation;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.targeted.TargetedOperation;

/**
 * Applies an entity operation to a root of a context.
 */
public class ChangeRootEntityOperation extends TargetedOperation<EntityContext, EntityId, Entity> implements RootOperation {
  public ChangeRootEntityOperation(EntityId rootId, Operation<Entity> op) {
    super(rootId, op);
  }

  @Override
  public EntityId getRootId() {
    // The targeted operation's role is the root id, so RootOperation callers see the same id that
    // getTarget looks up.
    return getRole();
  }

  @Override
  public Entity getTarget(EntityContext context) {
    Entity root = context.getRoot(getRole());
    // A missing root throws; it is the transforms against RemoveRootOperation that keep a change
    // from reaching a root that is gone.
    if (root == null) {
      throw new IllegalStateException(MessageBundle.getNoRootMessage(getRole()));
    }
    return root;
  }

  /**
   * A concurrent removal of the root first takes apart what this change put into it, because a
   * root is removed only when empty.
   */
  @Override
  public Operation<EntityContext> doTransform(Operation<EntityContext> other, boolean server) {
    if (other instanceof RemoveRootOperation && getRole().equals(((RemoveRootOperation) other).getRootId())) {
      // For example, if this change set a property and added a child, the rollback replays it on
      // an empty root of the removal's concept and inverts that assembly, so both are taken out
      // again.
      Operation<Entity> rollback = OperationBuilder.rollbackOnEmpty(((RemoveRootOperation) other).getConceptId(), getRole(), getOperation());
      // The rollback runs before the removal because RemoveRootOperation throws on a root that
      // still has content.
      return new CompositeOperation<>(createOperation(rollback), other);
    }
    return super.doTransform(other, server);
  }

  @Override
  public Operation<EntityContext> doTransformThrough(Operation<EntityContext> other, boolean server) {
    // Against a removal of the same root, nothing is left to change, so a nop stands in for the
    // change.
    if (other instanceof RemoveRootOperation && getRole().equals(((RemoveRootOperation) other).getRootId())) {
      return new NopOperation<>();
    }
    return super.doTransformThrough(other, server);
  }

  @Override
  public ChangeRootEntityOperation createOperation(Operation<Entity> op) {
    // Keeps the root id and swaps only the inner operation, as the rollback above needs.
    return new ChangeRootEntityOperation(getRole(), op);
  }

  @Override
  protected String getName() {
    return "changeRoot";
  }
}
