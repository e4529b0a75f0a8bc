/*
 * Runs an OT server in this process and joins clients to it without a network. Each Peer opens a
 * server port, wraps its client in an executing delegate on its own event thread, and connects the
 * two ports' inputs and outputs to each other. Every event thread the fixture makes, whether the
 * server's through the configuration factory or a peer's, is recorded so close can stop them after
 * the server. Calls from the test thread are scheduled on the right thread and waited on for up to
 * ten seconds. Peers re-check awaited conditions after each message the server sends them.
 */
package jetbrains.ocelot.ot.model.protocol.client;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import jetbrains.datalore.platform.services.fileSystem.ot.model.Content;
import jetbrains.datalore.platform.services.fileSystem.ot.model.PlatformFsEntityWrapperFactory;
import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.base.async.Asyncs;
import jetbrains.ocelot.base.edt.EdtManager;
import jetbrains.ocelot.base.edt.EventDispatchThread;
import jetbrains.ocelot.base.edt.server.ExecutorEdtManager;
import jetbrains.ocelot.base.function.Supplier;
import jetbrains.ocelot.ot.commons.configuration.Configuration;
import jetbrains.ocelot.ot.commons.protocol.ConnectionData;
import jetbrains.ocelot.ot.commons.protocol.ConnectionId;
import jetbrains.ocelot.ot.commons.protocol.Credentials;
import jetbrains.ocelot.ot.commons.protocol.io.Port;
import jetbrains.ocelot.ot.model.RoleId;
import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityChildId;
import jetbrains.ocelot.ot.model.entity.EntityConceptId;
import jetbrains.ocelot.ot.model.entity.EntityContext;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.entity.EntityPropertyId;
import jetbrains.ocelot.ot.model.protocol.OtChannel;
import jetbrains.ocelot.ot.model.protocol.OtPortExecutingDelegate;
import jetbrains.ocelot.ot.model.protocol.server.BaseOtServer;
import jetbrains.ocelot.ot.model.protocol.server.ExplicitOtServer;
import jetbrains.ocelot.ot.model.protocol.server.HasEdtParameters;
import jetbrains.ocelot.ot.model.protocol.server.OtServerPort;
import jetbrains.ocelot.ot.model.protocol.server.PartialLoadingOtServer;
import jetbrains.ocelot.ot.model.protocol.server.ServerParameters;
import jetbrains.ocelot.ot.model.wrapper.WrapperContext;
import notebookserver.InMemoryOtDataProvider;

/**
 * A server in this process over an in-memory store, and clients joined to it directly, each on an
 * event thread of its own.
 */
public class OtServerFixture {
  /**
   * These concept and role ids are shared with the tests through static imports.
   */
  static final EntityConceptId DOC = new EntityConceptId("doc", "Doc");
  static final EntityConceptId ITEM = new EntityConceptId("item", "Item");
  static final EntityPropertyId TEXT = new EntityPropertyId("text", "Doc.text");
  static final EntityChildId ITEMS = new EntityChildId("items", "Doc.items", RoleId.MULTI);

  final BaseOtServer server;
  private final ExplicitOtServer myPortServer;
  private final List<EdtManager> myEdts = new ArrayList<>();

  public OtServerFixture() {
    this(false);
  }

  /**
   * With partial loading, the clients connect to a server that sends each only what it loaded.
   */
  OtServerFixture(boolean partialLoading) {
    // The store is in memory, every load is allowed, and any command passes the restrictions. The
    // server gets its event threads from this fixture, so close can stop them.
    Configuration configuration = new Configuration()
        .put(ServerParameters.NAME, "test")
        .put(ServerParameters.PERSISTENT_DATA_PROVIDER_FACTORY, InMemoryOtDataProvider.FACTORY)
        .put(ServerParameters.LOADING_POLICY_FACTORY, getter -> (credentials, reference) -> Asyncs.constant(true))
        .put(ServerParameters.OPERATION_RESTRICTIONS_POLICY, (command, data) -> true)
        .put(HasEdtParameters.EDT_MANAGER_FACTORY, this::edtManager);
    // With partial loading, the partial server owns the ports, while the base server inside it is
    // kept for reading the model and reaching its thread.
    if (partialLoading) {
      PartialServer partial = new PartialServer(configuration);
      server = partial.wrapped();
      myPortServer = partial;
    } else {
      server = new BaseOtServer(new EntityContext(), configuration);
      myPortServer = server;
    }
    // The server starts before any peer opens a port.
    myPortServer.start();
  }

  private EdtManager edtManager(String name) {
    EdtManager manager = new ExecutorEdtManager(name);
    myEdts.add(manager);
    return manager;
  }

  Peer peer() {
    return peer(new ClientBuilder().build());
  }

  Peer peer(Client client) {
    // A peer made this way has no wrapper context.
    return new Peer(client, edtManager("client").getEdt(), null);
  }

  /**
   * A client bound to a wrapper context that wraps docs and the file-system model.
   */
  Peer wrapperPeer() {
    WrapperContext context = new WrapperContext();
    // This factory wraps only DOC entities and returns null for others, leaving them to the
    // file-system factory.
    context.addEntityWrapperFactory((ctx, e) -> DOC.equals(e.getConceptId()) ? new Doc(ctx, e) : null);
    context.addEntityWrapperFactory(new PlatformFsEntityWrapperFactory());
    return wrapperPeer(context);
  }

