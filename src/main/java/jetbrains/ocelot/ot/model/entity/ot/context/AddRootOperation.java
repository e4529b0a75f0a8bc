/*
 * Adds a new empty root to a context. It is the first step of OperationBuilder.buildRootOperation,
 * its inverse is RemoveRootOperation, and two concurrent adds of one root id collapse into one.
 */
package jetbrains.ocelot.ot.model.entity.ot.context;

import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityConceptId;
import jetbrains.ocelot.ot.model.entity.EntityContext;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.ot.NopOperation;
import jetbrains.ocelot.ot.model.ot.Operation;

/**
 * Adds an empty root of a concept and id to a context.
 */
public class AddRootOperation extends RootItemOperation {
  public AddRootOperation(EntityId rootId, EntityConceptId conceptId) {
    super(rootId, conceptId);
  }

  @Override
  public EntityContext execute(EntityContext context) {
    // Root ids stay unique in a context, so a second add of an existing id throws rather than
    // creating a duplicate.
    if (context.getRoot(getRootId()) != null) {
      throw new IllegalStateException("Root exists already: " + getRootId());
    }
    context.getRootEntities().add(new Entity(getConceptId(), getRootId()));
    return context;
  }

  @Override
  public Operation<EntityContext> invert() {
    return new RemoveRootOperation(getRootId(), getConceptId());
  }

  @Override
  protected Operation<EntityContext> doTransform(Operation<EntityContext> other, boolean server) {
    // The other add already created this root id here, so running it would hit the exists check.
    // Only ids are compared, not concepts.
    if (other instanceof AddRootOperation && getRootId().equals(((AddRootOperation) other).getRootId())) {
      return new NopOperation<>();
    }
    return super.doTransform(other, server);
  }

  @Override
  protected String getName() {
    return "addRoot";
  }
}
