package jetbrains.ocelot.ot.commons.protocol.service;

import jetbrains.ocelot.ot.commons.protocol.io.Port;
import jetbrains.ocelot.ot.commons.protocol.json.JsonChannel;

/**
 * Client side of a named JSON service: opens the port that talks to it.
 */
public abstract class JsonServiceEndpoint {
  public abstract String getShortName();

  public abstract Port<JsonChannel, JsonChannel> openJsonPort();

  public void dispose() {
  }
}
