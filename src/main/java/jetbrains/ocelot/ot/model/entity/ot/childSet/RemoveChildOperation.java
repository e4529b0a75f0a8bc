/*
 * Removes an empty child from a child set and undoes an AddChildOperation. execute checks that the
 * child exists and is empty, and invert gives back the add. A concurrent removal of the same child
 * is reduced to a nop.
 */
package jetbrains.ocelot.ot.model.entity.ot.childSet;

import jetbrains.ocelot.ot.model.MessageBundle;
import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityConceptId;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.entity.EntitySet;
import jetbrains.ocelot.ot.model.entity.ot.OperationBuilder;
import jetbrains.ocelot.ot.model.ot.NopOperation;
import jetbrains.ocelot.ot.model.ot.Operation;

/**
 * Removes an empty child entity from a child set; the inverse of {@link AddChildOperation}.
 */
public class RemoveChildOperation extends ChildSetItemOperation {
  public RemoveChildOperation(EntityConceptId conceptId, EntityId id, boolean singleRole) {
    super(conceptId, id, singleRole);
  }

  @Override
  public EntitySet execute(EntitySet set) {
    Entity child = set.get(getId());
    if (child == null) {
      throw new IllegalStateException(MessageBundle.getNoEntityMessage(getId()));
    }
    // The child must already be emptied, as destroyOperation arranges. Removing content here would
    // leave it out of the inverse, which re-adds only an empty child.
    if (!OperationBuilder.isEmpty(child)) {
      throw new IllegalStateException(MessageBundle.getRemoveNotEmptyItemMessage(getId()));
    }
    set.remove(child);
    return set;
  }

  @Override
  public Operation<EntitySet> invert() {
    // The add recreates only an empty child of the same concept and single-role flag, which
    // matches the rule that only empty children are removed.
    return new AddChildOperation(getConceptId(), getId(), isSingleRole());
  }

  @Override
  protected Operation<EntitySet> doTransform(Operation<EntitySet> other, boolean server) {
    // Both sides removed the same child and it is already gone here, so running the other removal
    // again would throw on the missing child.
    if (other instanceof RemoveChildOperation && getId().equals(((RemoveChildOperation) other).getId())) {
      return new NopOperation<>();
    }
    return super.doTransform(other, server);
  }

  @Override
  protected String getName() {
    return "removeChild";
  }
}
