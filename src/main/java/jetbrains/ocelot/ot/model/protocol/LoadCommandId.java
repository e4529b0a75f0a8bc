/*
 * Value object naming a load request by command id, root id and requested entity references.
 * Equality covers all three, so two requests that differ only in their references are distinct.
 */
package jetbrains.ocelot.ot.model.protocol;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.entity.EntityReference;

/**
 * Identifies one load request: the command, the root and the entities of that root asked for.
 */
public class LoadCommandId {
  private final CommandId myCommandId;
  private final EntityId myRootId;
  private final Set<EntityReference> myReferences;

  public LoadCommandId(CommandId commandId, EntityId rootId, Collection<EntityReference> references) {
    myCommandId = commandId;
    myRootId = rootId;
    // The references are copied into an unmodifiable insertion-ordered set, so later changes to
    // the caller's collection do not reach it, and duplicate references collapse into one.
    myReferences = Collections.unmodifiableSet(new LinkedHashSet<>(references));
  }

  public CommandId getCommandId() {
    return myCommandId;
  }

  public EntityId getRootId() {
    return myRootId;
  }

  public Set<EntityReference> getReferences() {
    return myReferences;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof LoadCommandId)) return false;
    LoadCommandId that = (LoadCommandId) o;
    return myCommandId.equals(that.myCommandId) && myRootId.equals(that.myRootId) && myReferences.equals(that.myReferences);
  }

  @Override
  public int hashCode() {
    // The references are left out of the hash. Equal objects still hash alike, because equality
    // requires equal command and root ids.
    return 31 * myCommandId.hashCode() + myRootId.hashCode();
  }

  @Override
  public String toString() {
    return "[c = " + myCommandId + ", r = " + myRootId + ", refs = " + myReferences + "]";
  }
}
