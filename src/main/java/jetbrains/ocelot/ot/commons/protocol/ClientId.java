package jetbrains.ocelot.ot.commons.protocol;

import jetbrains.ocelot.base.id.BaseId;

/**
 * Identifies one client instance; each new one is fresh.
 */
public class ClientId extends BaseId {
  public ClientId() {
  }
}
