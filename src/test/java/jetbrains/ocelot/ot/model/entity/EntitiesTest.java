/*
 * Builds an entity context with two roots, one of which holds a child with a property, a reference
 * back to that root and a model blob. It checks the root lookups and that an id-preserving copy
 * prints the same as the original but holds its own blob. It also checks that a copy without
 * preserved ids gives new ids to root and child but keeps property values.
 */
package jetbrains.ocelot.ot.model.entity;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import jetbrains.ocelot.ot.model.RoleId;
import jetbrains.ocelot.ot.model.node.Model;
import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.node.NodeConceptId;
import jetbrains.ocelot.ot.model.node.NodeId;

public class EntitiesTest {
  /**
   * Ids for the concept, the property, the child list, the reference list and the blob slot used
   * below; KIDS and REF use RoleId.MULTI.
   */
  static final EntityConceptId C = new EntityConceptId("c", "C");
  static final EntityPropertyId P = new EntityPropertyId("p", "P");
  static final EntityChildId KIDS = new EntityChildId("kids", RoleId.MULTI);
  static final EntityReferenceId REF = new EntityReferenceId("ref", RoleId.MULTI);
  static final EntityModelBlobId BLOB = new EntityModelBlobId("blob");

  @Test
  public void copiesRootsAndPrint() {
    EntityContext context = new EntityContext();
    Entity root = new Entity(C, new EntityId("r"));
    Entity child = new Entity(C, new EntityId("k"));
    child.set(P, "v");
    child.get(REF).add(new EntityReference(new EntityId("r")));
    child.set(BLOB, new Model(new Node(new NodeConceptId("n", true), new NodeId("n1"))));
    root.get(KIDS).add(child);
    context.getRootEntities().add(root);
    context.getRootEntities().add(new Entity(C, new EntityId("s")));

    assertSame(root, Entities.getRoot(child));
    // An entity never attached to a parent or context has no root.
    assertNull(Entities.getRoot(new Entity(C)));
    assertEquals(new HashSet<>(Arrays.asList(new EntityId("r"), new EntityId("s"))), Entities.getRootIds(context));

    EntityContext copy = Entities.copyPreservingIds(context);
    // Comparing the pretty prints checks the whole copied tree at once.
    assertEquals(Entities.prettyPrint(context), Entities.prettyPrint(copy));
    Entity copiedChild = copy.getAllEntities().get(new EntityId("k"));
    // The copy holds a separate blob object, not the original's.
    assertNotSame(child.get(BLOB), copiedChild.get(BLOB));
    String printed = Entities.prettyPrint(root);
    assertTrue(printed, printed.contains("p (P) = v") && printed.contains("ref(r)") && printed.contains("Entity(id=k, concept=c (C))"));

    Entity fresh = Entities.copyNotPreservingIds(root);
    assertNotEquals(root.getId(), fresh.getId());
    Entity freshChild = fresh.get(KIDS).iterator().next();
    assertNotEquals(child.getId(), freshChild.getId());
    assertEquals("v", freshChild.get(P));
    // With a predicate that returns false for every entity, the copy comes back with no child ids.
    assertTrue(Entities.copyNotPreservingIds(root, e -> false).getChildIds().isEmpty());
  }
}
