package jetbrains.ocelot.ot.model.protocol.server;

import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityId;

/**
 * Told how each load of a root from storage and each unload of a root ends.
 */
public interface LoadUnloadListener {
  /**
   * An unload ended without removing the root because it is busy.
   */
  void onUnloadBusyRoot(EntityId rootId);

  void onUnloadNotLoadedRoot(EntityId rootId);

  void onUnloadSuccess(EntityId rootId);

  void onLoadSuccess(EntityId rootId, Entity root);

  /**
   * Loading from storage gave no root for the id.
   */
  void onLoadNullRoot(EntityId rootId);
}
