package jetbrains.ocelot.ot.model.ot.indexed;

/**
 * Of two replaces of one item, the server's stays, and the client's integrates it.
 */
public interface IndexedReplaceOperation<ModelT> extends IndexedOperation<ModelT> {
  @Override
  IndexedReplaceOperation<ModelT> changeIndex(int newIndex);

  /**
   * This replace rewritten to replace what a concurrent replace of the same item put in its place.
   */
  IndexedReplaceOperation<ModelT> integrate(IndexedReplaceOperation<ModelT> replaceOldItem);
}
