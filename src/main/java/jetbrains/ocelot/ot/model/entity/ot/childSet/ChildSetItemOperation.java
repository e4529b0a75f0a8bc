/*
 * Shared state and printing for AddChildOperation and RemoveChildOperation. Both carry the child's
 * concept, id and single-role flag, so each can build the other as its inverse with nothing lost.
 */
package jetbrains.ocelot.ot.model.entity.ot.childSet;

import jetbrains.ocelot.ot.model.entity.EntityConceptId;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.entity.EntitySet;
import jetbrains.ocelot.ot.model.ot.BaseOperation;

/**
 * Adds or removes one child entity, named by concept and id, of a child set.
 */
public abstract class ChildSetItemOperation extends BaseOperation<EntitySet> {
  private final EntityConceptId myConceptId;
  private final EntityId myId;
  /**
   * Read by AddChildOperation's transform to tell when two different children compete for a slot
   * that can hold only one.
   */
  private final boolean mySingleRole;

  /**
   * Package-private, so only the subclasses in this package create item operations.
   */
  ChildSetItemOperation(EntityConceptId conceptId, EntityId id, boolean singleRole) {
    myConceptId = conceptId;
    myId = id;
    mySingleRole = singleRole;
  }

  public EntityConceptId getConceptId() {
    return myConceptId;
  }

  public EntityId getId() {
    return myId;
  }

  public boolean isSingleRole() {
    return mySingleRole;
  }

  protected abstract String getName();

  @Override
  public String toString() {
    // The single marker appears only for single-role items, for example addChild[id;c =
    // concept;single].
    return getName() + "[" + myId + ";c = " + myConceptId + (mySingleRole ? ";single" : "") + "]";
  }
}
