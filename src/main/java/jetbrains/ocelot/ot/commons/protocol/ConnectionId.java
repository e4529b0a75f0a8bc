package jetbrains.ocelot.ot.commons.protocol;

import jetbrains.ocelot.base.id.BaseId;

/**
 * Identifies one client connection to a server.
 */
public class ConnectionId extends BaseId {
  public ConnectionId(String id) {
    super(id);
  }
}
