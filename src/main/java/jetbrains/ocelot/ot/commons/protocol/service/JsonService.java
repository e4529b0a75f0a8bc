package jetbrains.ocelot.ot.commons.protocol.service;

import jetbrains.ocelot.base.function.Supplier;
import jetbrains.ocelot.ot.commons.protocol.ConnectionData;
import jetbrains.ocelot.ot.commons.protocol.io.Port;
import jetbrains.ocelot.ot.commons.protocol.json.JsonChannel;

/**
 * Server side of a named JSON service: hands out a port for each client connection.
 */
public abstract class JsonService {
  public abstract String getShortName();

  /**
   * JsonServiceContainer calls this once per connection and service, on that service's first
   * message.
   */
  protected abstract Supplier<Port<JsonChannel, JsonChannel>> jsonPortSupplier(ConnectionData connectionData);

  public void dispose() {
  }
}
