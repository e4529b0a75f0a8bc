package jetbrains.ocelot.ot.model.ot.undo;

import jetbrains.ocelot.base.id.BaseId;

/**
 * Names one undo stack of a {@link MultipleStacksUndoManager}.
 */
public final class UndoStackId extends BaseId {
  public UndoStackId(String id) {
    // The id string goes to BaseId as is.
    super(id);
  }
}
