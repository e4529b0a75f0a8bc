/*
 * Each read fetches and deserializes the current string from the model, so no value is cached
 * here. set compares serialized strings, then writes while a flag is raised, then fires once
 * itself. The flag makes the model's own notice, which arrives through changed during the write,
 * get dropped instead of fired a second time.
 */
package jetbrains.ocelot.ot.model.wrapper;

import java.util.Objects;

import jetbrains.ocelot.base.function.Consumer;
import jetbrains.ocelot.base.function.Supplier;
import jetbrains.ocelot.base.observable.event.EventHandler;
import jetbrains.ocelot.base.observable.event.Listeners;
import jetbrains.ocelot.base.observable.property.Property;
import jetbrains.ocelot.base.observable.property.PropertyChangeEvent;
import jetbrains.ocelot.base.persister.Persister;
import jetbrains.ocelot.base.registration.Registration;

/**
 * A property kept as a string in the model through a persister. A set through it is told to the
 * handlers by itself; a change made elsewhere comes in through {@link #changed}.
 */
final class StoredProperty<ValueT> implements Property<ValueT> {
  private final Object myId;
  private final Persister<ValueT> myPersister;
  private final Supplier<String> myRead;
  private final Consumer<String> myWrite;
  private final Listeners<EventHandler<? super PropertyChangeEvent<ValueT>>> myHandlers = new Listeners<>();
  /**
   * True only while set is writing; changed drops every notice that comes in during that window.
   */
  private boolean mySetting;

  StoredProperty(Object id, Persister<ValueT> persister, Supplier<String> read, Consumer<String> write) {
    myId = id;
    myPersister = persister;
    myRead = read;
    myWrite = write;
  }

  @Override
  public String getPropExpr() {
    return "stored(" + myId + ")";
  }

  @Override
  public ValueT get() {
    return myPersister.deserialize(myRead.get());
  }

  @Override
  public void set(ValueT value) {
    String old = myRead.get();
    String serialized = myPersister.serialize(value);
    // Serialized forms are compared, so values that serialize alike count as equal and cause no
    // write and no event.
    if (Objects.equals(old, serialized)) {
      return;
    }
    mySetting = true;
    try {
      myWrite.accept(serialized);
    } finally {
      mySetting = false;
    }
    fire(old, serialized);
  }

  void changed(String oldValue, String newValue) {
    if (!mySetting) {
      fire(oldValue, newValue);
    }
  }

  private void fire(String oldValue, String newValue) {
    // Both ends are deserialized from the strings, so handlers see values as the persister reads
    // them, not the object passed to set.
    PropertyChangeEvent<ValueT> event = new PropertyChangeEvent<>(myPersister.deserialize(oldValue), myPersister.deserialize(newValue));
    myHandlers.fire(h -> h.onEvent(event));
  }

  @Override
  public Registration addHandler(EventHandler<? super PropertyChangeEvent<ValueT>> handler) {
    return myHandlers.add(handler);
  }
}
