package jetbrains.ocelot.ot.commons;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jetbrains.ocelot.base.function.Consumer;
import jetbrains.ocelot.base.registration.Registration;

/**
 * Listeners that may be added, removed and fired from any thread; a fire reaches the listeners
 * present when it starts.
 */
public class ThreadSafeListeners<ListenerT> {
  /**
   * Copy-on-write: a fire walks a snapshot, so adds and removes during a fire do not change who it
   * reaches.
   */
  private final List<ListenerT> myListeners = new CopyOnWriteArrayList<>();

  public Registration add(final ListenerT listener) {
    myListeners.add(listener);
    return new Registration() {
      @Override
      protected void doRemove() {
        // Removes one equal entry; a listener added twice needs both registrations removed.
        myListeners.remove(listener);
      }
    };
  }

  public void fire(Consumer<? super ListenerT> caller) {
    for (ListenerT listener : myListeners) {
      caller.accept(listener);
    }
  }
}