  public Peer wrapperPeer(WrapperContext context) {
    EventDispatchThread edt = edtManager("wrapper client").getEdt();
    return new Peer(Client.createAndBind(false, context, edt), edt, context);
  }

  <T> T onServer(Supplier<T> action) {
    return result(server.getEdt().flatScheduleAsync(() -> Asyncs.constant(action.get())));
  }

  public static <T> T result(Async<T> async) {
    // Bridges Async to a future: a result completes it and a failure completes it exceptionally.
    CompletableFuture<T> result = new CompletableFuture<>();
    async.onResult(result::complete, result::completeExceptionally);
    return join(result);
  }

  /**
   * Waits at most ten seconds. An execution failure is rethrown with its own cause; a timeout or
   * interrupt is wrapped as it is.
   */
  private static <T> T join(CompletableFuture<T> future) {
    try {
      return future.get(10, TimeUnit.SECONDS);
    } catch (ExecutionException e) {
      throw new RuntimeException(e.getCause());
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public void close() {
    // The server closes first, then every recorded thread is finished.
    myPortServer.close();
    myEdts.forEach(EdtManager::finish);
  }

  static Entity doc(String text) {
    Entity doc = new Entity(DOC);
    doc.set(TEXT, text);
    return doc;
  }

  private static class PartialServer extends PartialLoadingOtServer {
    PartialServer(Configuration configuration) {
      super(new EntityContext(), configuration);
    }

    BaseOtServer wrapped() {
      return getWrappedServer();
    }
  }

  /**
   * Content subclass used to wrap DOC entities.
   */
  static class Doc extends Content {
    Doc(WrapperContext ctx, Entity entity) {
      super(ctx, entity);
    }
  }

  /**
   * A client joined to a port of the server. Conditions waited for are checked on its thread after
   * each message it takes.
   */
  public class Peer {
    public final Client client;
    public final EventDispatchThread edt;
    public final WrapperContext context;
    /**
     * Await adds and removes checks from the test thread while the peer's thread runs them, hence
     * a copy-on-write list.
     */
    private final List<Runnable> myChecks = new CopyOnWriteArrayList<>();
    /**
     * Both ports are replaced on each connect.
     */
    private Port<OtChannel, OtChannel> myPort;
    private OtServerPort myServerPort;

    Peer(Client client, EventDispatchThread edt, WrapperContext context) {
      this.client = client;
      this.edt = edt;
      this.context = context;
      connect();
    }

    void connect() {
      // Every connection uses the same connection id and anonymous credentials.
      myServerPort = myPortServer.openClientPort(new ConnectionData(new ConnectionId("c"), Credentials.ANONYMOUS));
      myPort = OtPortExecutingDelegate.fromClient(client, edt);
      OtChannel input = myPort.getInput();
      // The proxy passes each OtChannel call to the client's input, then queues a run of all
      // waiting checks on the peer's thread.
      myServerPort.setOutput((OtChannel) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {OtChannel.class}, (proxy, method, args) -> {
        Object result = method.invoke(input, args);
        edt.schedule(() -> myChecks.forEach(Runnable::run));
        return result;
      }), Throwable::printStackTrace);
      // What the client sends goes to the server port's input.
      myPort.setOutput(myServerPort.getInput(), Throwable::printStackTrace);
    }

    void disconnect() {
      // Both sides are disposed; connect opens new ones.
      myPort.dispose();
      myServerPort.dispose();
    }

    public <T> T call(Supplier<T> action) {
      return result(edt.flatScheduleAsync(() -> Asyncs.constant(action.get())));
    }

    public void run(Runnable action) {
      call(() -> {
        action.run();
        return null;
      });
    }

    public <T> T get(Supplier<Async<T>> action) {
      return result(edt.flatScheduleAsync(action));
    }

    /**
     * Returns the failure of the async, or null if it succeeded.
     */
    Throwable failure(Supplier<Async<?>> action) {
      CompletableFuture<Throwable> result = new CompletableFuture<>();
      edt.schedule(() -> action.get().onResult(v -> result.complete(null), result::complete));
      return join(result);
    }

    public void await(Supplier<Boolean> condition) {
      // The check is registered before its first run, so a message arriving between the two still
      // triggers it. It is removed whether or not the condition was met in ten seconds.
      CountDownLatch latch = new CountDownLatch(1);
      Runnable check = () -> {
        if (condition.get()) {
          latch.countDown();
        }
      };
      myChecks.add(check);
      edt.schedule(check);
      try {
        assertTrue("condition not met", latch.await(10, TimeUnit.SECONDS));
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      } finally {
        myChecks.remove(check);
      }
    }

    Entity root(EntityId id) {
      return client.getModel().getRoot(id);
    }

    /**
     * The root is held and the server has acknowledged all of its commands.
     */
    public boolean settled(EntityId id) {
      // Settled means the root state exists, its version is above 0, it is not reconnecting, and
      // its command queue is empty.
      ClientRootImpl root = (ClientRootImpl) client.getRootState(id);
      return root != null && root.getVersion() > 0 && !root.isReconnecting() && root.getCommandQueue().isEmpty();
    }
  }
}
