/*
 * Two client stacks talk to one OT server fixture over a loopback socket. The test checks that the
 * settings given to the socket reach each stack's container as configuration, and that a
 * checkpoint added on one client shows up on the other. Each Stack owns its own event dispatch
 * thread, wrapper context and service container. Its OT client is created inside the factory that
 * the container calls with the server's configuration. Model reads and writes go through call or
 * await, which run on that stack's thread. Ann's root must settle on the server before bob loads
 * it.
 */
package jetbrains.ocelot.ot.model.protocol.client;

import static jetbrains.ocelot.ot.model.protocol.client.OtServerFixture.DOC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import jetbrains.datalore.platform.services.fileSystem.ot.model.Checkpoint;
import jetbrains.datalore.platform.services.fileSystem.ot.model.Checkpoints;
import jetbrains.datalore.platform.services.fileSystem.ot.model.PlatformFsEntityWrapperFactory;
import jetbrains.ocelot.base.async.Asyncs;
import jetbrains.ocelot.base.edt.EventDispatchThread;
import jetbrains.ocelot.base.edt.server.ExecutorEdtManager;
import jetbrains.ocelot.base.function.Supplier;
import jetbrains.ocelot.base.json.JsonObject;
import jetbrains.ocelot.base.registration.Registration;
import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.ot.command.EntityContextCommandProcessor;
import jetbrains.ocelot.ot.model.protocol.client.OtServerFixture.Doc;
import jetbrains.ocelot.ot.model.protocol.service.OtServerService;
import jetbrains.ocelot.ot.model.protocol.service.OtServiceEndpoint;
import jetbrains.ocelot.ot.model.protocol.service.ServiceEndpointContainer;
import jetbrains.ocelot.ot.model.wrapper.WrapperContext;
import jetbrains.ocelot.ot.transport.socket.LoopbackSocket;

public class SocketClientTest {
  /**
   * Two client stacks, each a container with an OT endpoint over a client and a socket manager,
   * get the server's configuration over the loopback socket, and an edit made on one reaches the
   * other.
   */
  @Test
  public void editReachesOtherClientOverSocket() throws Exception {
    // The try-with-resources closes the socket first, and then the finally block closes the
    // fixture that owns the server, even when an assertion fails.
    OtServerFixture fixture = new OtServerFixture();
    JsonObject settings = new JsonObject();
    // The value 5 given here is what the test later reads back from bob's container config under
    // ServiceEndpointContainer.SETTINGS.
    settings.put("runDelay", 5);
    // The socket serves a single service: the fixture's server, registered under the OT endpoint's
    // short name that each stack's endpoint also uses.
    try (LoopbackSocket socket = new LoopbackSocket(Collections.singletonList(new OtServerService(OtServiceEndpoint.SERVICE_SHORT_NAME, fixture.server)), settings)) {
      Stack ann = new Stack(socket, "ann", false);
      // The third argument reaches OtServiceEndpoint, so ann's endpoint is built unthrottled and
      // bob's throttled.
      Stack bob = new Stack(socket, "bob", true);
      assertEquals(5, bob.myContainer.config().get().get(ServiceEndpointContainer.SETTINGS).getInt("runDelay"));

      // The doc is built on ann's thread. Adding the root, its Checkpoints and the first point all
      // run inside one execute of the command processor.
      Doc doc = ann.call(() -> {
        Doc result = new Doc(ann.myContext, new Entity(DOC));
        ann.myContext.get(EntityContextCommandProcessor.KEY).execute(() -> {
          ann.myContext.getEntityContext().getRootEntities().add(result.getEntity());
          result.checkpoints().set(new Checkpoints(ann.myContext));
          result.checkpoints().get().add(1, "ann", "first", "2401010000");
        });
        return result;
      });
      EntityId id = doc.getId();
      // The wait ends when ann's client holds the root with a positive version and an empty
      // command queue, so the root exists on the server before bob asks for it.
      ann.await(() -> settled(ann.myClient, id));

      // loadRoot returns an Async, so flatScheduleAsync runs it on bob's thread and
      // OtServerFixture.result blocks the test thread for the loaded Doc.
      Doc loaded = OtServerFixture.result(bob.myEdt.flatScheduleAsync(() -> bob.myContext.<Doc>loadRoot(id)));
      assertEquals("first", bob.call(() -> loaded.checkpoints().get().points().iterator().next().message().get()));
      bob.call(() -> {
        // Ann's copy can change only after the server forwards this command, so the test polls on
        // ann's thread instead of checking once.
        bob.myContext.get(EntityContextCommandProcessor.KEY).execute(() -> loaded.checkpoints().get().add(2, "bob", "second", "2401010001"));
        return null;
      });
      ann.await(() -> doc.checkpoints().get().points().size() == 2);
      // The new point is picked by its version 2, not by its place in points(), and null stands
      // for no such point.
      Checkpoint second = ann.call(() -> doc.checkpoints().get().points().stream().filter(p -> p.version().get() == 2).findFirst().orElse(null));
      assertNotNull(second);
      assertEquals("second", ann.call(() -> second.message().get()));
    } finally {
      fixture.close();
    }
  }

