package jetbrains.ocelot.base.observable.property;

public interface WritableProperty<ValueT> {
  void set(ValueT value);
}
