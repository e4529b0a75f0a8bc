/*
 * Removes an empty root from a context and undoes an AddRootOperation. execute checks that the
 * root exists and is empty, invert re-adds an empty root of the stored concept, and two concurrent
 * removals of one root collapse into one.
 */
package jetbrains.ocelot.ot.model.entity.ot.context;

import jetbrains.ocelot.ot.model.MessageBundle;
import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityConceptId;
import jetbrains.ocelot.ot.model.entity.EntityContext;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.entity.ot.OperationBuilder;
import jetbrains.ocelot.ot.model.ot.NopOperation;
import jetbrains.ocelot.ot.model.ot.Operation;

/**
 * Removes an empty root from a context; the inverse of {@link AddRootOperation}.
 */
public class RemoveRootOperation extends RootItemOperation {
  public RemoveRootOperation(EntityId rootId, EntityConceptId conceptId) {
    super(rootId, conceptId);
  }

  @Override
  public EntityContext execute(EntityContext context) {
    // A missing root throws rather than being skipped, so a removal of a root that is already gone
    // does not pass unnoticed.
    Entity root = context.getRoot(getRootId());
    if (root == null) {
      throw new IllegalStateException(MessageBundle.getNoRootMessage(getRootId()));
    }
    // Only an empty root may be removed; a root with content has to be taken apart first, as
    // destroyRootOperation and the rollback in ChangeRootEntityOperation do.
    if (!OperationBuilder.isEmpty(root)) {
      throw new IllegalStateException(MessageBundle.getRemoveNotEmptyItemMessage(getRootId()));
    }
    context.getRootEntities().remove(root);
    return context;
  }

  @Override
  public Operation<EntityContext> invert() {
    // Re-adds only an empty root of the stored concept, which matches the only kind of root this
    // removal can take.
    return new AddRootOperation(getRootId(), getConceptId());
  }

  @Override
  protected Operation<EntityContext> doTransform(Operation<EntityContext> other, boolean server) {
    // The other removal already ran here, so running it again would throw on the missing root.
    if (other instanceof RemoveRootOperation && getRootId().equals(((RemoveRootOperation) other).getRootId())) {
      return new NopOperation<>();
    }
    return super.doTransform(other, server);
  }

  @Override
  protected String getName() {
    return "removeRoot";
  }
}
