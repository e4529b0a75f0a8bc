package jetbrains.ocelot.ot.model.ot.undo;

import jetbrains.ocelot.ot.model.ot.Operation;

/**
 * Tells which part of a command is undoable and which undo stacks the command edits or removes.
 */
public interface OperationUndoInspector<ModelT> {
  /**
   * Given a whole command, returns its undoable part and the stacks it edits or removes.
   */
  OperationUndoData<ModelT> inspect(Operation<ModelT> operation);
}
