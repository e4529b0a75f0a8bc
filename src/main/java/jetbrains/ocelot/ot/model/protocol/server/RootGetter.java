package jetbrains.ocelot.ot.model.protocol.server;

import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityId;

/**
 * Gives a root of a server, restoring it from storage when it is not loaded.
 */
public interface RootGetter {
  Async<Entity> getRoot(EntityId rootId);

  /**
   * The timeout is in milliseconds and is set on the getter as a whole.
   */
  void setTimeout(int timeoutMillis);
}
