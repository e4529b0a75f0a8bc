package jetbrains.ocelot.ot.model.entity;

import jetbrains.ocelot.ot.model.entity.ot.RootOperation;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.OperationContainer;
import jetbrains.ocelot.ot.model.ot.targeted.TargetedOperation;

/**
 * Finds the root that a context operation works on. An operation is a valid transaction when all
 * its root operations name one root; the root id is null when it names none.
 */
public class OperationRootIdInfo {
  /**
   * Null until a root operation is seen. After an error it still holds the first root found.
   */
  private EntityId myRootId;
  private String myErrorMessage;

  public OperationRootIdInfo(Operation<EntityContext> operation) {
    visit(operation);
  }

  private void visit(Operation<?> op) {
    // Stops at the first conflict, so the message names only two roots.
    if (myErrorMessage != null) return;
    if (op instanceof RootOperation) {
      EntityId rootId = ((RootOperation) op).getRootId();
      if (myRootId == null) {
        myRootId = rootId;
      } else if (!myRootId.equals(rootId)) {
        myErrorMessage = "operation changes several roots: '" + myRootId + "', '" + rootId + "'";
      }
    } else if (op instanceof OperationContainer && !(op instanceof TargetedOperation)) {
      for (Operation<?> part : ((OperationContainer<?>) op).getOperations()) {
        visit(part);
      }
    }
  }

  public boolean isValidTransaction() {
    return myErrorMessage == null;
  }

  public String getErrorMessage() {
    return myErrorMessage;
  }

  public EntityId getRootId() {
    return myRootId;
  }
}
