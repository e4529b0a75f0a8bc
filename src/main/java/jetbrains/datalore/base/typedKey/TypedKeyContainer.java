/*
 * Declares a heterogeneous store whose values are typed by their keys.
 */
package jetbrains.datalore.base.typedKey;

public interface TypedKeyContainer {
  <T> T get(TypedKey<T> typedKey);

  <T> T put(TypedKey<T> typedKey, T value);

  boolean contains(TypedKey<?> typedKey);
}
