package jetbrains.ocelot.ot.transport.socket;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.base.edt.server.ExecutorEdtManager;
import jetbrains.ocelot.base.json.JsonObject;
import jetbrains.ocelot.base.observable.property.ReadableProperty;
import jetbrains.ocelot.base.registration.Registration;
import jetbrains.ocelot.ot.commons.protocol.ClientId;
import jetbrains.ocelot.ot.commons.protocol.service.JsonService;
import jetbrains.ocelot.ot.commons.protocol.service.JsonServiceContainer;
import jetbrains.ocelot.ot.model.protocol.service.ServiceEndpointContainer;
import notebookexample.JdkSocketFactory;
import notebookserver.SocketServer;

/**
 * The stand-in's socket server with some services, on a loopback port that the {@code test.socket.port}
 * property names (any free one by default), and client stacks connected to it; closing stops them
 * all.
 */
public class LoopbackSocket implements AutoCloseable {
  /**
   * Each await and poll waits at most this many seconds and then fails with a TimeoutException, so
   * a stuck connection fails the test instead of hanging it.
   */
  public static final int TIMEOUT_SECONDS = 20;

  private final SocketServer myServer;
  private final List<SocketManager> myManagers = new ArrayList<>();
  private final List<ExecutorEdtManager> myEdtManagers = new ArrayList<>();

  public LoopbackSocket(List<? extends JsonService> services, JsonObject settings) throws InterruptedException {
    // Port 0, the default when the property is unset or not a number, makes the system pick a free
    // port; getPort() then gives the real one.
    myServer = new SocketServer(Integer.getInteger("test.socket.port", 0), new JsonServiceContainer(services, settings));
    myServer.startAndWait();
  }

  public SocketServer server() {
    return myServer;
  }

  /**
   * A started socket manager of the container, whose connections act for the user if one is given.
   */
  public SocketManager connect(ServiceEndpointContainer container, String user) {
    return connect(container, user, new ExecutorEdtManager("client"));
  }

  /**
   * The same on the given thread, which is finished on close.
   */
  public SocketManager connect(ServiceEndpointContainer container, String user, ExecutorEdtManager edtManager) {
    // The user goes into the query unencoded, so the id needs to be URL-safe. A null user gives a
    // URL with no query at all.
    String url = "ws://127.0.0.1:" + myServer.getPort() + "/socket" + (user == null ? "" : "?user=" + user);
    SocketManager manager = new SocketManager(container, url, new JdkSocketFactory(), edtManager.getEdt(), new ClientId());
    manager.start();
    myManagers.add(manager);
    // This keeps every thread for close, including the default one made above.
    myEdtManagers.add(edtManager);
    return manager;
  }

  /**
   * Waits until the property has the value.
   */
  public static <T> void await(ReadableProperty<T> property, T value) throws Exception {
    CompletableFuture<Void> reached = new CompletableFuture<>();
    // The handler is added before the current value is read, so a change that lands between the
    // two is still seen. The value must not be null, because equals is called on it.
    Registration registration = property.addHandler(event -> {
      if (value.equals(event.getNewValue())) {
        reached.complete(null);
      }
    });
    if (value.equals(property.get())) {
      reached.complete(null);
    }
    reached.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
    registration.remove();
  }

  /**
   * The value that the async gives, or its failure thrown.
   */
  public static <T> T await(Async<T> async) throws Exception {
    CompletableFuture<T> result = new CompletableFuture<>();
    // A failure reaches the caller from get as an ExecutionException whose cause is that failure.
    async.onResult(result::complete, result::completeExceptionally);
    return result.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
  }

  @Override
  public void close() throws InterruptedException {
    // The managers are stopped before the server, so the server's closing connections don't look
    // like drops to them. Their threads are finished last.
    myManagers.forEach(SocketManager::stop);
    myServer.stop(1000);
    myEdtManagers.forEach(ExecutorEdtManager::finish);
  }
}
