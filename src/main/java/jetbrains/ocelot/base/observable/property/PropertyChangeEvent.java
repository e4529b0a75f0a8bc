package jetbrains.ocelot.base.observable.property;

public class PropertyChangeEvent<ValueT> {
  private final ValueT myOldValue;
  private final ValueT myNewValue;

  public PropertyChangeEvent(ValueT oldValue, ValueT newValue) {
    myOldValue = oldValue;
    myNewValue = newValue;
  }

  public ValueT getOldValue() {
    return myOldValue;
  }

  public ValueT getNewValue() {
    return myNewValue;
  }
}
