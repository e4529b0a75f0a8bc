/*
 * Offers an OT server as a JSON service under a given short name. For each connection it returns a
 * supplier, not a port. Each call of that supplier opens a new client port on the server for the
 * connection's data, and wraps it to translate messages to JSON with its own server id compressor.
 */
package jetbrains.ocelot.ot.model.protocol.service;

import jetbrains.ocelot.base.function.Supplier;
import jetbrains.ocelot.ot.commons.protocol.ConnectionData;
import jetbrains.ocelot.ot.commons.protocol.io.Port;
import jetbrains.ocelot.ot.commons.protocol.json.JsonChannel;
import jetbrains.ocelot.ot.commons.protocol.service.JsonService;
import jetbrains.ocelot.ot.model.ot.persistence.id.DefaultServerIdCompressorSupplier;
import jetbrains.ocelot.ot.model.protocol.OtServer;
import jetbrains.ocelot.ot.model.protocol.json.OtChannelJsonPortWrapper;

/**
 * Serves an OT server under a short name: each connection gets a client port of the server,
 * carried as JSON.
 */
public class OtServerService extends JsonService {
  private final String myShortName;
  private final OtServer myServer;

  public OtServerService(String shortName, OtServer server) {
    myShortName = shortName;
    myServer = server;
  }

  @Override
  public String getShortName() {
    return myShortName;
  }

  @Override
  protected Supplier<Port<JsonChannel, JsonChannel>> jsonPortSupplier(ConnectionData connectionData) {
    // Each call of the supplier gets a new compressor and a new client port, so nothing is shared
    // between ports.
    return () -> new OtChannelJsonPortWrapper(myServer.openClientPort(connectionData), new DefaultServerIdCompressorSupplier().get());
  }
}
