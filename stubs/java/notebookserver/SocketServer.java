/*
 * Stands in for the notebook server's WebSocket endpoint, which is not part of this repository:
 * it listens on a loopback port and hands each connection to the project's own server side of the
 * services socket (JsonServiceContainer).
 */
package notebookserver;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import jetbrains.ocelot.base.persister.Persister;
import jetbrains.ocelot.ot.commons.protocol.ConnectionData;
import jetbrains.ocelot.ot.commons.protocol.ConnectionId;
import jetbrains.ocelot.ot.commons.protocol.Credentials;
import jetbrains.ocelot.ot.commons.protocol.io.Port;
import jetbrains.ocelot.ot.commons.protocol.service.JsonServiceContainer;
import jetbrains.ocelot.ot.model.protocol.service.ServiceContainerChannel;
import jetbrains.ocelot.ot.model.protocol.service.ServiceContainerMessage;
import jetbrains.ocelot.ot.model.protocol.service.ServiceContainerMessagePersister;

/**
 * A connection's url names its client ({@code clientId}, which becomes the connection id) and may
 * name its user ({@code user}); without one the connection is anonymous.
 */
public class SocketServer extends WebSocketServer {
  private static final Logger LOG = Logger.getLogger(SocketServer.class.getName());
  private static final Persister<ServiceContainerMessage> PERSISTER = new ServiceContainerMessagePersister();

  private final JsonServiceContainer myServices;
  private final CountDownLatch myStarted = new CountDownLatch(1);

  /**
   * Port 0 takes any free port; {@link #getPort()} tells which once started.
   */
  public SocketServer(int port, JsonServiceContainer services) {
    super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    myServices = services;
    setReuseAddr(true);
  }

  public void startAndWait() throws InterruptedException {
    start();
    myStarted.await();
  }

  @Override
  public void onStart() {
    myStarted.countDown();
  }

  @Override
  public void onOpen(WebSocket conn, ClientHandshake handshake) {
    String clientId = parameter(handshake.getResourceDescriptor(), "clientId");
    String user = parameter(handshake.getResourceDescriptor(), "user");
    ConnectionId connectionId = new ConnectionId(clientId != null ? clientId : conn.getRemoteSocketAddress().toString());
    Port<ServiceContainerChannel, ServiceContainerChannel> port = myServices.openPort(new ConnectionData(connectionId, user != null ? new Credentials(user) : Credentials.ANONYMOUS));
    conn.setAttachment(port);
    port.setOutput(message -> conn.send(PERSISTER.serialize(message)), t -> {
      LOG.log(Level.WARNING, "Closing connection " + connectionId, t);
      conn.close(1011, String.valueOf(t));
    });
  }

  @Override
  public void onMessage(WebSocket conn, String message) {
    Port<ServiceContainerChannel, ServiceContainerChannel> port = conn.getAttachment();
    port.getInput().messageReceived(PERSISTER.deserialize(message));
  }

  @Override
  public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    Port<ServiceContainerChannel, ServiceContainerChannel> port = conn.getAttachment();
    if (port != null) {
      port.dispose();
    }
  }

  @Override
  public void onError(WebSocket conn, Exception ex) {
    LOG.log(Level.WARNING, "Socket error", ex);
  }

  private static String parameter(String resource, String name) {
    int query = resource.indexOf('?');
    for (String pair : resource.substring(query + 1).split("&")) {
      if (query >= 0 && pair.startsWith(name + "=")) {
        return pair.substring(name.length() + 1);
      }
    }
    return null;
  }
}