  /**
   * A root counts as settled when the client holds state for it, the server has given it a version
   * above 0, and no commands wait in its queue; a null state means the root is not yet known here.
   */
  private static boolean settled(Client client, EntityId id) {
    ClientRootImpl root = (ClientRootImpl) client.getRootState(id);
    return root != null && root.getVersion() > 0 && root.getCommandQueue().isEmpty();
  }

  /**
   * A client stack as a program builds one: its OT endpoint is made from the configuration that
   * the server sends.
   */
  private static class Stack {
    /**
     * Each stack has its own executor-backed EDT, and call and await touch the client objects only
     * from that thread.
     */
    private final ExecutorEdtManager myEdtManager = new ExecutorEdtManager("client");
    private final EventDispatchThread myEdt = myEdtManager.getEdt();
    private final WrapperContext myContext = new WrapperContext();
    private final ServiceEndpointContainer myContainer = new ServiceEndpointContainer();
    private Client myClient;

    /**
     * The wrapper factories and the configurable service are registered before connecting, so the
     * endpoint can be built as soon as configuration arrives. The constructor returns only after
     * the socket is connected and the container has a configuration.
     */
    Stack(LoopbackSocket socket, String user, boolean throttled) throws Exception {
      // For any concept other than DOC this factory returns null.
      myContext.addEntityWrapperFactory((ctx, e) -> DOC.equals(e.getConceptId()) ? new Doc(ctx, e) : null);
      myContext.addEntityWrapperFactory(new PlatformFsEntityWrapperFactory());
      myContainer.addConfigurableService(configuration -> {
        // myClient is assigned only when the container calls this factory with a configuration, so
        // it stays null until then.
        myClient = Client.createAndBind(false, myContext, myEdt);
        return new OtServiceEndpoint(OtServiceEndpoint.SERVICE_SHORT_NAME, myClient, configuration, myEdt, throttled);
      });
      LoopbackSocket.await(socket.connect(myContainer, user, myEdtManager).connected(), true);
      // Waiting for the configuration lets a test read config() right after construction, as the
      // check on bob's settings does.
      await(() -> myContainer.config().get() != null);
    }

    <T> T call(Supplier<T> action) {
      // The action runs on myEdt, its value is wrapped in a constant Async, and
      // OtServerFixture.result blocks the caller until it is there.
      return OtServerFixture.result(myEdt.flatScheduleAsync(() -> Asyncs.constant(action.get())));
    }

    /**
     * Checks the condition on the client's thread until it holds.
     */
    void await(Supplier<Boolean> condition) throws InterruptedException {
      CountDownLatch latch = new CountDownLatch(1);
      // The condition is checked again every 10 units on the EDT. Once it holds, further calls to
      // countDown leave the latch at zero.
      Registration checks = myEdt.scheduleRepeating(10, () -> {
        if (condition.get()) {
          latch.countDown();
        }
      });
      try {
        // If the condition does not hold within LoopbackSocket.TIMEOUT_SECONDS, latch.await
        // returns false and the test fails here.
        assertEquals(true, latch.await(LoopbackSocket.TIMEOUT_SECONDS, TimeUnit.SECONDS));
      } finally {
        // Removing the repeating check in finally stops it from running on the EDT after a pass or
        // a timeout.
        checks.remove();
      }
    }
  }
}
