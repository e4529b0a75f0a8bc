/*
 * Drives BaseOtServer and PartialLoadingOtServer through client ports whose output is a proxy that
 * queues each OtChannel message. The tests cover concurrent commands, rejections with their
 * reasons, loading of whole roots, history and single entities, unloading with listener events,
 * shutdown, and past states that EntityHistory builds from an in-memory store. Servers come from
 * start, which sets an executor EDT, in-memory persistence, and policies that refuse loading and
 * changes to the user "guest"; closeServers closes the servers still listed. A TestPort plays a
 * client: send applies an operation to its own model before sending it, and receive applies each
 * incoming command, so its pretty print can be compared with the server's root. Server state is
 * read through onEdt, on the server's own thread.
 */
package jetbrains.ocelot.ot.model.protocol.server;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;

import jetbrains.ocelot.base.async.Asyncs;
import jetbrains.ocelot.base.edt.server.ExecutorEdtManager;
import jetbrains.ocelot.ot.commons.configuration.Configuration;
import jetbrains.ocelot.ot.commons.protocol.ConnectionData;
import jetbrains.ocelot.ot.commons.protocol.ConnectionId;
import jetbrains.ocelot.ot.commons.protocol.Credentials;
import jetbrains.ocelot.ot.commons.protocol.RejectionReason;
import jetbrains.ocelot.ot.model.RoleId;
import jetbrains.ocelot.ot.model.entity.Entities;
import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityChildId;
import jetbrains.ocelot.ot.model.entity.EntityConceptId;
import jetbrains.ocelot.ot.model.entity.EntityContext;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.entity.EntityPropertyId;
import jetbrains.ocelot.ot.model.entity.EntityReference;
import jetbrains.ocelot.ot.model.entity.ot.OperationBuilder;
import jetbrains.ocelot.ot.model.entity.ot.OperationConverter;
import jetbrains.ocelot.ot.model.entity.ot.entity.SetPropertyOperation;
import jetbrains.ocelot.ot.model.entity.ot.context.AddRootOperation;
import jetbrains.ocelot.ot.model.entity.ot.context.ChangeRootEntityOperation;
import jetbrains.ocelot.ot.model.ot.AnnotatedOperation;
import jetbrains.ocelot.ot.model.ot.CompositeOperation;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.primitives.value.SetValueOperation;
import jetbrains.ocelot.ot.model.protocol.Command;
import jetbrains.ocelot.ot.model.protocol.CommandId;
import jetbrains.ocelot.ot.model.protocol.LoadCommandId;
import jetbrains.ocelot.ot.model.protocol.OtChannel;
import jetbrains.ocelot.ot.model.protocol.OtServer;
import jetbrains.ocelot.ot.model.protocol.RootCommandId;
import jetbrains.ocelot.ot.model.protocol.client.EntityHistory;
import jetbrains.ocelot.ot.model.protocol.server.history.OtOperationRecord;
import notebookserver.InMemoryOtDataProvider;

public class OtServerTest {
  /**
   * Every command in these tests targets root R of concept C, changes property P, or adds children
   * under the multi role KIDS.
   */
  private static final EntityConceptId C = new EntityConceptId("c");
  private static final EntityPropertyId P = new EntityPropertyId("p");
  private static final EntityChildId KIDS = new EntityChildId("kids", RoleId.MULTI);
  private static final EntityId R = new EntityId("r");
  /**
   * Every server made by start is listed here and closed after each test, unless a test removes it
   * first.
   */
  private final List<ExplicitOtServer> myServers = new ArrayList<>();

  @After
  public void closeServers() {
    for (ExplicitOtServer server : myServers) {
      server.close();
    }
  }

  /**
   * A server where the user "guest" may neither change nor load anything.
   */
  private <ServerT extends ExplicitOtServer> ServerT start(java.util.function.Function<Configuration, ServerT> factory) {
    ServerT server = factory.apply(new Configuration()
        .put(HasEdtParameters.EDT_MANAGER_FACTORY, ExecutorEdtManager::new)
        .put(ServerParameters.PERSISTENT_DATA_PROVIDER_FACTORY, InMemoryOtDataProvider.FACTORY)
        .put(ServerParameters.LOADING_POLICY_FACTORY, getter -> (user, ref) -> Asyncs.constant(!user.getUserId().equals("guest")))
        .put(ServerParameters.OPERATION_RESTRICTIONS_POLICY, (command, connection) -> !connection.getCredentials().getUserId().equals("guest")));
    myServers.add(server);
    server.start();
    return server;
  }

