package jetbrains.ocelot.ot.model.ot.indexed;

import jetbrains.ocelot.ot.model.ot.NopOperation;
import jetbrains.ocelot.ot.model.ot.Operation;

/**
 * Transforms one single-item list operation through a concurrent one: indices at or after an add, or after a
 * remove, shift by its change; an item removed by both sides is removed once; a removed item wins over a replace,
 * and of two replaces of one item the server's wins.
 */
public class IndexedOperationTransformer<ModelT> {
  /**
   * Returns other as it must run after self. Server tells whether self is the server's operation.
   */
  public Operation<ModelT> transform(IndexedOperation<ModelT> self, IndexedOperation<ModelT> other, boolean server) {
    int index = self.getIndex();
    int otherIndex = other.getIndex();
    if (self instanceof IndexedAddOperation) {
      // At equal indices, other shifts past another add only if self goes first. A non-add at
      // self's index always shifts past the inserted item.
      boolean shift = otherIndex > index || otherIndex == index
          && (!(other instanceof IndexedAddOperation) || addsFirst((IndexedAddOperation<ModelT>) self, (IndexedAddOperation<ModelT>) other, server));
      return shift ? other.changeIndex(otherIndex + self.getChange()) : other;
    }
    if (self instanceof IndexedRemoveOperation) {
      if (otherIndex > index) {
        return other.changeIndex(otherIndex + self.getChange());
      }
      // When other is at the removed index, an add still goes there, but anything else has lost
      // its item.
      return otherIndex < index || other instanceof IndexedAddOperation ? other : new NopOperation<>();
    }
    // A replace clashes only with a remove or replace of its own item.
    if (otherIndex != index || other instanceof IndexedAddOperation) {
      return other;
    }
    IndexedReplaceOperation<ModelT> replace = (IndexedReplaceOperation<ModelT>) self;
    if (other instanceof IndexedRemoveOperation) {
      return ((IndexedRemoveOperation<ModelT>) other).integrate(replace);
    }
    // The server's replace wins; otherwise other replaces what self put in.
    return server ? new NopOperation<>() : ((IndexedReplaceOperation<ModelT>) other).integrate(replace);
  }

  /**
   * compareTo follows declaration order, so HIGH comes before LOW and the higher priority goes
   * first.
   */
  private boolean addsFirst(IndexedAddOperation<ModelT> self, IndexedAddOperation<ModelT> other, boolean server) {
    if (self.getPriority() != other.getPriority()) {
      return self.getPriority().compareTo(other.getPriority()) < 0;
    }
    return server;
  }
}
