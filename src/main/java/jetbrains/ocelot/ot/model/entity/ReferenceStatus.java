package jetbrains.ocelot.ot.model.entity;

/**
 * Where the target of an entity reference stands for a loader.
 */
public enum ReferenceStatus {
  /**
   * Ordinals follow declaration order, so reordering changes ordinal() and compareTo.
   */
  LOADED,
  LOADING,
  NOT_LOADED
}
