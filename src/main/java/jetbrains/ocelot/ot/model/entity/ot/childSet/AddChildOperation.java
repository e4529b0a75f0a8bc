package jetbrains.ocelot.ot.model.entity.ot.childSet;

import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityConceptId;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.entity.EntitySet;
import jetbrains.ocelot.ot.model.ot.CompositeOperation;
import jetbrains.ocelot.ot.model.ot.NopOperation;
import jetbrains.ocelot.ot.model.ot.Operation;

/**
 * Adds an empty child entity of a concept and id to a child set.
 */
public class AddChildOperation extends ChildSetItemOperation {
  public AddChildOperation(EntityConceptId conceptId, EntityId id, boolean singleRole) {
    super(conceptId, id, singleRole);
  }

  @Override
  public EntitySet execute(EntitySet set) {
    // The child is always added empty. Its content comes from separate changes, as in
    // OperationBuilder.buildOperation.
    set.add(new Entity(getConceptId(), getId()));
    return set;
  }

  @Override
  public Operation<EntitySet> invert() {
    return new RemoveChildOperation(getConceptId(), getId(), isSingleRole());
  }

  /**
   * The same child added twice is added once. In a single role the server's child takes the slot,
   * so a client takes its own child out before adding the server's.
   */
  @Override
  protected Operation<EntitySet> doTransform(Operation<EntitySet> other, boolean server) {
    if (other instanceof AddChildOperation) {
      if (getId().equals(((AddChildOperation) other).getId())) {
        return new NopOperation<>();
      }
      if (isSingleRole()) {
        // The server drops the client's add. The client removes its own child, then adds the
        // server's, so both sides end with the server's child in the slot.
        return server ? new NopOperation<>() : new CompositeOperation<>(invert(), other);
      }
    }
    return super.doTransform(other, server);
  }

  @Override
  protected String getName() {
    return "addChild";
  }
}
