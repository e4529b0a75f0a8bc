/*
 * Collects edited and removed undo stack ids through chained add calls, then produces an
 * OperationUndoStacksData from them.
 */
package jetbrains.ocelot.ot.model.ot.undo;

import java.util.LinkedHashSet;
import java.util.Set;

public final class OperationUndoStacksDataBuilder {
  /**
   * Insertion-ordered and duplicate-free: adding an id twice keeps its first position.
   */
  private final Set<UndoStackId> myEdited = new LinkedHashSet<>();
  private final Set<UndoStackId> myRemoved = new LinkedHashSet<>();

  public OperationUndoStacksDataBuilder addToEditedStackIds(UndoStackId id) {
    myEdited.add(id);
    return this;
  }

  public OperationUndoStacksDataBuilder addToRemovedStackIds(UndoStackId id) {
    myRemoved.add(id);
    return this;
  }

  public OperationUndoStacksData build() {
    // Both sets are copied, so filling the builder further leaves data already built unchanged.
    return new OperationUndoStacksData(new LinkedHashSet<>(myEdited), new LinkedHashSet<>(myRemoved));
  }
}
