/*
 * Tests OtRpcService end to end. A client-side RpcServiceEndpoint holding a FilesClient stub sends
 * calls that the server dispatches to FilesImpl, either over a LoopbackSocket or by joining ports
 * directly, while myWire records each JSON message passed through the recording hook. Tests cover
 * calls made before connecting, failed and thrown results, busy rejections, routing ids and
 * credentials, anonymous connections, a per-call ServiceBuildingRpcServer, enum set arguments and
 * port disposal. setUp registers FilesImpl and builds the default client; tests needing another
 * server or client context replace myEndpoint and myFiles before they connect.
 */
package jetbrains.ocelot.ot.rpc.server;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;

import jetbrains.ocelot.base.json.JsonObject;
import jetbrains.ocelot.ot.commons.TransportException;
import jetbrains.ocelot.ot.model.protocol.service.ServiceEndpointContainer;
import jetbrains.ocelot.ot.transport.socket.LoopbackSocket;
import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.base.async.Asyncs;
import jetbrains.ocelot.base.function.Value;
import jetbrains.ocelot.base.json.JsonArray;
import jetbrains.ocelot.ot.commons.ThreadSafeProperty;
import jetbrains.ocelot.ot.commons.busy.ServiceBusyEvent;
import jetbrains.ocelot.ot.commons.protocol.ConnectionData;
import jetbrains.ocelot.ot.commons.protocol.ConnectionId;
import jetbrains.ocelot.ot.commons.protocol.Credentials;
import jetbrains.ocelot.ot.commons.protocol.CredentialsRecipient;
import jetbrains.ocelot.ot.commons.protocol.OtRejectionException;
import jetbrains.ocelot.ot.commons.protocol.RejectionReason;
import jetbrains.ocelot.ot.commons.protocol.io.Port;
import jetbrains.ocelot.ot.commons.protocol.json.JsonChannel;
import jetbrains.ocelot.ot.rpc.ClientKind;
import jetbrains.ocelot.ot.rpc.RpcImplementationException;
import jetbrains.ocelot.ot.rpc.RpcService;
import jetbrains.ocelot.ot.rpc.client.ClientRpcPersistentContext;
import jetbrains.ocelot.ot.rpc.client.ClientRpcService;
import jetbrains.ocelot.ot.rpc.client.RpcClient;
import jetbrains.ocelot.ot.rpc.client.java.JavaClientRpcPersistentContext;
import jetbrains.ocelot.ot.rpc.java.ClassGetterImpl;
import jetbrains.ocelot.ot.rpc.otservice.RpcServiceEndpoint;
import jetbrains.ocelot.ot.rpc.routing.RoutableRpcService;
import jetbrains.ocelot.ot.rpc.routing.RoutingId;
import jetbrains.ocelot.ot.rpc.routing.RoutingKey;

