package jetbrains.ocelot.ot.model.ot.indexed;

/**
 * A remove is transformed against a replace of its item through integrate, never dropped for it.
 */
public interface IndexedRemoveOperation<ModelT> extends IndexedOperation<ModelT> {
  @Override
  IndexedRemoveOperation<ModelT> changeIndex(int newIndex);

  IndexedRemoveOperation<ModelT> integrate(IndexedAddOperation<ModelT> op);

  /**
   * This remove rewritten to remove what a concurrent replace of the same item put in its place.
   */
  IndexedRemoveOperation<ModelT> integrate(IndexedReplaceOperation<ModelT> replaceRemovedItem);
}
