/*
 * Runs a real RPC round trip through LoopbackSocket. A server-side OtRpcService serves
 * AccountSettingsServer, and a client RpcServiceEndpoint exposes AccountSettingsService, joined by
 * a SocketManager. The test closes every server-side connection itself, first with code 1001 and
 * then with the forbidden code. It reads the changes of connected() from a queue to see the
 * manager reconnect in the first case and stay down in the second.
 */
package jetbrains.ocelot.ot.transport.socket;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.junit.Test;

import jetbrains.datalore.platform.services.accountSettingsService.AccountSettingsService;
import jetbrains.datalore.platform.services.accountSettingsService.AccountSettingsServiceClientImpl;
import jetbrains.datalore.platform.services.accountSettingsService.AccountSettingsServicePersisters;
import jetbrains.ocelot.base.json.JsonObject;
import jetbrains.ocelot.ot.model.protocol.service.ServiceEndpointContainer;
import jetbrains.ocelot.ot.rpc.client.ClientRpcPersistentContext;
import jetbrains.ocelot.ot.rpc.client.java.JavaClientRpcPersistentContext;
import jetbrains.ocelot.ot.rpc.otservice.RpcServiceEndpoint;
import jetbrains.ocelot.ot.rpc.server.OtRpcService;
import jetbrains.ocelot.ot.rpc.server.ServerRpcPersistentContext;
import notebookserver.AccountSettingsServer;

import static jetbrains.ocelot.ot.transport.socket.LoopbackSocket.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SocketManagerTest {
  /**
   * connected() follows the socket: a dropped connection is opened again and its services go on,
   * and a close that forbids the client stops it.
   */
  @Test
  public void reconnectsAfterDropAndStopsWhenForbidden() throws Exception {
    AccountSettingsServer accounts = new AccountSettingsServer();
    OtRpcService rpc = new OtRpcService(ServerRpcPersistentContext.newInstance());
    rpc.register(accounts);

    // The client context registers the same persisters as the server, so both sides can read the
    // service's values.
    ClientRpcPersistentContext context = new JavaClientRpcPersistentContext();
    AccountSettingsServicePersisters.register(context);
    RpcServiceEndpoint endpoint = new RpcServiceEndpoint(context);
    endpoint.getServiceContainer().register(AccountSettingsService.class, new AccountSettingsServiceClientImpl());
    ServiceEndpointContainer container = new ServiceEndpointContainer();
    container.addService(endpoint);
    // A proxy whose calls go through the endpoint and over the socket.
    AccountSettingsService service = endpoint.getServiceContainer().getService(AccountSettingsService.class);

    try (LoopbackSocket socket = new LoopbackSocket(Collections.singletonList(rpc), new JsonObject())) {
      // "ann" goes into the URL's user parameter. The server names the account by it, so the id
      // from getUser shows whom the connection acts for.
      SocketManager manager = socket.connect(container, "ann");
      // Holds each new value of connected() in order. Each poll takes the next change, waiting at
      // most the timeout.
      BlockingQueue<Boolean> changes = new LinkedBlockingQueue<>();
      manager.connected().addHandler(event -> changes.add(event.getNewValue()));
      assertEquals(true, changes.poll(LoopbackSocket.TIMEOUT_SECONDS, TimeUnit.SECONDS));
      assertEquals("ann", await(service.getUser()).getId());

      // 1001 is the WebSocket "going away" close code. The manager is expected to drop to false
      // and then come back to true.
      closeAll(socket, 1001);
      assertEquals(false, changes.poll(LoopbackSocket.TIMEOUT_SECONDS, TimeUnit.SECONDS));
      assertEquals(true, changes.poll(LoopbackSocket.TIMEOUT_SECONDS, TimeUnit.SECONDS));
      // The same call works after the reconnect, with nothing registered again.
      assertEquals("ann", await(service.getUser()).getId());

      CountDownLatch reopened = new CountDownLatch(1);
      // The test takes any change of the container's config as a sign that a new connection was
      // opened.
      container.config().addHandler(event -> reopened.countDown());
      closeAll(socket, SocketConstants.FORBIDDEN_ERROR_CODE);
      assertEquals(false, changes.poll(LoopbackSocket.TIMEOUT_SECONDS, TimeUnit.SECONDS));
      // Waits three reconnect delays, so that a retry scheduled after the forbidden close would
      // have had time to run.
      assertFalse(reopened.await(3 * SocketManager.RECONNECT_DELAY, TimeUnit.MILLISECONDS));
      assertTrue(socket.server().getConnections().isEmpty());
    }
  }

  /**
   * Closes from the server side, each connection with the given code and reason "test", so the
   * client sees a close by the server.
   */
  private static void closeAll(LoopbackSocket socket, int code) {
    for (WebSocket connection : socket.server().getConnections()) {
      connection.close(code, "test");
    }
  }
}
