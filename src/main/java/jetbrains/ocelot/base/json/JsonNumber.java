package jetbrains.ocelot.base.json;

/**
 * A JSON number held as a double; a whole value prints without a fraction, e.g. 3 rather than 3.0.
 */
public final class JsonNumber extends JsonValue {
  private final double myValue;

  public JsonNumber(double value) {
    myValue = value;
  }

  public double getDoubleValue() {
    return myValue;
  }

  @Override
  public String toString() {
    long whole = (long) myValue;
    return whole == myValue ? String.valueOf(whole) : String.valueOf(myValue);
  }
}
