package jetbrains.ocelot.base.observable.property;

/**
 * A property that keeps its value in memory.
 */
public class ValueProperty<ValueT> extends BaseProperty<ValueT> {
  public ValueProperty() {
    this(null);
  }

  public ValueProperty(ValueT initial) {
    super(initial);
  }

  @Override
  protected void doSet(ValueT value) {
  }
}
