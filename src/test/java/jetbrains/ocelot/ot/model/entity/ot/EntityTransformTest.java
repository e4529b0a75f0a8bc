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
    base.getRootEntities().add(root);

    Operation<EntityContext> server = record(base, ctx -> {
      Entity r = ctx.getRoot(R);
      r.set(P, "server");
      r.get(KIDS).add(new Entity(C, new EntityId("s")));
      r.get(MAIN).add(new Entity(C, new EntityId("sMain")));
      r.get(REF).add(new EntityReference(new EntityId("x")));
      Entity bb = r.get(KIDS).get(new EntityId("b"));
      Entities.clear(bb);
      r.get(KIDS).remove(bb);
    });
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
    server.transform(client, true).execute(atServer);
    EntityContext atClient = client.execute(Entities.copyPreservingIds(base));
    client.transform(server, false).execute(atClient);

    assertEquals(Entities.prettyPrint(atServer), Entities.prettyPrint(atClient));
    Entity result = atServer.getRoot(R);
    assertEquals("server", result.get(P));
    assertNull(result.get(KIDS).get(new EntityId("b")));
    assertNotNull(result.get(KIDS).get(new EntityId("s")));
    assertNotNull(result.get(KIDS).get(new EntityId("c")));
    assertNotNull(result.get(MAIN).get(new EntityId("sMain")));
    assertEquals(1, result.get(REF).size());
    assertNotNull(atServer.getAllEntities().get(new EntityId("m1")));
  }

  private static Operation<EntityContext> record(EntityContext base, Consumer<EntityContext> edits) {
    EntityContext context = Entities.copyPreservingIds(base);
    List<Operation<EntityContext>> ops = new ArrayList<>();
    EntityContextOperationsTracker tracker = new EntityContextOperationsTracker(context) {
      @Override
      protected void operationHappened(Operation<EntityContext> operation) {
        ops.add(operation);
      }
    };
    edits.accept(context);
    tracker.dispose();
    return new CompositeOperation<>(ops);
  }
}
