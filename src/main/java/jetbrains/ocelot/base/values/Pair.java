/*
 * Immutable holder of two values, readable as public fields or through getters, with no equals or
 * hashCode override.
 */
package jetbrains.ocelot.base.values;

public final class Pair<FirstT, SecondT> {
  public final FirstT first;
  public final SecondT second;

  public Pair(FirstT first, SecondT second) {
    this.first = first;
    this.second = second;
  }

  public FirstT getFirst() {
    return first;
  }

  public SecondT getSecond() {
    return second;
  }
}
