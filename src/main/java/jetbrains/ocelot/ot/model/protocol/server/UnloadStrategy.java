package jetbrains.ocelot.ot.model.protocol.server;

import java.util.Collection;

import jetbrains.ocelot.ot.model.entity.EntityContext;
import jetbrains.ocelot.ot.model.entity.EntityId;

/**
 * Picks the roots of a model to unload; null means none.
 */
public interface UnloadStrategy {
  /**
   * Only picks ids; the strategy does not unload anything itself.
   */
  Collection<EntityId> getRootsToUnload(EntityContext model);
}
