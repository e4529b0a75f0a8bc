package jetbrains.ocelot.base.composite;

/**
 * A node of a tree that knows its parent; the root's parent is null.
 */
public interface HasParent<ParentT> {
  /**
   * Null for a root; Composites walks these links until it meets null.
   */
  ParentT getParent();
}