import static jetbrains.ocelot.ot.commons.protocol.service.JsonServiceHost.join;
import static jetbrains.ocelot.ot.commons.protocol.service.JsonServiceHost.openClient;
import static jetbrains.ocelot.ot.commons.protocol.service.JsonServiceHost.openServer;
import static jetbrains.ocelot.ot.commons.protocol.service.JsonServiceHost.recording;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class OtRpcServiceTest {
  /**
   * client = false goes with the stub being written by hand below as FilesClient.
   */
  @jetbrains.ocelot.ot.rpc.annotation.OtRpcService(name = "Files", client = false)
  public interface Files extends RoutableRpcService {
    Async<String> open(@RoutingId FileId file);

    Async<String> fail(String message);

    Async<String> crash(String message);

    Async<Integer> count(EnumSet<RejectionReason> reasons);
  }

  @jetbrains.ocelot.ot.rpc.annotation.OtRpcService(name = "Texts", client = false)
  public interface Texts extends RpcService {
    Async<Integer> length(String text);
  }

  @jetbrains.ocelot.ot.rpc.annotation.OtRpcService(name = "Words", client = false)
  public interface Words extends RpcService {
    Async<Integer> length(String text);
  }

  public record FileId(String id) implements RoutingKey, Serializable {
    @Override
    public String getRoutingKey() {
      return id;
    }
  }

  /**
   * As a CredentialsRecipient, the implementation is given the connection's credentials, and open
   * reports their user id.
   */
  public static class FilesImpl implements Files, CredentialsRecipient {
    private Credentials myCredentials;

    @Override
    public void setCredentials(Credentials credentials) {
      myCredentials = credentials;
    }

    public Async<String> open(FileId file) {
      return Asyncs.constant(myCredentials.getUserId() + " opened " + file.id());
    }

    public Async<String> fail(String message) {
      return Asyncs.failure(new IllegalArgumentException(message));
    }

    /**
     * This throws instead of returning a failed Async; the first test expects the client to get
     * RpcImplementationException with this exception as its cause.
     */
    public Async<String> crash(String message) {
      throw new UnsupportedOperationException(message);
    }

    public Async<Integer> count(EnumSet<RejectionReason> reasons) {
      return Asyncs.constant(reasons.size());
    }
  }

  /**
   * Each stub method sends the service name, method name, result class name and arguments through
   * the RpcClient that the endpoint container sets.
   */
  private static class FilesClient implements Files, ClientRpcService {
    private RpcClient myClient;

    @Override
    public void setClient(RpcClient client) {
      myClient = client;
    }

    public Async<String> open(FileId file) {
      // The fifth argument is the routing key, which the routed test later reads from the recorded
      // message.
      return myClient.send("Files", "open", "java.lang.String", new Object[] {file}, file.getRoutingKey());
    }

    public Async<String> fail(String message) {
      return myClient.send("Files", "fail", "java.lang.String", new Object[] {message});
    }

    public Async<String> crash(String message) {
      return myClient.send("Files", "crash", "java.lang.String", new Object[] {message});
    }

    public Async<Integer> count(EnumSet<RejectionReason> reasons) {
      return myClient.send("Files", "count", "java.lang.Integer", new Object[] {reasons});
    }
  }

  private final OtRpcService myServer = new OtRpcService(ServerRpcPersistentContext.newInstance());
  /**
   * Every message seen by the recording hook is appended in order; tests check it is empty before
   * connecting and read fields of the first message.
   */
  private final List<JsonArray> myWire = new CopyOnWriteArrayList<>();
  private RpcServiceEndpoint myEndpoint;
  private Files myFiles;
  private LoopbackSocket mySocket;

  @Before
  public void setUp() {
    myServer.register(Files.class, FilesImpl::new);
    useClient(new JavaClientRpcPersistentContext());
  }

  /**
   * The endpoint built here is what connectOverSocket and connect attach, so it must be replaced
   * before connecting.
   */
  private void useClient(ClientRpcPersistentContext context) {
    myEndpoint = new RpcServiceEndpoint(context);
    myEndpoint.getServiceContainer().register(Files.class, new FilesClient());
    myFiles = myEndpoint.getServiceContainer().getService(Files.class);
  }

  @After
  public void tearDown() throws InterruptedException {
    if (mySocket != null) {
      mySocket.close();
    }
  }

  /**
   * Connects the endpoint to the server over the loopback socket, as the user if one is named.
   */
  private void connectOverSocket(OtRpcService server, String user) throws Exception {
    // Closing the previous socket leaves one live connection; the anonymous test relies on this
    // close to cancel its unanswered call.
    if (mySocket != null) {
      mySocket.close();
    }
    // recording wraps the server so that every message it exchanges is also added to myWire.
    mySocket = new LoopbackSocket(Collections.singletonList(recording(server, myWire::add)), new JsonObject());
    ServiceEndpointContainer container = new ServiceEndpointContainer();
    container.addService(myEndpoint);
    // Blocks until the connection reports connected as true.
    LoopbackSocket.await(mySocket.connect(container, user).connected(), true);
  }

  /**
   * Connects without a socket by opening a server port with the given credentials and joining it
   * to a client port of the endpoint; the server port is returned so tests can dispose it.
   */
  private Port<JsonChannel, JsonChannel> connect(OtRpcService server, Credentials credentials) {
    Port<JsonChannel, JsonChannel> port = openServer(server, new ConnectionData(new ConnectionId("c"), credentials));
    join(openClient(myEndpoint), port, myWire::add);
    return port;
  }

  /**
   * The value or failure, waited for.
   */
  private static Object result(Async<?> async) {
    CompletableFuture<Object> result = new CompletableFuture<>();
    // Both success and failure complete the future, so the returned Object is either the value or
    // the Throwable, and callers tell them apart by casting or with assertFailure.
    async.onResult(result::complete, result::complete);
    try {
      // A timeout or interruption becomes an AssertionError that fails the test.
      return result.get(LoopbackSocket.TIMEOUT_SECONDS, TimeUnit.SECONDS);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  private static void assertFailure(Class<?> expectedClass, String expectedMessage, Object failure) {
    assertEquals(expectedClass, failure.getClass());
    assertEquals(expectedMessage, ((Throwable) failure).getMessage());
  }

  @Test
  public void callAnswersValuesFailuresAndBusyRejections() throws Exception {
    // The call is made before any connection, so nothing is on the wire yet; once connected, the
    // queued call is sent and answered.
    Async<String> early = myFiles.open(new FileId("f1"));
    assertTrue(myWire.isEmpty());
    connectOverSocket(myServer, "ann");

    assertEquals("ann opened f1", result(early));
    assertFailure(IllegalArgumentException.class, "bad", result(myFiles.fail("bad")));
    // A throw inside the implementation arrives wrapped in RpcImplementationException, unlike
    // fail's failed Async, which arrives as the original exception.
    Throwable crash = (Throwable) result(myFiles.crash("boom"));
    assertEquals(RpcImplementationException.class, crash.getClass());
    assertFailure(UnsupportedOperationException.class, "boom", crash.getCause());

    // Marking Files busy makes later calls fail with reason TIMEOUT instead of reaching FilesImpl.
    myServer.onEvent(new ServiceBusyEvent("Files", true));
    assertFailure(OtRejectionException.class, "rejected: TIMEOUT", result(myFiles.fail("bad")));
  }

  @Test
  public void routedCallCarriesRoutingIdAndCredentials() throws Exception {
    // As the notebook client sets up its "proxyrpc" endpoint.
    OtRpcService proxy = new OtRpcService("proxyrpc", ServerRpcPersistentContext.newInstance(), false);
    proxy.register(Files.class, FilesImpl::new);
    // Endpoint and server share the name "proxyrpc"; the endpoint carries its own credentials, yet
    // open reports the socket user ann.
    myEndpoint = new RpcServiceEndpoint("proxyrpc", new JavaClientRpcPersistentContext(), new Credentials("app-rpc-endpoints"));
    myEndpoint.getServiceContainer().register(Files.class, new FilesClient());
    myFiles = myEndpoint.getServiceContainer().getService(Files.class);
    connectOverSocket(proxy, "ann");
    assertEquals("ann opened f2", result(myFiles.open(new FileId("f2"))));
    // Element 6 of the first recorded message holds the routing key "f2".
    assertEquals("f2", myWire.get(0).getString(6));
  }

  @Test
  public void anonymousConnectionIsServedOnlyWhenSupported() throws Exception {
    // The default server is given a connection with no user, and the call made on it is never
    // answered.
    connectOverSocket(myServer, null);
    Async<String> refused = myFiles.open(new FileId("f1"));

    // The true flag lets this server serve anonymous connections, whose credentials report the
    // user id "anonymous".
    OtRpcService anonymousServer = new OtRpcService(true, ServerRpcPersistentContext.newInstance());
    anonymousServer.register(Files.class, FilesImpl::new);
    // A fresh endpoint keeps the new call apart from the one still pending from the refused
    // connection.
    useClient(new JavaClientRpcPersistentContext());
    connectOverSocket(anonymousServer, null);
    assertEquals("anonymous opened f1", result(myFiles.open(new FileId("f1"))));
    // The first server never answered; the call was cancelled when its connection closed.
    assertFailure(TransportException.class, "request cancelled: Files", result(refused));
  }

  @Test
  public void serviceBuildingServerBuildsServicePerCall() {
    List<RpcService> built = new ArrayList<>();
    RpcClient client = serviceBuildingClient(built);
    // Client and server call each other's onReceive directly, so results arrive without any
    // socket.
    assertEquals(3, result(client.send("Texts", "length", "java.lang.Integer", new Object[] {"abc"})));
    assertEquals(2, result(client.send("Texts", "length", "java.lang.Integer", new Object[] {"ab"})));
    // Two calls built two distinct Texts instances, one per call.
    assertEquals(2, built.size());
    assertNotSame(built.get(0), built.get(1));
  }

  private static RpcClient serviceBuildingClient(List<RpcService> built) {
    // The holder lets the server's send reach a client created only later; no message may be sent
    // before client.set runs.
    Value<RpcClient> client = new Value<>();
    ServiceBuildingRpcServer server = new ServiceBuildingRpcServer(new RpcServiceCaller(ServerRpcPersistentContext.newInstance())) {
      @Override
      protected void send(JsonArray message) {
        client.get().onReceive(message);
      }

      @Override
      public void onServiceCreated(jetbrains.ocelot.ot.rpc.CallId callId, RpcService service) {
        built.add(service);
      }
    };
    server.register(Texts.class, () -> new Texts() {
      @Override
      public Async<Integer> length(String text) {
        return Asyncs.constant(text.length());
      }
    });
    // Words is implemented by a lambda, and the later test checks that calls still find length on
    // such an unnamed class.
    server.register(Words.class, () -> text -> Asyncs.constant(text.split(" ").length));
    client.set(new RpcClient(new ThreadSafeProperty<>(true), new JavaClientRpcPersistentContext()) {
      @Override
      protected void doSend(JsonArray message) {
        server.onReceive(message);
      }
    });
    return client.get();
  }

  @Test
  public void callToUnknownServiceFails() {
    RpcClient client = serviceBuildingClient(new ArrayList<>());
    // No service is registered under the name Lists, so the call fails with that message.
    assertFailure(IllegalStateException.class, "No service for name Lists", result(client.send("Lists", "size", "java.lang.Integer", new Object[0])));
  }

  @Test
  public void servicesOfUnnamedClassesKeepTheirMethods() {
    RpcClient client = serviceBuildingClient(new ArrayList<>());
    assertEquals(3, result(client.send("Texts", "length", "java.lang.Integer", new Object[] {"a b"})));
    assertEquals(2, result(client.send("Words", "length", "java.lang.Integer", new Object[] {"a b"})));
  }

  @Test
  public void enumSetArgumentReachesService() {
    connect(myServer, new Credentials("ann"));
    // Two reasons are sent, so count answers 2.
    assertEquals(2, result(myFiles.count(EnumSet.of(RejectionReason.TIMEOUT, RejectionReason.NOT_FOUND))));
  }

  @Test
  public void busyRejectionReachesClientWithoutDefaultPersister() {
    // The last argument is null, so the client has no default persister, yet the busy rejection
    // must still decode.
    useClient(new ClientRpcPersistentContext(new ClassGetterImpl(), ClientKind.DEFAULT, null));
    connect(myServer, new Credentials("ann"));
    myServer.onEvent(new ServiceBusyEvent("Files", true));
    assertFailure(OtRejectionException.class, "rejected: TIMEOUT", result(myFiles.fail("bad")));
  }

  @Test
  public void serverPortTakesOutputOnce() {
    Port<JsonChannel, JsonChannel> port = connect(myServer, new Credentials("ann"));
    // join already set this port's output, so a second setOutput, here after dispose, must throw
    // IllegalStateException.
    port.dispose();
    try {
      port.setOutput(message -> { }, t -> { });
      fail();
    } catch (IllegalStateException expected) {
    }
  }

  @Test
  public void lateDisposeOfOldPortKeepsNewOne() {
    Port<JsonChannel, JsonChannel> old = openClient(myEndpoint);
    old.dispose();
    connect(myServer, new Credentials("ann"));
    // Disposing the old port again after the new connection must leave the endpoint connected and
    // able to make calls.
    old.dispose();
    assertTrue(myEndpoint.connected().get());
    assertEquals("ann opened f1", result(myFiles.open(new FileId("f1"))));
  }
}
