package jetbrains.ocelot.ot.model.protocol;

import jetbrains.ocelot.ot.model.entity.EntityContext;
import jetbrains.ocelot.ot.model.ot.Operation;

/**
 * One operation on a root, with the version it was made on and the version it leads to.
 */
public class Command {
  private final RootCommandId myCommandId;
  private final int myBaseVersion;
  private final int myResultVersion;
  private final Operation<EntityContext> myOperation;

  /**
   * A command that moves its root one version on.
   */
  public Command(RootCommandId commandId, int baseVersion, Operation<EntityContext> operation) {
    // A command made this way has resultVersion = baseVersion + 1; for example, base 4 gives 5.
    this(commandId, baseVersion, baseVersion + 1, operation);
  }

  /**
   * The two versions are not checked against each other.
   */
  public Command(RootCommandId commandId, int baseVersion, int resultVersion, Operation<EntityContext> operation) {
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

  /**
   * The same id and versions with another operation.
   */
  public Command replaceOperation(Operation<EntityContext> operation) {
    // Only the operation changes, so the command id still matches the id used for acceptance and
    // rejection.
    return new Command(myCommandId, myBaseVersion, myResultVersion, operation);
  }

  @Override
  public String toString() {
    // Prints the id and the version step, for example "4->5"; the operation is left out.
    return "Command[" + myCommandId + ", " + myBaseVersion + "->" + myResultVersion + "]";
  }
}
