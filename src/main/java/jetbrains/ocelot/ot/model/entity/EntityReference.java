package jetbrains.ocelot.ot.model.entity;

import java.util.Objects;

/**
 * Points at an entity inside the tree of a root; a reference to a root itself has the root's id
 * as its entity id.
 */
public final class EntityReference {
  private final EntityId myRootId;
  private final EntityId myEntityId;

  public EntityReference(EntityId rootId) {
    // A reference to the root itself uses the root id for both fields. Equality and toString treat
    // this case as the same pair of ids.
    this(rootId, rootId);
  }

  public EntityReference(EntityId rootId, EntityId entityId) {
    // Both ids are required. Null fails here rather than later in equals, hashCode or REF_ORDER.
    myRootId = Objects.requireNonNull(rootId);
    myEntityId = Objects.requireNonNull(entityId);
  }

  public EntityId getRootId() {
    return myRootId;
  }

  public EntityId getEntityId() {
    return myEntityId;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof EntityReference)) return false;
    EntityReference that = (EntityReference) o;
    return myRootId.equals(that.myRootId) && myEntityId.equals(that.myEntityId);
  }

  @Override
  public int hashCode() {
    // Combines both ids, matching equals.
    return 31 * myRootId.hashCode() + myEntityId.hashCode();
  }

  @Override
  public String toString() {
    return "ref(" + myRootId.getId() + (myRootId.equals(myEntityId) ? "" : ", " + myEntityId.getId()) + ")";
  }
}
