/*
 * Checks persistence of entity ids and entity-context operations. Id persisters for references,
 * concepts and role ids must round trip, and a delegating id context must find a kind known only
 * to a later delegate. A composite operation is serialized to JSON, parsed from text, read back
 * and serialized again, and the two texts must match. The read operation is then replayed and
 * compared with a tree built by hand.
 */
package jetbrains.ocelot.ot.model.entity.ot.persistence;

import static org.junit.Assert.*;

import org.junit.Test;

import jetbrains.ocelot.base.json.JsonArray;
import jetbrains.ocelot.base.json.Json;
import jetbrains.ocelot.base.persister.Persister;
import jetbrains.ocelot.ot.model.RoleId;
import jetbrains.ocelot.ot.model.entity.Entities;
import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityChildId;
import jetbrains.ocelot.ot.model.entity.EntityConceptId;
import jetbrains.ocelot.ot.model.entity.EntityContext;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.entity.EntityModelBlobId;
import jetbrains.ocelot.ot.model.entity.EntityReference;
import jetbrains.ocelot.ot.model.entity.EntityReferenceId;
import jetbrains.ocelot.ot.model.entity.ot.OperationBuilder;
import jetbrains.ocelot.ot.model.entity.ot.context.BuildRootOperation;
import jetbrains.ocelot.ot.model.entity.ot.move.MoveOperation;
import jetbrains.ocelot.ot.model.node.Model;
import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.node.NodeConceptId;
import jetbrains.ocelot.ot.model.node.NodeId;
import jetbrains.ocelot.ot.model.node.NodePropertyId;
import jetbrains.ocelot.ot.model.node.ot.persistence.NodeIdPersistenceContext;
import jetbrains.ocelot.ot.model.ot.CompositeOperation;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.persistence.id.IdPersistenceContext;
import jetbrains.ocelot.ot.model.ot.persistence.id.IdPersisters;

public class EntityPersistenceTest {
  private static final EntityConceptId C = new EntityConceptId("c");
  private static final EntityChildId KIDS = new EntityChildId("kids", RoleId.MULTI);

  @Test
  public void idsRoundTrip() {
    // The samples put '/' and ':' inside ids and include references made of two ids, so each round
    // trip checks that those characters do not break how the parts are split.
    Persister<EntityReference> refs = IdPersisters.entityReferencePersister();
    for (EntityReference ref : new EntityReference[] {new EntityReference(new EntityId("o/1")),
        new EntityReference(new EntityId("a:b"), new EntityId("c")), new EntityReference(new EntityId("r"), new EntityId("e:f"))}) {
      assertEquals(ref, refs.deserialize(refs.serialize(ref)));
    }
    // A reference with a single id serializes to just that id's text.
    assertEquals("r", refs.serialize(new EntityReference(new EntityId("r"))));
    // A null reference serializes to something that reads back as null.
    assertNull(refs.deserialize(refs.serialize(null)));
    // A null entity id serializes to the empty string.
    assertEquals("", IdPersisters.entityIdPersister().serialize(null));
    assertEquals(C, IdPersisters.entityConceptIdPersister().deserialize(IdPersisters.entityConceptIdPersister().serialize(C)));
    EntityChildId single = new EntityChildId("one", RoleId.SINGLE);
    // A single-role child id is written with a leading '*'.
    assertEquals("*one", EntityIdPersisters.childIdPersister().serialize(single));
    assertTrue(EntityIdPersisters.childIdPersister().deserialize("*one").isSingleRole());
    // A reference id written without '*' reads back as a multi role.
    assertFalse(EntityIdPersisters.referenceIdPersister().deserialize("ref").isSingleRole());

    // a kind that only the second delegate knows
    EntityIdPersistenceContext entities = new EntityIdPersistenceContext(null);
    // An anonymous subclass registers both delegates in its instance initializer. The lookup of
    // ENTITY_ID has to pass the node-id delegate to reach entities, and assertSame checks that the
    // very same persister object comes back.
    IdPersistenceContext delegating = new IdPersistenceContext(null) {
      {
        addDelegate(new NodeIdPersistenceContext(null));
        addDelegate(entities);
      }
    };
    assertSame(entities.get(EntityIdPersistenceContext.ENTITY_ID), delegating.get(EntityIdPersistenceContext.ENTITY_ID));
  }

  @Test
  public void operationsRoundTrip() {
    Entity root = new Entity(C, new EntityId("r"));
    Entity a = new Entity(C, new EntityId("a"));
    Entity b = new Entity(C, new EntityId("b"));
    // A single-role reference made of two ids, r and b.
    a.get(new EntityReferenceId("ref", RoleId.SINGLE)).add(new EntityReference(new EntityId("r"), new EntityId("b")));
    Node node = new Node(new NodeConceptId("n", true), new NodeId("n1"));
    node.setValue(new NodePropertyId("np"), "v");
    a.set(new EntityModelBlobId("blob"), new Model(node));
    a.get(KIDS).add(new Entity(C, new EntityId("a1")));
    root.get(KIDS).add(a);
    root.get(KIDS).add(b);
    EntityContext context = new EntityContext();
    context.getRootEntities().add(root);
    // The composite removes the root, which context already holds, through the inverse of a build.
    // It then builds the root again, moves a1 from a to b in KIDS, and destroys the root.
    Operation<EntityContext> op = new CompositeOperation<>(new BuildRootOperation(root).invert(), new BuildRootOperation(root),
        new MoveOperation(root.getId(), new EntityId("a1"), a.getId(), b.getId(), KIDS), OperationBuilder.destroyRootOperation(root));

    EntityOperationsPersistenceContext ctx = new EntityOperationsPersistenceContext(new EntityIdPersistenceContext(null));
    JsonArray json = ctx.serialize(EntityOperationsPersistenceContext.CONTEXT, op);
    // The JSON is turned into text and parsed again, so the read path starts from a fresh tree and
    // not from the objects that were just written.
    Operation<EntityContext> read = ctx.deserialize(EntityOperationsPersistenceContext.CONTEXT, (JsonArray) Json.parse(json.toString()));
    // Equal re-serialized text is the check that reading lost nothing.
    assertEquals(json.toString(), ctx.serialize(EntityOperationsPersistenceContext.CONTEXT, read).toString());
    Entity moved = Entities.copyPreservingIds(root);
    // The expected tree is made by adding a1 to b's KIDS in a copy of the root.
    moved.get(KIDS).get(b.getId()).get(KIDS).add(moved.get(KIDS).get(a.getId()).get(KIDS).get(new EntityId("a1")));
    EntityContext expected = new EntityContext();
    expected.getRootEntities().add(moved);
    String movedText = Entities.prettyPrint(expected);
    // Only the first three operations are replayed, so the final destroy is left out and the
    // rebuilt root with a1 under b is still there to print.
    EntityContext replay = new CompositeOperation<>(((CompositeOperation<EntityContext>) read).getOperations().subList(0, 3)).execute(context);
    assertEquals(movedText, Entities.prettyPrint(replay));
  }
}
