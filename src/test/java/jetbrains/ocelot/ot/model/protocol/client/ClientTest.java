/*
 * End-to-end tests of clients against an in-process server from OtServerFixture. They cover edits
 * reaching another client, concurrent edits ending up matching the server's root, a rejected
 * command being undone on its client, unacknowledged commands being resent after a reconnect, a
 * client restored from a memento, and partial loading that survives a reconnect. Each action runs
 * on its client's thread through a Peer, and the tests wait for conditions with await instead of
 * sleeping.
 */
package jetbrains.ocelot.ot.model.protocol.client;

import static jetbrains.ocelot.ot.model.protocol.client.OtServerFixture.ITEM;
import static jetbrains.ocelot.ot.model.protocol.client.OtServerFixture.ITEMS;
import static jetbrains.ocelot.ot.model.protocol.client.OtServerFixture.TEXT;
import static jetbrains.ocelot.ot.model.protocol.client.OtServerFixture.doc;
import static org.junit.Assert.assertEquals;

import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;

import jetbrains.ocelot.ot.model.entity.Entities;
import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.entity.EntityReference;
import jetbrains.ocelot.ot.model.protocol.client.OtServerFixture.Peer;

public class ClientTest {
  /**
   * JUnit makes a new instance per test, so each test gets its own server, closed in tearDown.
   */
  private final OtServerFixture myFixture = new OtServerFixture();

  @After
  public void tearDown() {
    myFixture.close();
  }

  /**
   * AddDoc waits for the server to acknowledge the new root; newDoc returns right away, for tests
   * where that acknowledgement must not be awaited.
   */
  private EntityId addDoc(Peer peer, String text) {
    EntityId id = newDoc(peer, text);
    peer.await(() -> peer.settled(id));
    return id;
  }

  private static EntityId newDoc(Peer peer, String text) {
    return peer.call(() -> {
      Entity doc = doc(text);
      peer.client.getModel().getRootEntities().add(doc);
      return doc.getId();
    });
  }

  private Entity load(Peer peer, EntityId id) {
    return peer.get(() -> peer.client.loadEntity(new EntityReference(id)).getAsync());
  }

