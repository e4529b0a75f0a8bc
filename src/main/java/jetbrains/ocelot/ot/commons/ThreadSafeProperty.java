package jetbrains.ocelot.ot.commons;

import java.util.Objects;

import jetbrains.ocelot.base.observable.event.EventHandler;
import jetbrains.ocelot.base.observable.property.Property;
import jetbrains.ocelot.base.observable.property.PropertyChangeEvent;
import jetbrains.ocelot.base.registration.Registration;

/**
 * A property that may be read and set from any thread. Handlers run on the setting thread, outside
 * the lock, so a handler may take other locks.
 */
public class ThreadSafeProperty<ValueT> implements Property<ValueT> {
  private final ThreadSafeListeners<EventHandler<? super PropertyChangeEvent<ValueT>>> myHandlers = new ThreadSafeListeners<>();
  private ValueT myValue;

  public ThreadSafeProperty(ValueT initial) {
    myValue = initial;
  }

  @Override
  public String getPropExpr() {
    // Calls get, so it takes the lock.
    return "threadSafe(" + get() + ")";
  }

  @Override
  public synchronized ValueT get() {
    return myValue;
  }

  @Override
  public void set(ValueT value) {
    ValueT oldValue;
    synchronized (this) {
      oldValue = myValue;
      // Equal values fire nothing, so setting the same value twice gives one event.
      if (Objects.equals(oldValue, value)) {
        return;
      }
      myValue = value;
    }
    // Built and fired outside the lock; concurrent sets may reach handlers in a different order
    // than they were applied.
    PropertyChangeEvent<ValueT> event = new PropertyChangeEvent<>(oldValue, value);
    myHandlers.fire(handler -> handler.onEvent(event));
  }

  @Override
  public Registration addHandler(EventHandler<? super PropertyChangeEvent<ValueT>> handler) {
    return myHandlers.add(handler);
  }
}