  private BaseOtServer start() {
    return start(configuration -> new BaseOtServer(new EntityContext(), configuration));
  }

  private static <T> T onEdt(ExplicitOtServer server, Supplier<T> supplier) throws Exception {
    CompletableFuture<T> result = new CompletableFuture<>();
    // The supplier runs on the server's EDT, and the test thread waits at most 10 seconds. If the
    // supplier throws, the future never completes, so get ends in a timeout.
    server.getEdt().schedule(() -> result.complete(supplier.get()));
    return result.get(10, TimeUnit.SECONDS);
  }

  /**
   * The result creates R with P = value and one child per name under KIDS, each child having that
   * name as its id and its P. For example, buildRoot("0", "x", "y") gives r{p=0, kids=[x{p=x},
   * y{p=y}]}.
   */
  private static Operation<EntityContext> buildRoot(String value, String... kids) {
    Entity root = new Entity(C, R);
    root.set(P, value);
    for (String kid : kids) {
      Entity child = new Entity(C, new EntityId(kid));
      child.set(P, kid);
      root.get(KIDS).add(child);
    }
    return OperationBuilder.buildRootOperation(root);
  }

  private static Operation<EntityContext> set(EntityContext model, String id, String oldValue, String newValue) {
    // The entity is looked up by id in the given model, so it must already be there; the property
    // change from oldValue to newValue is then lifted to a context operation.
    return OperationConverter.toContextOperation(model.getAllEntities().get(new EntityId(id)), new SetPropertyOperation(P, new SetValueOperation<>(oldValue, newValue)));
  }

  private static Operation<EntityContext> setRoot(String oldValue, String newValue) {
    // The same change is built on root R without a model, so it works where R is not loaded, as in
    // the failing command and the stored history.
    return new ChangeRootEntityOperation(R, new SetPropertyOperation(P, new SetValueOperation<>(oldValue, newValue)));
  }

  /**
   * The client end of a port: it keeps the messages the server sends, in order, and a model.
   */
  private static class TestPort {
    /**
     * Each message is an array holding the method name first and then the call's arguments.
     */
    private final BlockingQueue<Object[]> myMessages = new LinkedBlockingQueue<>();
    private final OtChannel myInput;
    private final EntityContext myModel = new EntityContext();

    TestPort(OtServer server, String user) {
      // The connection id and the credentials both carry the user name, and the server's policies
      // check that name.
      OtServerPort port = server.openClientPort(new ConnectionData(new ConnectionId(user), new Credentials(user)));
      port.setOutput((OtChannel) Proxy.newProxyInstance(OtChannel.class.getClassLoader(), new Class<?>[] {OtChannel.class}, (proxy, method, args) -> {
        List<Object> message = new ArrayList<>(Collections.singletonList(method.getName()));
        message.addAll(Arrays.asList(args == null ? new Object[0] : args));
        // Calls declared by OtChannel are queued and return null, since add on this unbounded
        // queue returns true. toString gives the user name, and any other call returns 0.
        return method.getDeclaringClass() == OtChannel.class && myMessages.add(message.toArray()) ? null : method.getName().equals("toString") ? user : 0;
      }), t -> myMessages.add(new Object[] {"error", t}));
      // myInput is the server's side of the port: calls on it are this client's messages to the
      // server.
      myInput = port.getInput();
    }

    /**
     * The arguments of the next message, which must be the given one.
     */
    Object[] expect(String message) throws InterruptedException {
      // The wait is at most 10 seconds per message, and the assert text shows the message that
      // came instead. The method name is stripped from the returned arguments.
      Object[] next = myMessages.poll(10, TimeUnit.SECONDS);
      assertNotNull("no " + message, next);
      assertEquals(message + " expected, got " + Arrays.toString(next), message, next[0]);
      return Arrays.copyOfRange(next, 1, next.length);
    }

