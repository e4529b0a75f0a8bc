package jetbrains.ocelot.ot.commons.protocol.service;

import jetbrains.ocelot.base.function.Consumer;
import jetbrains.ocelot.base.json.JsonArray;
import jetbrains.ocelot.ot.commons.protocol.ConnectionData;
import jetbrains.ocelot.ot.commons.protocol.io.Port;
import jetbrains.ocelot.ot.commons.protocol.json.JsonChannel;

/**
 * Opens JSON ports as the socket host does and joins a client port to a server port in-process.
 */
public final class JsonServiceHost {
  public static Port<JsonChannel, JsonChannel> openClient(JsonServiceEndpoint endpoint) {
    return endpoint.openJsonPort();
  }

  public static Port<JsonChannel, JsonChannel> openServer(JsonService service, ConnectionData connection) {
    return service.jsonPortSupplier(connection).get();
  }

  /**
   * The server's output is set first, so calls the client queued find the server ready; the wire
   * sees each call on its way to the server.
   */
  public static void join(Port<JsonChannel, JsonChannel> client, Port<JsonChannel, JsonChannel> server, Consumer<JsonArray> wire) {
    Consumer<Throwable> fail = t -> {
      throw new AssertionError(t);
    };
    server.setOutput(client.getInput(), fail);
    client.setOutput(message -> {
      wire.accept(message);
      server.getInput().messageReceived(message);
    }, fail);
  }

  private JsonServiceHost() {
  }
}
