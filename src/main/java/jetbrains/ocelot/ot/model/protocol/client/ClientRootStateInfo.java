package jetbrains.ocelot.ot.model.protocol.client;

import jetbrains.ocelot.ot.model.entity.EntityId;

/**
 * What a client knows of one root: the server version its model stands on and whether it is
 * being reconnected.
 */
public interface ClientRootStateInfo {
  EntityId getRootId();

  int getVersion();

  boolean isReconnecting();
}
