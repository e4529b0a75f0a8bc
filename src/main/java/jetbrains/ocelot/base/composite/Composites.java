package jetbrains.ocelot.base.composite;

import jetbrains.ocelot.base.function.Predicate;

/**
 * Walks up trees of {@link HasParent} nodes.
 */
public final class Composites {
  /**
   * Returns the value itself when it has no parent; a null value throws NullPointerException.
   */
  public static <ValueT extends HasParent<? extends ValueT>> ValueT root(ValueT value) {
    ValueT current = value;
    while (current.getParent() != null) {
      current = current.getParent();
    }
    return current;
  }

  /**
   * The nearest ancestor that fits, starting from the value itself if includeSelf; null if none.
   */
  public static <ValueT extends HasParent<? extends ValueT>> ValueT getClosestAncestor(ValueT value, boolean includeSelf, Predicate<ValueT> predicate) {
    // The value must be non-null even when includeSelf is false, since its parent is read.
    ValueT current = includeSelf ? value : value.getParent();
    while (current != null && !predicate.test(current)) {
      current = current.getParent();
    }
    return current;
  }

  private Composites() {
  }
}
