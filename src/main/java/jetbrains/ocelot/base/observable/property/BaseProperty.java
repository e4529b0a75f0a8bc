package jetbrains.ocelot.base.observable.property;

import java.util.Objects;

import jetbrains.ocelot.base.observable.event.EventHandler;
import jetbrains.ocelot.base.observable.event.Listeners;
import jetbrains.ocelot.base.registration.Registration;

/**
 * Holds a value and tells its handlers when {@link #set} changes it; {@link #doSet} lets a
 * subclass store the new value elsewhere too.
 */
public abstract class BaseProperty<ValueT> implements Property<ValueT> {
  private final Listeners<EventHandler<? super PropertyChangeEvent<ValueT>>> myHandlers = new Listeners<>();
  private ValueT myValue;

  protected BaseProperty(ValueT initial) {
    myValue = initial;
  }

  protected abstract void doSet(ValueT value);

  @Override
  public String getPropExpr() {
    return getClass().getSimpleName();
  }

  @Override
  public ValueT get() {
    return myValue;
  }

  @Override
  public void set(ValueT value) {
    ValueT oldValue = get();
    if (Objects.equals(oldValue, value)) {
      return;
    }
    myValue = value;
    doSet(value);
    final PropertyChangeEvent<ValueT> event = new PropertyChangeEvent<>(oldValue, value);
    myHandlers.fire(handler -> handler.onEvent(event));
  }

  @Override
  public Registration addHandler(EventHandler<? super PropertyChangeEvent<ValueT>> handler) {
    return myHandlers.add(handler);
  }
}