    Command receive() throws InterruptedException {
      Command command = (Command) expect("commandReceived")[0];
      // Applying each received command keeps myModel in step with the server's root.
      command.getOperation().execute(myModel);
      return command;
    }

    /**
     * Sends a change that it has made on its model.
     */
    RootCommandId send(int baseVersion, Operation<EntityContext> op) {
      // baseVersion is the server version the change builds on, for example 0 for a new root. The
      // returned id is what commandAccepted will name, together with base and result versions such
      // as 0 and 1.
      op.execute(myModel);
      Command command = new Command(new RootCommandId(R), baseVersion, op);
      myInput.commandReceived(command);
      return command.getCommandId();
    }

    void load(EntityId entityId) throws InterruptedException {
      LoadCommandId id = new LoadCommandId(new CommandId(), R, Collections.singleton(new EntityReference(R, entityId)));
      // The server answers a load with a command carrying the content, which receive applies, and
      // then with loadAccepted naming the same id.
      myInput.load(id);
      receive();
      assertEquals(id, expect("loadAccepted")[0]);
    }

    String print() {
      return Entities.prettyPrint(myModel.getRoot(R));
    }
  }

  @Test
  public void concurrentCommandIsTransformedAndAllEndWithTheServerRoot() throws Exception {
    BaseOtServer server = start();
    TestPort a = new TestPort(server, "a");
    TestPort b = new TestPort(server, "b");
    // a's new root is accepted as version 0 → 1, and b then loads it at version 1.
    assertArrayEquals(new Object[] {a.send(0, buildRoot("0")), 0, 1}, a.expect("commandAccepted"));
    b.load(R);

    RootCommandId first = a.send(1, set(a.myModel, "r", "0", "a"));
    a.expect("commandAccepted");
    // b builds its change from "0" before seeing a's command, so both changes share base version
    // 1.
    Operation<EntityContext> concurrent = set(b.myModel, "r", "0", "b");
    RootCommandId second = b.send(1, concurrent);
    Command fromA = (Command) b.expect("commandReceived")[0];
    assertEquals(first, fromA.getCommandId());
    // b applies to its own model what transform returns for its pending change and a's command.
    concurrent.transform(fromA.getOperation(), false).execute(b.myModel);
    // b's port acknowledges a's command as 1 → 2. The server then accepts b's command as 2 → 3 and
    // forwards it to a.
    b.myInput.commandAccepted(first, 1, 2);
    assertArrayEquals(new Object[] {second, 2, 3}, b.expect("commandAccepted"));
    assertEquals(second, a.receive().getCommandId());

    String serverRoot = onEdt(server, () -> Entities.prettyPrint(server.getCurrentModel().getRoot(R)));
    assertTrue(serverRoot.contains("a"));
    assertEquals(serverRoot, a.print());
    // In the end all three copies print the same, and that text contains a's value.
    assertEquals(serverRoot, b.print());
  }

  @Test
  public void refusalsAreAnsweredWithTheirReasons() throws Exception {
    BaseOtServer server = start();
    TestPort guest = new TestPort(server, "guest");
    RootCommandId refused = guest.send(0, buildRoot("0"));
    // The restriction policy refuses guest's new root with ACCESS_DENIED.
    assertArrayEquals(new Object[] {refused, RejectionReason.ACCESS_DENIED}, guest.expect("commandRejected"));

    new TestPort(server, "a").send(0, buildRoot("0"));
    LoadCommandId load = new LoadCommandId(new CommandId(), R, Collections.singleton(new EntityReference(R)));
    guest.myInput.load(load);
    // Once a has added R, the loading policy refuses guest's load of it with ACCESS_DENIED.
    assertArrayEquals(new Object[] {load, RejectionReason.ACCESS_DENIED}, guest.expect("loadRejected"));

    TestPort user = new TestPort(server, "b");
    EntityId unknownId = new EntityId("unknown");
    LoadCommandId unknown = new LoadCommandId(new CommandId(), unknownId, Collections.singleton(new EntityReference(unknownId)));
    user.myInput.load(unknown);
    // An allowed user loading a root the server does not have gets NOT_FOUND.
    assertArrayEquals(new Object[] {unknown, RejectionReason.NOT_FOUND}, user.expect("loadRejected"));
  }

