/*
 * Identifies a command by the pair of a command id and a root entity id. Both parts must be
 * non-null, and equality and hashing combine them, so instances can serve as map keys.
 */
package jetbrains.ocelot.ot.model.protocol;

import jetbrains.ocelot.ot.model.entity.EntityId;

public class RootCommandId {
  private CommandId myCommandId;
  private EntityId myRootId;

  public RootCommandId(EntityId rootId) {
    // Pairs the root with a newly constructed CommandId.
    this(new CommandId(), rootId);
  }

  public RootCommandId(CommandId commandId, EntityId rootId) {
    // Rejecting nulls here lets equals and hashCode call methods on both fields without checks.
    if (rootId == null || commandId == null)
      throw new IllegalArgumentException();
    myCommandId = commandId;
    myRootId = rootId;
  }

  public CommandId getCommandId() {
    return myCommandId;
  }

  public EntityId getRootId() {
    return myRootId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof RootCommandId)) return false;

    RootCommandId that = (RootCommandId) o;

    return myCommandId.equals(that.myCommandId) && myRootId.equals(that.myRootId);
  }

  @Override
  public int hashCode() {
    // Standard 31-multiplier combination, consistent with equals because both fields take part.
    int result = myCommandId.hashCode();
    result = 31 * result + myRootId.hashCode();
    return result;
  }

  @Override
  public String toString() {
    return "[c = " + myCommandId + ", r = " + myRootId + "]";
  }
}
