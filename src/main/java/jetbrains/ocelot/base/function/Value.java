package jetbrains.ocelot.base.function;

/**
 * A mutable holder of one value, for lambdas that must change a local.
 */
public final class Value<ValueT> implements Supplier<ValueT> {
  private ValueT myValue;

  public Value() {
  }

  public Value(ValueT value) {
    myValue = value;
  }

  @Override
  public ValueT get() {
    return myValue;
  }

  public void set(ValueT value) {
    myValue = value;
  }
}
