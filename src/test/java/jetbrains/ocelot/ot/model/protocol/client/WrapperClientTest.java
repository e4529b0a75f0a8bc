/*
 * Loads and unloads OT roots through the WrapperContext of clients that OtServerFixture makes. The
 * tests cover wrappers for roots and nested entities, NOT_FOUND rejections, which roots a manually
 * run collector leaves, reference-counted loading, content providers, and an edit passing between
 * two peers. Each test first makes a doc on an owner peer with addDoc, which waits until that
 * peer's root is settled, and then loads it on a fresh peer. The Peer helpers are used as follows:
 * call gets a value computed on the peer's thread, get gets the value of a returned Async, failure
 * gets its error, and run performs an action.
 */
package jetbrains.ocelot.ot.model.protocol.client;

import static jetbrains.ocelot.ot.model.protocol.client.OtServerFixture.DOC;
import static jetbrains.ocelot.ot.model.protocol.client.OtServerFixture.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collection;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;

import jetbrains.datalore.platform.services.computationTransport.OtContentProvider;
import jetbrains.datalore.platform.services.computationTransport.WrapperContextContentProvider;
import jetbrains.datalore.platform.services.fileSystem.ot.model.Checkpoint;
import jetbrains.datalore.platform.services.fileSystem.ot.model.Checkpoints;
import jetbrains.datalore.platform.services.util.RegisteredRef;
import jetbrains.datalore.platform.services.util.wrapper.RefCountingRootLoader;
import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.base.async.SimpleAsync;
import jetbrains.ocelot.ot.commons.protocol.OtRejectionException;
import jetbrains.ocelot.ot.commons.protocol.RejectionReason;
import jetbrains.ocelot.ot.model.entity.Entities;
import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.entity.EntityReference;
import jetbrains.ocelot.ot.model.ot.command.EntityContextCommandProcessor;
import jetbrains.ocelot.ot.model.protocol.client.OtServerFixture.Doc;
import jetbrains.ocelot.ot.model.protocol.client.OtServerFixture.Peer;
import jetbrains.ocelot.ot.model.protocol.server.GC;
import jetbrains.ocelot.ot.model.protocol.server.GarbageCollector;
import jetbrains.ocelot.ot.model.protocol.server.LoadEntitiesManager;
import jetbrains.ocelot.ot.model.protocol.server.UnloadStrategies;

public class WrapperClientTest {
  /**
   * JUnit makes a new instance for each test method, so every test gets its own fixture, closed in
   * tearDown.
   */
  private final OtServerFixture myFixture = new OtServerFixture();

  @After
  public void tearDown() {
    myFixture.close();
  }

  /**
   * A doc with checkpoints, made through the wrapper context of the peer as one command.
   */
  private Doc addDoc(Peer peer, String message) {
    Doc doc = peer.call(() -> {
      Doc result = new Doc(peer.context, new Entity(DOC));
      // Adding the root, its Checkpoints and the first point run inside a single execute, and the
      // first point has version 1.
      peer.context.get(EntityContextCommandProcessor.KEY).execute(() -> {
        peer.context.getEntityContext().getRootEntities().add(result.getEntity());
        result.checkpoints().set(new Checkpoints(peer.context));
        result.checkpoints().get().add(1, "ann", message, "2401010000");
      });
      return result;
    });
    // Returning only after the root is settled means another peer can load the doc by its id right
    // away.
    peer.await(() -> peer.settled(doc.getId()));
    return doc;
  }

  private Doc loadDoc(Peer peer, EntityId id) {
    return peer.get(() -> peer.context.<Doc>loadRoot(id));
  }

  @Test
  public void loadingThroughWrapperContext() {
    Peer owner = myFixture.wrapperPeer();
    EntityId id = addDoc(owner, "m").getId();
    Peer peer = myFixture.wrapperPeer();

    Doc doc = loadDoc(peer, id);
    // The Doc that loadRoot resolves to is the same object the context holds for the client's root
    // entity, not a second wrapper.
    assertSame(doc, peer.call(() -> peer.context.getWrapperFor(peer.root(id))));
    EntityId checkpointsId = peer.call(() -> doc.checkpoints().get().getId());
    // Loading a nested entity by reference, that is root id plus entity id, yields the Checkpoints
    // wrapper already reachable from the loaded doc.
    Checkpoints checkpoints = peer.get(() -> peer.context.<Checkpoints>loadEntity(new EntityReference(id, checkpointsId)));
    assertSame(doc.checkpoints().get(), checkpoints);
    // Loading an unknown root fails with an OtRejectionException whose reason is NOT_FOUND.
    Throwable failure = peer.failure(() -> peer.context.loadRoot(new EntityId("missing")));
    assertEquals(RejectionReason.NOT_FOUND, ((OtRejectionException) failure).getReason());

    peer.run(() -> peer.context.unloadRoot(id));
    // After unloadRoot the client has no state for the root and the context lists no roots at all.
    assertTrue(peer.call(() -> peer.root(id) == null && peer.context.getRoots().isEmpty()));
  }

