package jetbrains.ocelot.ot.commons.busy;

import jetbrains.ocelot.base.observable.event.EventHandler;
import jetbrains.ocelot.base.registration.Registration;

/**
 * Something whose load can be read, and that fires a {@link BusyEvent} when it turns busy or idle.
 */
public interface HasLoadState {
  /**
   * SimpleBusyObserver skips a null state when combining sources.
   */
  LoadState getLoadState();

  Registration addHandler(EventHandler<? super BusyEvent> handler);
}
