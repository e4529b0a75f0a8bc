/*
 * One shared instance, reached through getInstance, sends each throwable given to handle to a
 * java.util.logging logger at SEVERE level, with its stack trace.
 */
package jetbrains.ocelot.base.registration.throwableHandlers;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Where errors go that nobody waits for: they are logged.
 */
public final class ThrowableHandlers {
  private static final ThrowableHandlers INSTANCE = new ThrowableHandlers();
  private static final Logger LOG = Logger.getLogger(ThrowableHandlers.class.getName());

  public static ThrowableHandlers getInstance() {
    return INSTANCE;
  }

  public void handle(Throwable t) {
    LOG.log(Level.SEVERE, "Unhandled error", t);
  }

  private ThrowableHandlers() {
  }
}
