package jetbrains.ocelot.ot.model.protocol.server;

import jetbrains.ocelot.ot.model.entity.Entities;

/**
 * Ready-made unload strategies. This class is not instantiated.
 */
public final class UnloadStrategies {
  /**
   * Picks every root of the model.
   */
  public static UnloadStrategy unloadAll() {
    return Entities::getRootIds;
  }

  private UnloadStrategies() {
  }
}
