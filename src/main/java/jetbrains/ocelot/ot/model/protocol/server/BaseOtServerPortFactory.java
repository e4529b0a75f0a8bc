package jetbrains.ocelot.ot.model.protocol.server;

import jetbrains.ocelot.ot.commons.protocol.ConnectionData;

/**
 * Makes the port of a server for one client connection.
 */
public interface BaseOtServerPortFactory {
  /**
   * Makes the port bound to one connection; the loading policy decides what it may load.
   */
  BaseOtServerPort createPort(OtPortServer server, ConnectionData connectionData, LoadingPolicy loadingPolicy, TimeSupplier timeSupplier);
}
