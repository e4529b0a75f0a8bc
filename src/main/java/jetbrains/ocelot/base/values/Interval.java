package jetbrains.ocelot.base.values;

/**
 * The integers from the lower bound to the upper bound.
 */
public final class Interval {
  private final int myLowerBound;
  private final int myUpperBound;

  /**
   * Both bounds are kept as given and are included; lower is not required to be at most upper.
   */
  public Interval(int lowerBound, int upperBound) {
    myLowerBound = lowerBound;
    myUpperBound = upperBound;
  }

  public int getLowerBound() {
    return myLowerBound;
  }

  public int getUpperBound() {
    return myUpperBound;
  }

  @Override
  public String toString() {
    return "[" + myLowerBound + ", " + myUpperBound + "]";
  }
}
