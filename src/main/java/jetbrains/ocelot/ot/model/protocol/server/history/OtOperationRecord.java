/*
 * An immutable value that pairs one operation with its command id and the version it was applied
 * to and the version it produced.
 */
package jetbrains.ocelot.ot.model.protocol.server.history;

import jetbrains.ocelot.ot.model.entity.EntityContext;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.protocol.RootCommandId;

/**
 * One stored step of a root's history: the command that made it and the versions it joins.
 */
public class OtOperationRecord {
  private final RootCommandId myCommandId;
  /**
   * The constructor does not check that the result version follows this base version; the store
   * that builds records supplies both.
   */
  private final int myBaseVersion;
  private final int myResultVersion;
  private final Operation<EntityContext> myOperation;

  public OtOperationRecord(RootCommandId commandId, int baseVersion, int resultVersion, Operation<EntityContext> operation) {
    myCommandId = commandId;
    myBaseVersion = baseVersion;
    myResultVersion = resultVersion;
    myOperation = operation;
  }

  public RootCommandId getCommandId() {
    return myCommandId;
  }

  public int getBaseVersion() {
    return myBaseVersion;
  }

  public int getResultVersion() {
    return myResultVersion;
  }

  public Operation<EntityContext> getOperation() {
    return myOperation;
  }

  @Override
  public String toString() {
    // For a record from version 4 to 5, this prints as "[<command id>, 4->5]".
    return "[" + myCommandId + ", " + myBaseVersion + "->" + myResultVersion + "]";
  }
}
