/*
 * subscribe stores a source and hooks its events to update, which rebuilds the combined load state
 * from all sources and fires only when the busy flag flips. update is synchronized and fires while
 * holding the lock, so handlers see the flips in order.
 */
package jetbrains.ocelot.ot.commons.busy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jetbrains.ocelot.base.observable.event.EventHandler;
import jetbrains.ocelot.base.registration.Registration;
import jetbrains.ocelot.ot.commons.ThreadSafeListeners;

/**
 * Watches several sources and fires a {@link BusyEvent} when the first turns busy and when the
 * last turns idle again.
 */
public class SimpleBusyObserver implements HasLoadState {
  private final String myName;
  private final List<HasLoadState> mySources = new CopyOnWriteArrayList<>();
  private final ThreadSafeListeners<EventHandler<? super BusyEvent>> myHandlers = new ThreadSafeListeners<>();
  private boolean myBusy;

  public SimpleBusyObserver(String name) {
    myName = name;
  }

  public void subscribe(HasLoadState source) {
    mySources.add(source);
    source.addHandler(event -> update());
    // Checked at once, so a source that is already busy when subscribed is counted without waiting
    // for its next event.
    update();
  }

  private synchronized void update() {
    boolean busy = getLoadState().isBusy();
    if (busy != myBusy) {
      myBusy = busy;
      myHandlers.fire(handler -> handler.onEvent(new BusyEvent(busy)));
    }
  }

  @Override
  public CompositeLoadState getLoadState() {
    // Sources that return a null state are left out, so they count as idle.
    List<LoadState> states = new ArrayList<>();
    for (HasLoadState source : mySources) {
      LoadState state = source.getLoadState();
      if (state != null) {
        states.add(state);
      }
    }
    return new CompositeLoadState(myName, states);
  }

  @Override
  public Registration addHandler(EventHandler<? super BusyEvent> handler) {
    return myHandlers.add(handler);
  }
}