  /**
   * The server's thread waits until the latch is counted down.
   */
  private CountDownLatch holdServer() {
    // The blocking task holds the server's event thread, so whatever the server is sent waits
    // behind it until the latch opens.
    CountDownLatch latch = new CountDownLatch(1);
    myFixture.server.getEdt().schedule(() -> {
      try {
        latch.await();
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    });
    return latch;
  }

  @Test
  public void editsReachTheOtherClientAndConcurrentEditsEndInTheServersRoot() {
    Peer a = myFixture.peer();
    Peer b = myFixture.peer();
    EntityId id = addDoc(a, "1");
    assertEquals("1", load(b, id).get(TEXT));

    a.run(() -> a.root(id).set(TEXT, "2"));
    b.await(() -> "2".equals(b.root(id).get(TEXT)));

    // The server waits until both have edited, so neither edit is made over the other.
    CountDownLatch edited = holdServer();
    a.run(() -> {
      a.root(id).set(TEXT, "a");
      a.root(id).get(ITEMS).add(new Entity(ITEM));
    });
    b.run(() -> {
      b.root(id).set(TEXT, "b");
      b.root(id).get(ITEMS).add(new Entity(ITEM));
    });
    edited.countDown();
    // Each client must hold both items and have no commands left unacknowledged before the roots
    // are compared.
    a.await(() -> a.root(id).get(ITEMS).size() == 2 && a.settled(id));
    b.await(() -> b.root(id).get(ITEMS).size() == 2 && b.settled(id));
    String server = myFixture.onServer(() -> Entities.prettyPrint(myFixture.server.getCurrentModel().getRoot(id)));
    assertEquals(server, a.call(() -> Entities.prettyPrint(a.root(id))));
    assertEquals(server, b.call(() -> Entities.prettyPrint(b.root(id))));
  }

  @Test
  public void rejectedCommandIsRevertedOnItsClient() {
    Peer a = myFixture.peer();
    Peer b = myFixture.peer();
    EntityId id = addDoc(a, "first");

    // B adds a root with the id of a's doc; the server rejects it, so the root vanishes from b,
    // and loading gives a's text.
    b.run(() -> b.client.getModel().getRootEntities().add(new Entity(OtServerFixture.DOC, id)));
    b.await(() -> b.root(id) == null);
    assertEquals("first", load(b, id).get(TEXT));
  }

  @Test
  public void reconnectSendsWhatWasNotAcknowledgedAndMementoGoesOn() {
    Peer a = myFixture.peer();
    Peer b = myFixture.peer();
    EntityId id = addDoc(a, "1");
    load(b, id);

    // A edits while cut off and b adds an item meanwhile; after reconnecting, a receives the item
    // and b receives "offline".
    a.disconnect();
    a.run(() -> a.root(id).set(TEXT, "offline"));
    b.run(() -> b.root(id).get(ITEMS).add(new Entity(ITEM)));
    b.await(() -> b.settled(id));
    a.connect();
    a.await(() -> a.root(id).get(ITEMS).size() == 1 && a.settled(id));
    b.await(() -> "offline".equals(b.root(id).get(TEXT)));

    a.disconnect();
    a.run(() -> a.root(id).set(TEXT, "saved"));
    // The memento is taken while a is offline with "saved" unacknowledged; a client built from it
    // sends that edit and keeps getting b's later changes.
    Peer c = myFixture.peer(new ClientBuilder().setMemento(a.call(a.client::getMemento)).build());
    b.await(() -> "saved".equals(b.root(id).get(TEXT)));
    b.run(() -> b.root(id).get(ITEMS).clear());
    c.await(() -> c.root(id).get(ITEMS).isEmpty() && c.settled(id));
  }

  /**
   * The server applies the add of a new root only once its client has left, so the acknowledgement
   * is lost; another root is made while the client is away. A client restored from its memento,
   * then the client itself, end holding both roots.
   */
  @Test
  public void newRootWhoseAcknowledgementWasLostIsKeptAfterReconnect() {
    Peer a = myFixture.peer();
    // The server is held, so a's add is still queued when a disconnects; once it is released, the
    // server applies it anyway.
    CountDownLatch left = holdServer();
    EntityId id = newDoc(a, "new");
    a.disconnect();
    left.countDown();
    assertEquals("new", myFixture.onServer(() -> myFixture.server.getCurrentModel().getRoot(id).get(TEXT)));
    // This second root exists only on the client while it is away.
    EntityId offline = newDoc(a, "offline");

    Peer restored = myFixture.peer(new ClientBuilder().setMemento(a.call(a.client::getMemento)).build());
    restored.await(() -> restored.settled(id) && restored.settled(offline));
    a.connect();
    a.await(() -> a.settled(id) && a.settled(offline));
  }

  /**
   * A client that loaded only an entity two levels under a root still gets the changes under it
   * after it has reconnected.
   */
  @Test
  public void partlyLoadedRootGetsChangesUnderItsEntityAfterReconnect() {
    // This test uses its own partial-loading fixture, closed in finally; the shared one is still
    // closed by tearDown.
    OtServerFixture fixture = new OtServerFixture(true);
    try {
      Peer a = fixture.peer();
      Peer b = fixture.peer(new ClientBuilder().setPartialLoadingEnabled(true).build());
      Entity grandchild = doc("1");
      EntityId id = a.call(() -> {
        Entity doc = doc("root");
        Entity child = new Entity(ITEM);
        doc.get(ITEMS).add(child);
        child.get(ITEMS).add(grandchild);
        a.client.getModel().getRootEntities().add(doc);
        return doc.getId();
      });
      a.await(() -> a.settled(id));
      // B loads only the grandchild, addressed by the root and then its own id.
      b.get(() -> b.client.loadEntity(new EntityReference(id, grandchild.getId())).getAsync());

      b.disconnect();
      b.connect();
      b.await(() -> b.settled(id));
      a.run(() -> grandchild.set(TEXT, "2"));
      // B holds only part of the root, so the grandchild is looked up by id among all entities.
      b.await(() -> "2".equals(b.client.getModel().getAllEntities().get(grandchild.getId()).get(TEXT)));
    } finally {
      fixture.close();
    }
  }
}
