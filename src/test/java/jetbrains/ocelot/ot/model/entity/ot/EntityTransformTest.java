/*
 * Checks that concurrent edits to an entity context converge. Each side's edits are recorded as
 * one operation against a common base. Each side applies its own operation and then the other's
 * transformed through it, and both results must print the same. record() runs edits on a copy of
 * the base while a tracker collects every operation they produce. converge() repeats the exchange
 * with each operation taking the server role once. The boolean given to transform tells which side
 * is the server, and the assertions show the server winning ties such as two sets of one property.
 */
package jetbrains.ocelot.ot.model.entity.ot;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;

import jetbrains.ocelot.ot.model.RoleId;
import jetbrains.ocelot.ot.model.entity.Entities;
import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityChildId;
import jetbrains.ocelot.ot.model.entity.EntityConceptId;
import jetbrains.ocelot.ot.model.entity.EntityContext;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.entity.EntityPropertyId;
import jetbrains.ocelot.ot.model.entity.EntityReference;
import jetbrains.ocelot.ot.model.entity.EntityReferenceId;
import jetbrains.ocelot.ot.model.ot.CompositeOperation;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.command.EntityContextOperationsTracker;

public class EntityTransformTest {
  private static final EntityConceptId C = new EntityConceptId("c");
  private static final EntityPropertyId P = new EntityPropertyId("p");
  private static final EntityChildId KIDS = new EntityChildId("kids", RoleId.MULTI);
  private static final EntityChildId MAIN = new EntityChildId("main", RoleId.SINGLE);
  private static final EntityReferenceId REF = new EntityReferenceId("ref", RoleId.MULTI);
  private static final EntityId R = new EntityId("r");

  @Test
  public void concurrentEditsConverge() {
    EntityContext base = new EntityContext();
    Entity root = new Entity(C, R);
    Entity b = new Entity(C, new EntityId("b"));
    b.get(KIDS).add(new Entity(C, new EntityId("b1")));
    root.get(KIDS).add(b);
    root.get(KIDS).add(new Entity(C, new EntityId("m")));
    // The base is never edited itself; every recording and every replay works on its own
    // id-preserving copy.
    base.getRootEntities().add(root);

    // The server sets p, adds children in both roles, adds a reference to x, and empties and then
    // removes b.
    Operation<EntityContext> server = record(base, ctx -> {
      Entity r = ctx.getRoot(R);
      r.set(P, "server");
      r.get(KIDS).add(new Entity(C, new EntityId("s")));
      r.get(MAIN).add(new Entity(C, new EntityId("sMain")));
      r.get(REF).add(new EntityReference(new EntityId("x")));
      Entity bb = r.get(KIDS).get(new EntityId("b"));
      // b is emptied before it leaves KIDS, so removing its content is part of the recorded server
      // operation as well.
      Entities.clear(bb);
      r.get(KIDS).remove(bb);
    });
    // The client collides with the server on p, on the single role MAIN and on the same reference
    // x. It also edits inside b, which the server removes, and adds under m, which the server does
    // not touch.
    Operation<EntityContext> client = record(base, ctx -> {
      Entity r = ctx.getRoot(R);
      r.set(P, "client");
      r.get(KIDS).add(new Entity(C, new EntityId("c")));
      r.get(MAIN).add(new Entity(C, new EntityId("cMain")));
      r.get(REF).add(new EntityReference(new EntityId("x")));
      Entity bb = r.get(KIDS).get(new EntityId("b"));
      bb.set(P, "edited");
      bb.get(KIDS).add(new Entity(C, new EntityId("b2")));
      Entity m = ctx.getAllEntities().get(new EntityId("m"));
      m.get(KIDS).add(new Entity(C, new EntityId("m1")));
    });

    EntityContext atServer = server.execute(Entities.copyPreservingIds(base));
    // On the server side the server's own operation transforms the client's, with true marking it
    // as the server. The client side mirrors this with false.
    server.transform(client, true).execute(atServer);
    EntityContext atClient = client.execute(Entities.copyPreservingIds(base));
    client.transform(server, false).execute(atClient);

    assertEquals(Entities.prettyPrint(atServer), Entities.prettyPrint(atClient));
    Entity result = atServer.getRoot(R);
    // Both sides set p, and the server's value is kept.
    assertEquals("server", result.get(P));
    // The server's removal of b wins over the client's edits inside b.
    assertNull(result.get(KIDS).get(new EntityId("b")));
    assertNotNull(result.get(KIDS).get(new EntityId("s")));
    assertNotNull(result.get(KIDS).get(new EntityId("c")));
    // Both sides filled the single role MAIN. Only the server's child is checked to be there.
    assertNotNull(result.get(MAIN).get(new EntityId("sMain")));
    // Both sides added the same reference, and the result holds it once.
    assertEquals(1, result.get(REF).size());
    // The client's addition under m survives, since the server never touched m.
    assertNotNull(atServer.getAllEntities().get(new EntityId("m1")));
  }

