package jetbrains.ocelot.ot.model.ot.indexed;

import jetbrains.ocelot.ot.model.ot.Operation;

/**
 * An operation on {@code getLength()} items of a list at {@code getIndex()}, changing the list size by
 * {@code getChange()}.
 */
public interface IndexedOperation<ModelT> extends Operation<ModelT> {
  int getIndex();

  int getLength();

  int getChange();

  /**
   * Transforms use this to move the operation past a concurrent add or remove.
   */
  IndexedOperation<ModelT> changeIndex(int newIndex);
}