  @Test
  public void lockedAndLoadingRootsStayOthersAreCollected() {
    Peer owner = myFixture.wrapperPeer();
    // Three docs get three roles: locked is pinned through the manager, loading is checked while a
    // load of it is in progress, and counted is used for reference counting.
    EntityId locked = addDoc(owner, "1").getId();
    EntityId loading = addDoc(owner, "2").getId();
    EntityId counted = addDoc(owner, "3").getId();
    Peer peer = myFixture.wrapperPeer();
    LoadEntitiesManager manager = peer.call(() -> new LoadEntitiesManager(peer.context));
    loadDoc(peer, locked);
    loadDoc(peer, loading);

    assertTrue(peer.get(() -> {
      SimpleAsync<Boolean> held = new SimpleAsync<>();
      // The check runs inside the load's success handler, so it sees the manager's locks at that
      // moment, and held carries the answer out to the test thread.
      peer.context.loadRoot(loading).onSuccess(d -> held.success(manager.getLockedRoots().contains(loading)));
      return held;
    }));
    peer.run(() -> manager.lock(locked));
    GarbageCollector gc = GC.install(GarbageCollector.newManualGC(), peer.context, peer.edt, model -> {
      // The strategy offers every root that unloadAll picks, minus the ones the manager reports as
      // locked.
      Collection<EntityId> ids = UnloadStrategies.unloadAll().getRootsToUnload(model);
      ids.removeAll(manager.getLockedRoots());
      return ids;
    });
    gc.gc();
    // After one manual collection only the locked root remains in the client's model; the other
    // loaded root, whose load has completed, is gone.
    assertEquals(Collections.singleton(locked), peer.call(() -> Entities.getRootIds(peer.client.getModel())));
    gc.dispose();

    RefCountingRootLoader loader = peer.call(() -> new RefCountingRootLoader(peer.context, peer.edt));
    RegisteredRef<Doc> first = peer.get(() -> loader.<Doc>load(counted));
    RegisteredRef<Doc> second = peer.get(() -> loader.<Doc>load(counted));
    // Two loads through the loader give two refs to one root. Removing the first keeps the root,
    // and removing the second unloads it.
    first.remove();
    assertNotNull(peer.call(() -> peer.root(counted)));
    second.remove();
    assertNull(peer.call(() -> peer.root(counted)));

    // a load with no success handler, force-released by the next load, then failing
    Throwable failure = peer.failure(() -> {
      Async<Doc> missing = peer.context.loadRoot(new EntityId("missing"));
      peer.context.loadRoot(locked);
      return missing;
    });
    // The load of the missing root that was returned still fails with NOT_FOUND after the later
    // load of locked.
    assertEquals(RejectionReason.NOT_FOUND, ((OtRejectionException) failure).getReason());
  }

  @Test
  public void checkpointAddedOnOneClientIsSeenOnAnother() {
    Peer first = myFixture.wrapperPeer();
    Doc doc = addDoc(first, "first");
    Peer second = myFixture.wrapperPeer();
    Doc loaded = loadDoc(second, doc.getId());

    Checkpoint checkpoint = second.call(() -> loaded.checkpoints().get().points().iterator().next());
    assertEquals("first", checkpoint.message().get());
    assertEquals(Integer.valueOf(1), checkpoint.version().get());
    // The point is added through the second peer's wrapper, and the first peer sees it only by
    // polling its own doc.
    second.run(() -> loaded.checkpoints().get().add(2, "bob", "second", "2401010001"));
    first.await(() -> doc.checkpoints().get().points().size() == 2);
  }

  @Test
  public void contentProvidersLoadContent() {
    Peer owner = myFixture.wrapperPeer();
    EntityId id = addDoc(owner, "m").getId();

    Peer peer = myFixture.wrapperPeer();
    // The provider works on the other peer's context and thread. Its result is awaited from the
    // test thread through result, not through a Peer helper.
    OtContentProvider provider = new OtContentProvider(peer.context, peer.edt, 5000);
    RegisteredRef<Doc> ref = result(provider.<Doc>loadContent(id));
    assertEquals(id, ref.get().getId());
    // Removing the only ref that the provider handed out unloads the root from that peer.
    ref.remove();
    assertNull(peer.call(() -> peer.root(id)));

    WrapperContextContentProvider direct = new WrapperContextContentProvider(owner.context);
    RegisteredRef<Doc> own = owner.get(() -> direct.<Doc>loadContent(id));
    // Loading through the owner's own context gives back the wrapper the owner already has, and
    // removing that ref unloads the root there as well.
    assertSame(owner.call(() -> owner.context.getWrapperFor(owner.root(id))), own.get());
    owner.run(own::remove);
    assertNull(owner.call(() -> owner.root(id)));
  }
}