  @Test
  public void lateLoadHistoryAndUnload() throws Exception {
    BaseOtServer server = start();
    TestPort a = new TestPort(server, "a");
    // Three commands go out back to back, each based on the version the previous one produces, and
    // they are accepted in order; the last one is 2 → 3.
    a.send(0, buildRoot("0"));
    a.send(1, set(a.myModel, "r", "0", "1"));
    RootCommandId last = a.send(2, set(a.myModel, "r", "1", "2"));
    a.expect("commandAccepted");
    a.expect("commandAccepted");
    assertArrayEquals(new Object[] {last, 2, 3}, a.expect("commandAccepted"));

    TestPort b = new TestPort(server, "b");
    b.load(R);
    assertEquals(a.print(), b.print());

    RootCommandId history = new RootCommandId(R);
    b.myInput.loadHistory(history, 1, 3);
    // Asking for history from 1 to 3 gives two records, 1 → 2 and 2 → 3, and the second record is
    // the last command.
    Object[] accepted = b.expect("loadHistoryAccepted");
    assertEquals(history, accepted[0]);
    List<OtOperationRecord> records = (List<OtOperationRecord>) accepted[1];
    assertEquals(Arrays.asList(last.getCommandId(), 2, 3), Arrays.asList(records.get(1).getCommandId().getCommandId(),
        records.get(1).getBaseVersion(), records.get(1).getResultVersion()));
    assertEquals(2, records.size());

    CommandId unload = new CommandId();
    b.myInput.unload(unload, Collections.singleton(R));
    // After b unloads R, a moves R to version 4. b can still ask for history of R, but the server
    // no longer watches R for b's connection.
    assertEquals(unload, b.expect("unloadHandled")[0]);
    a.send(3, set(a.myModel, "r", "2", "3"));
    a.expect("commandAccepted");
    b.myInput.loadHistory(history, 3, 4);
    b.expect("loadHistoryAccepted");
    assertFalse(onEdt(server, () -> server.isRootWatched(R, new ConnectionId("b"))));
  }

  @Test
  public void rejectedNewRootCanBeAddedAgain() throws Exception {
    BaseOtServer server = start();
    TestPort a = new TestPort(server, "a");
    // The composite adds R and then changes P from "1" to "2", and the server rejects it as
    // INVALID_OPERATION.
    Operation<EntityContext> failing = new CompositeOperation<>(new AddRootOperation(R, C), setRoot("1", "2"));
    RootCommandId id = new RootCommandId(R);
    a.myInput.commandReceived(new Command(id, 0, failing));
    assertArrayEquals(new Object[] {id, RejectionReason.INVALID_OPERATION}, a.expect("commandRejected"));
    // After the client reports the rejection as handled, adding R from base version 0 is accepted,
    // so the rejected add left no root behind.
    a.myInput.rejectionHandled(id);
    RootCommandId again = a.send(0, buildRoot("0"));
    assertEquals(again, a.expect("commandAccepted")[0]);
  }

  @Test
  public void partialPortGetsItsEntityAndThenOnlyTheChangesUnderIt() throws Exception {
    PartialLoadingOtServer server = start(configuration -> new PartialLoadingOtServer(new EntityContext(), configuration));
    TestPort a = new TestPort(server, "a");
    // The root is r{p=0, kids=[x{p=x}, y{p=y}]}.
    a.send(0, buildRoot("0", "x", "y"));
    a.expect("commandAccepted");
    TestPort b = new TestPort(server, "b");
    b.load(new EntityId("x"));
    Entity root = b.myModel.getRoot(R);
    // b holds R without P, with a single child, and x has its own P.
    assertEquals(Arrays.asList(null, 1, "x"), Arrays.asList(root.get(P), root.get(KIDS).size(), b.myModel.getAllEntities().get(new EntityId("x")).get(P)));

    a.send(1, set(a.myModel, "y", "y", "y1"));
    a.send(2, set(a.myModel, "r", "0", "1"));
    a.send(3, set(a.myModel, "x", "x", "x1"));
    // Changes to y and to r's own P, versions 1 → 2 and 2 → 3, reach b as no-op commands; only the
    // change to x, 3 → 4, alters b's model.
    assertTrue(b.receive().getOperation().isNop());
    assertTrue(b.receive().getOperation().isNop());
    b.receive();
    assertEquals("x1", b.myModel.getAllEntities().get(new EntityId("x")).get(P));
  }

