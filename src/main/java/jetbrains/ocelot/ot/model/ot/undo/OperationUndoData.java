/*
 * Holds an operation together with the undo stacks it affects; both values are set once by the
 * constructor and are returned unchanged by the getters, with no null checks.
 */
package jetbrains.ocelot.ot.model.ot.undo;

import jetbrains.ocelot.ot.model.ot.Operation;

/**
 * The undoable part of a command and the stacks it touches.
 */
public final class OperationUndoData<ModelT> {
  private final Operation<ModelT> myOperation;
  private final OperationUndoStacksData myStacksData;

  public OperationUndoData(Operation<ModelT> operation, OperationUndoStacksData stacksData) {
    myOperation = operation;
    myStacksData = stacksData;
  }

  public Operation<ModelT> getOperation() {
    return myOperation;
  }

  public OperationUndoStacksData getStacksData() {
    return myStacksData;
  }
}
