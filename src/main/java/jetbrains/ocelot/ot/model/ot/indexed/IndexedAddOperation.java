package jetbrains.ocelot.ot.model.ot.indexed;

public interface IndexedAddOperation<ModelT> extends IndexedOperation<ModelT> {
  /**
   * Shifting an add keeps it an add, so its priority still counts.
   */
  @Override
  IndexedAddOperation<ModelT> changeIndex(int newIndex);

  /**
   * Of two concurrent adds at one index, the one with the higher priority goes first.
   */
  Priority getPriority();
}
