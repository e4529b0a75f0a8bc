package jetbrains.ocelot.ot.transport.socket;

import jetbrains.ocelot.base.registration.throwableHandlers.ThrowableHandlers;

/**
 * Receives socket events. Each public entry point runs the matching subclass hook and passes any
 * Throwable it throws to the shared ThrowableHandlers instance, so a failing hook never propagates
 * into the socket implementation that raised the event. Subclasses implement only the do* hooks,
 * because the entry points are final.
 */
public abstract class SocketHandler {
  protected abstract void doOnClose(int code, String reason);

  protected abstract void doOnError();

  protected abstract void doOnMessage(String message);

  protected abstract void doOnOpen();

  public final void onClose(int code, String reason) {
    try {
      doOnClose(code, reason);
    } catch (Throwable t) {
      ThrowableHandlers.getInstance().handle(t);
    }
  }

  public final void onError() {
    try {
      doOnError();
    } catch (Throwable t) {
      ThrowableHandlers.getInstance().handle(t);
    }
  }

  public final void onMessage(String message) {
    try {
      doOnMessage(message);
    } catch (Throwable t) {
      ThrowableHandlers.getInstance().handle(t);
    }
  }

  public final void onOpen() {
    try {
      doOnOpen();
    } catch (Throwable t) {
      ThrowableHandlers.getInstance().handle(t);
    }
  }
}