  @Test
  public void moveConvergesWithConcurrentEdits() {
    EntityContext base = new EntityContext();
    Entity root = new Entity(C, R);
    // p1, p2 and p3 sit side by side under the root. e, with its child e1, starts in p1's MAIN and
    // f starts in p3's MAIN.
    for (String id : new String[] {"p1", "p2", "p3"}) {
      root.get(KIDS).add(new Entity(C, new EntityId(id)));
    }
    Entity e = new Entity(C, new EntityId("e"));
    root.get(KIDS).get(new EntityId("p1")).get(MAIN).add(e);
    e.get(KIDS).add(new Entity(C, new EntityId("e1")));
    root.get(KIDS).get(new EntityId("p3")).get(MAIN).add(new Entity(C, new EntityId("f")));
    base.getRootEntities().add(root);
    // Adding e, which is already held by p1, to p2's MAIN re-parents it. Each scenario below pairs
    // this move with a different concurrent edit.
    Operation<EntityContext> move = record(base, ctx -> ctx.getAllEntities().get(new EntityId("p2")).get(MAIN).add(ctx.getAllEntities().get(new EntityId("e"))));
    Operation<EntityContext> edit = record(base, ctx -> ctx.getAllEntities().get(new EntityId("e1")).set(P, "x"));
    // An edit deep inside the moved subtree must still arrive once the move is applied.
    assertTrue(converge(base, move, edit).contains("p = x"));
    Operation<EntityContext> remove = record(base, ctx -> ctx.getRoot(R).get(KIDS).get(new EntityId("p1")).get(MAIN).clear());
    // When the old parent's MAIN is cleared concurrently, e must be absent from the converged
    // result on both sides.
    assertFalse(converge(base, move, remove).contains("id=e,"));
    Operation<EntityContext> other = record(base, ctx -> ctx.getAllEntities().get(new EntityId("p2")).get(MAIN).add(ctx.getAllEntities().get(new EntityId("f"))));
    // A second entity moved into the same single role MAIN; only convergence is checked here.
    converge(base, move, other);
  }

  @Test
  public void movedEntityRemovedOnBothSidesTerminates() {
    EntityContext base = new EntityContext();
    Entity root = new Entity(C, R);
    root.get(KIDS).add(new Entity(C, new EntityId("p")));
    root.get(KIDS).add(new Entity(C, new EntityId("q")));
    root.get(KIDS).get(new EntityId("p")).get(KIDS).add(new Entity(C, new EntityId("e")));
    base.getRootEntities().add(root);
    // One side removes e where it is.
    Operation<EntityContext> remove = record(base, ctx -> ctx.getRoot(R).get(KIDS).get(new EntityId("p")).get(KIDS).clear());
    // The other side moves e to q and then removes it from q. The test only checks that each
    // transform returns an operation, not what the result looks like.
    Operation<EntityContext> moveAndRemove = record(base, ctx -> {
      Entity q = ctx.getRoot(R).get(KIDS).get(new EntityId("q"));
      q.get(KIDS).add(ctx.getAllEntities().get(new EntityId("e")));
      q.get(KIDS).clear();
    });
    assertNotNull(remove.transform(moveAndRemove, true));
    assertNotNull(moveAndRemove.transform(remove, false));
  }

  /**
   * Applies each operation, then the other transformed through it, with the first one as the
   * server's and then the second, and checks that both sides agree.
   */
  private static String converge(EntityContext base, Operation<EntityContext> a, Operation<EntityContext> b) {
    // In round 0, a is the server and b the client; in round 1 the roles swap. Each round asserts
    // agreement, and the returned text is from round 1, with b as the server.
    String result = null;
    for (int i = 0; i < 2; i++) {
      Operation<EntityContext> server = i == 0 ? a : b;
      Operation<EntityContext> client = i == 0 ? b : a;
      EntityContext atServer = server.execute(Entities.copyPreservingIds(base));
      server.transform(client, true).execute(atServer);
      EntityContext atClient = client.execute(Entities.copyPreservingIds(base));
      client.transform(server, false).execute(atClient);
      result = Entities.prettyPrint(atServer);
      assertEquals(result, Entities.prettyPrint(atClient));
    }
    return result;
  }

  private static Operation<EntityContext> record(EntityContext base, Consumer<EntityContext> edits) {
    // Edits run on a throwaway copy, so base stays usable as the common starting point for every
    // recording.
    EntityContext context = Entities.copyPreservingIds(base);
    List<Operation<EntityContext>> ops = new ArrayList<>();
    EntityContextOperationsTracker tracker = new EntityContextOperationsTracker(context) {
      @Override
      protected void operationHappened(Operation<EntityContext> operation) {
        // Operations are collected in the order the tracker reports them, and the composite built
        // below keeps that order.
        ops.add(operation);
      }
    };
    edits.accept(context);
    // The tracker is disposed once the edits are done, before the composite is built from the
    // collected list.
    tracker.dispose();
    return new CompositeOperation<>(ops);
  }
}
