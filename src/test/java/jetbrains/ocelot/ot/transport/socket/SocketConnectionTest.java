/*
 * Tests SocketConnection with a fake socket and a container that holds one service, and no server.
 * The socket factory lambda keeps the handler, so the test calls onOpen itself. The fake socket
 * writes each sent text, and then "closed", into one list, so the order of sends and close can be
 * checked.
 */
package jetbrains.ocelot.ot.transport.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import jetbrains.ocelot.base.function.Consumer;
import jetbrains.ocelot.base.json.JsonArray;
import jetbrains.ocelot.ot.commons.protocol.io.Port;
import jetbrains.ocelot.ot.commons.protocol.json.JsonChannel;
import jetbrains.ocelot.ot.commons.protocol.service.JsonServiceEndpoint;
import jetbrains.ocelot.ot.model.protocol.service.ServiceEndpointContainer;

public class SocketConnectionTest {
  /**
   * A service that sends while its connection closes, from another thread, finds the message
   * dropped, not a null socket.
   */
  @Test
  public void messageSentAfterDisposeIsDropped() {
    // Each text passed to the fake socket's send, in order, with "closed" added when it is closed.
    List<String> sent = new ArrayList<>();
    // Filled by the factory lambda, because a lambda cannot assign a local variable.
    List<SocketHandler> handler = new ArrayList<>();
    List<JsonChannel> output = new ArrayList<>();
    ServiceEndpointContainer container = new ServiceEndpointContainer();
    container.addService(new JsonServiceEndpoint() {
      @Override
      public String getShortName() {
        return "svc";
      }

      @Override
      public Port<JsonChannel, JsonChannel> openJsonPort() {
        return new Port<JsonChannel, JsonChannel>() {
          @Override
          public JsonChannel getInput() {
            // Incoming messages are ignored, since the test only sends.
            return message -> { };
          }

          @Override
          public void setOutput(JsonChannel channel, Consumer<Throwable> internalErrorHandler) {
            // The channel the service writes to. What goes into it is expected to reach the fake
            // socket's send.
            output.add(channel);
          }

          @Override
          public void dispose() {
          }
        };
      }
    });
    SocketConnection connection = new SocketConnection(new SocketConnection.ConnectionListener() {
      @Override
      public void onOpened() {
      }

      @Override
      public void onDisconnect(int code, String reason) {
      }

      @Override
      public void onError(Throwable t, boolean fatal) {
      }
    });
    // The factory must have run by the call to onOpen, or handler.get(0) would throw.
    connection.connect("ws://test", (url, socketHandler) -> {
      handler.add(socketHandler);
      return new Socket() {
        @Override
        public void connect() {
        }

        @Override
        public void close() {
          sent.add("closed");
        }

        @Override
        public void send(String msg) {
          sent.add(msg);
        }
      };
    }, container);
    // Opening is what gives the service its output channel. Before this, output is empty and
    // output.get(0) would throw.
    handler.get(0).onOpen();
    // Expected to reach send as a JSON array that starts with the service's short name, as the
    // check on "[\"svc\"" below shows.
    output.get(0).messageReceived(new JsonArray());
    connection.dispose();
    output.get(0).messageReceived(new JsonArray());
    // One message and then the close: the message sent after dispose reached neither send nor an
    // exception.
    assertEquals(2, sent.size());
    assertTrue(sent.get(0).startsWith("[\"svc\""));
    assertEquals("closed", sent.get(1));
  }
}
