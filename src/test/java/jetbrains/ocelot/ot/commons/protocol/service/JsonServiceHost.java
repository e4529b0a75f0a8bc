package jetbrains.ocelot.ot.commons.protocol.service;

import jetbrains.ocelot.base.function.Consumer;
import jetbrains.ocelot.base.function.Supplier;
import jetbrains.ocelot.base.json.JsonArray;
import jetbrains.ocelot.ot.commons.protocol.ConnectionData;
import jetbrains.ocelot.ot.commons.protocol.io.Port;
import jetbrains.ocelot.ot.commons.protocol.json.JsonChannel;

/**
 * Opens JSON ports as the socket host does and joins a client port to a server port in-process,
 * or records what a service receives over a socket.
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
    // Any internal error on either side fails the test at once.
    Consumer<Throwable> fail = t -> {
      throw new AssertionError(t);
    };
    // Server replies go straight to the client's input, so the wire never sees them.
    server.setOutput(client.getInput(), fail);
    // The wire sees each client message before the server handles it.
    client.setOutput(message -> {
      wire.accept(message);
      server.getInput().messageReceived(message);
    }, fail);
  }

  /**
   * The service, with each message that its connections receive seen by the wire first.
   */
  public static JsonService recording(JsonService service, Consumer<JsonArray> wire) {
    // Name and ports are delegated; only each port's input is wrapped.
    return new JsonService() {
      @Override
      public String getShortName() {
        return service.getShortName();
      }

      @Override
      protected Supplier<Port<JsonChannel, JsonChannel>> jsonPortSupplier(ConnectionData connectionData) {
        return () -> {
          Port<JsonChannel, JsonChannel> port = service.jsonPortSupplier(connectionData).get();
          return new Port<JsonChannel, JsonChannel>() {
            @Override
            public JsonChannel getInput() {
              // A fresh channel is made on each call; the wire sees a message before the wrapped
              // port does.
              return message -> {
                wire.accept(message);
                port.getInput().messageReceived(message);
              };
            }

            @Override
            public void setOutput(JsonChannel output, Consumer<Throwable> internalErrorHandler) {
              port.setOutput(output, internalErrorHandler);
            }

            @Override
            public void dispose() {
              port.dispose();
            }
          };
        };
      }
    };
  }

  /**
   * Only the static methods are used; no instance is ever made.
   */
  private JsonServiceHost() {
  }
}
