/*
 * Base server that runs a fixed lifecycle. start, close and kill are final: each sets a flag,
 * notifies registered listeners and calls the subclass hook. On start the hook runs before
 * listeners hear onStart, while on close and kill listeners are told first and the hook runs
 * after. Listeners added after any of these events are still registered, but a warning with a
 * stack trace is logged.
 */
package jetbrains.ocelot.ot.model.protocol.server;

import java.util.logging.Level;
import java.util.logging.Logger;

import jetbrains.ocelot.base.registration.Registration;
import jetbrains.ocelot.ot.commons.ThreadSafeListeners;
import jetbrains.ocelot.ot.model.protocol.OtServer;

public abstract class AbstractOtServer implements OtServer {
  private static final Logger LOG = Logger.getLogger(AbstractOtServer.class.getName());

  /**
   * Read and written only inside the two synchronized helpers; it is only ever set to true.
   */
  private boolean myLifecycleEventHappened = false;
  private final ThreadSafeListeners<LifecycleListener> myListeners = new ThreadSafeListeners<>();

  @Override
  public final void start() {
    // The flag is set even if doStart then throws, in which case onStart is not fired.
    setLifecycleStateFlag();
    doStart();
    myListeners.fire(l -> l.onStart());
  }

  @Override
  public final void close() {
    setLifecycleStateFlag();
    myListeners.fire(l -> l.onClose());
    doClose();
  }

  @Override
  public final void kill() {
    setLifecycleStateFlag();
    myListeners.fire(l -> l.onKill());
    doKill();
  }

  @Override
  public final Registration addLifecycleListener(LifecycleListener listener) {
    checkLifecycleState();
    return myListeners.add(listener);
  }

  private synchronized void checkLifecycleState() {
    if (myLifecycleEventHappened) {
      // The new RuntimeException only records the caller's stack trace in the log; nothing is
      // thrown.
      LOG.log(Level.WARNING, "Add lifecycle listener after lifecycle event(s) happened", new RuntimeException());
    }
  }

  private synchronized void setLifecycleStateFlag() {
    myLifecycleEventHappened = true;
  }

  protected abstract void doStart();
  protected abstract void doClose();
  protected abstract void doKill();
}
