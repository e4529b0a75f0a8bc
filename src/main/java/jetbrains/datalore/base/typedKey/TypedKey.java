package jetbrains.datalore.base.typedKey;

/**
 * A named key for values of type T; keys are equal only to themselves.
 */
public final class TypedKey<T> {
  private final String myName;

  /**
   * The name is used only by toString; two keys with the same name are still different.
   */
  public TypedKey(String name) {
    myName = name;
  }

  @Override
  public String toString() {
    return myName;
  }
}