  @Test
  public void unloadsRootsNoPortWatchesAndTellsListeners() throws Exception {
    BaseOtServer server = start();
    List<String> heard = Collections.synchronizedList(new ArrayList<>());
    server.addListener(new LoadUnloadListener() {
      @Override
      public void onUnloadBusyRoot(EntityId rootId) {
        heard.add("busy " + rootId);
      }

      @Override
      public void onUnloadNotLoadedRoot(EntityId rootId) {
        heard.add("not loaded " + rootId);
      }

      @Override
      public void onUnloadSuccess(EntityId rootId) {
        heard.add("unloaded " + rootId);
      }

      @Override
      public void onLoadSuccess(EntityId rootId, Entity root) {
        heard.add("loaded " + rootId);
      }

      @Override
      public void onLoadNullRoot(EntityId rootId) {
        heard.add("null " + rootId);
      }
    });
    TestPort a = new TestPort(server, "a");
    a.send(0, buildRoot("0"));
    a.expect("commandAccepted");
    EntityId unknown = new EntityId("unknown");
    onEdt(server, () -> {
      // While a watches R, unloading it reports "busy r", and the unknown id reports "not loaded
      // unknown".
      server.doUnloadRoots(Arrays.asList(R, unknown));
      return null;
    });
    a.myInput.unload(new CommandId(), Collections.singleton(R));
    a.expect("unloadHandled");
    assertNull(onEdt(server, () -> {
      // Once a has unloaded R, no port watches it, so this call unloads it ("unloaded r") and the
      // server model has no R.
      server.doUnloadRoots(Collections.singleton(R));
      return server.getCurrentModel().getRoot(R);
    }));

    TestPort b = new TestPort(server, "b");
    // b's load brings R back from persistence ("loaded r") with the same contents a has.
    b.load(R);
    assertEquals(a.print(), b.print());
    assertEquals(Arrays.asList("busy r", "not loaded unknown", "unloaded r", "loaded r"), heard);
  }

  @Test
  public void closeThenKillStopsTheServerWithItsCollector() throws Exception {
    BaseOtServer server = start();
    // The server is removed from myServers so that closeServers does not close it a second time.
    // The test passes if close and then kill both return without throwing.
    myServers.remove(server);
    GC.install(GarbageCollector.newManualGC(), server);
    server.close();
    server.kill();
  }

  @Test
  public void pastVersionsOfARoot() {
    InMemoryOtDataProvider store = new InMemoryOtDataProvider("history");
    EntityContext model = new EntityContext();
    List<Entity> states = new ArrayList<>();
    for (Operation<EntityContext> op : Arrays.asList(buildRoot("0"), setRoot("0", "1"), setRoot("1", "2"))) {
      // Each operation is stored for R, applied to the model, and then a copy of the root is kept,
      // so states holds the root after 1, 2 and 3 operations.
      store.add(new RootCommandId(R), new AnnotatedOperation<>("u", 0, op));
      op.execute(model);
      states.add(Entities.copyPreservingIds(model.getRoot(R)));
    }
    List<OtOperationRecord> records = store.getHistorySynchronously(R, 0);
    // The history starts from the current root at version 3. The state at version v is the root
    // after v operations: none at 0, P "0" at 1, "1" at 2, "2" at 3.
    EntityHistory history = new EntityHistory(R, model.getRoot(R), 3, records);
    assertNull(history.getEntityState(0));
    assertEquals("1", history.getEntityState(2).get(P));
    EntityContext old = new EntityContext();
    old.getRootEntities().add(history.getEntityState(1));
    // Applying the change from version 1 to 3 to the state at version 1 gives the current root.
    history.getChangeOperation(1, 3).execute(old);
    assertEquals(Entities.prettyPrint(model.getRoot(R)), Entities.prettyPrint(old.getRoot(R)));

    // Starting from the snapshot after two operations, taken as version 2, the state at 2 is that
    // same snapshot with P "1".
    assertEquals("1", new EntityHistory(R, states.get(1), 2, records).getEntityState(2).get(P));
  }
}
