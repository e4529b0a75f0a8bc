/*
 * Holds the root id and concept shared by AddRootOperation and RemoveRootOperation, so each can
 * build the other as its inverse, and it exposes the id through RootOperation.
 */
package jetbrains.ocelot.ot.model.entity.ot.context;

import jetbrains.ocelot.ot.model.entity.EntityConceptId;
import jetbrains.ocelot.ot.model.entity.EntityContext;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.entity.ot.RootOperation;
import jetbrains.ocelot.ot.model.ot.BaseOperation;

/**
 * Adds or removes one empty root, named by id and concept.
 */
public abstract class RootItemOperation extends BaseOperation<EntityContext> implements RootOperation {
  private final EntityId myRootId;
  /**
   * Needed to recreate a root of the right concept when a removal is inverted.
   * ChangeRootEntityOperation also reads it from a removal to rebuild an empty root for its
   * rollback.
   */
  private final EntityConceptId myConceptId;

  RootItemOperation(EntityId rootId, EntityConceptId conceptId) {
    myRootId = rootId;
    myConceptId = conceptId;
  }

  @Override
  public EntityId getRootId() {
    return myRootId;
  }

  public EntityConceptId getConceptId() {
    return myConceptId;
  }

  protected abstract String getName();

  @Override
  public String toString() {
    // For example removeRoot[id;c = concept].
    return getName() + "[" + myRootId + ";c = " + myConceptId + "]";
  }
}
