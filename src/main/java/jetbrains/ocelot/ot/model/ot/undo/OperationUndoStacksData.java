package jetbrains.ocelot.ot.model.ot.undo;

import java.util.Set;

/**
 * The stacks a command edits, which get its undo, and those it removes, whose history goes.
 */
public final class OperationUndoStacksData {
  private final Set<UndoStackId> myEditedStackIds;
  private final Set<UndoStackId> myRemovedStackIds;

  /**
   * Package-private, so code outside the package gets instances only from the builder, which
   * passes fresh sets.
   */
  OperationUndoStacksData(Set<UndoStackId> editedStackIds, Set<UndoStackId> removedStackIds) {
    myEditedStackIds = editedStackIds;
    myRemovedStackIds = removedStackIds;
  }

  /**
   * The set is returned as held, so a change to it shows in this object.
   */
  public Set<UndoStackId> getEditedStackIds() {
    return myEditedStackIds;
  }

  public Set<UndoStackId> getRemovedStackIds() {
    return myRemovedStackIds;
  }
}
