package jetbrains.ocelot.base.observable.event;

import java.util.ArrayList;
import java.util.List;

import jetbrains.ocelot.base.function.Consumer;
import jetbrains.ocelot.base.registration.Registration;

/**
 * A list of listeners; {@link #fire} calls each one present when firing starts, in the order added.
 */
public class Listeners<ListenerT> {
  private final List<ListenerT> myListeners = new ArrayList<>();

  public Registration add(final ListenerT listener) {
    myListeners.add(listener);
    return new Registration() {
      @Override
      protected void doRemove() {
        myListeners.remove(listener);
      }
    };
  }

  public boolean isEmpty() {
    return myListeners.isEmpty();
  }

  public void fire(Consumer<? super ListenerT> caller) {
    for (ListenerT listener : new ArrayList<>(myListeners)) {
      caller.accept(listener);
    }
  }
}
