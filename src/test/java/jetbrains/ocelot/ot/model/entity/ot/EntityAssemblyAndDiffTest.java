/*
 * Checks two ways of producing entity operations. In the first, a whole tree is rebuilt in an
 * empty context from one root-building operation and then removed again by that operation's
 * inverse. In the second, a diff between two versions of a tree turns one version into the other
 * and back. Both tests start from the same tree built by sample(). They compare pretty-printed
 * text rather than object identity, because the rebuilt and edited trees are separate objects.
 */
package jetbrains.ocelot.ot.model.entity.ot;

import static org.junit.Assert.*;

import org.junit.Test;

import jetbrains.ocelot.ot.model.RoleId;
import jetbrains.ocelot.ot.model.entity.Entities;
import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityChildId;
import jetbrains.ocelot.ot.model.entity.EntityConceptId;
import jetbrains.ocelot.ot.model.entity.EntityContext;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.entity.EntityModelBlobId;
import jetbrains.ocelot.ot.model.entity.EntityPropertyId;
import jetbrains.ocelot.ot.model.entity.EntityReference;
import jetbrains.ocelot.ot.model.entity.EntityReferenceId;
import jetbrains.ocelot.ot.model.node.Model;
import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.node.NodeConceptId;
import jetbrains.ocelot.ot.model.node.NodeId;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.protocol.RootOperationsUtil;

public class EntityAssemblyAndDiffTest {
  private static final EntityConceptId C = new EntityConceptId("c");
  private static final EntityPropertyId P = new EntityPropertyId("p");
  private static final EntityChildId KIDS = new EntityChildId("kids", RoleId.MULTI);
  private static final EntityChildId MAIN = new EntityChildId("main", RoleId.SINGLE);
  private static final EntityReferenceId REF = new EntityReferenceId("ref", RoleId.MULTI);
  private static final EntityModelBlobId BLOB = new EntityModelBlobId("blob");

  /**
   * Builds root r, which has property p and two children in the multi role KIDS: a, holding one
   * reference to x and a model blob with node n1, and b, holding one child b1. That makes four
   * entities in all.
   */
  static Entity sample() {
    Entity root = new Entity(C, new EntityId("r"));
    root.set(P, "root");
    Entity a = new Entity(C, new EntityId("a"));
    a.get(REF).add(new EntityReference(new EntityId("x")));
    a.set(BLOB, new Model(new Node(new NodeConceptId("n", true), new NodeId("n1"))));
    root.get(KIDS).add(a);
    Entity b = new Entity(C, new EntityId("b"));
    b.get(KIDS).add(new Entity(C, new EntityId("b1")));
    root.get(KIDS).add(b);
    return root;
  }

  @Test
  public void rootRebuiltElsewhere() {
    Entity root = sample();
    Operation<EntityContext> build = OperationBuilder.buildRootOperation(root);
    // The built operation must be recognized as an add of exactly the root with this id before it
    // is applied elsewhere.
    assertTrue(RootOperationsUtil.isValidAddOperation(root.getId(), build));
    EntityContext elsewhere = build.execute(new EntityContext());
    assertEquals(Entities.prettyPrint(root), Entities.prettyPrint(elsewhere.getRoot(root.getId())));
    // The sample holds four entities (r, a, b, b1), so a total of 4 minus one means the root and
    // all three descendants were registered in the new context.
    assertEquals(3, elsewhere.getAllEntities().size() - 1);

    // Each invert() call builds an inverse of the operation. Here it must read as a removal of
    // this root, and applying it must empty both the root list and the index of all entities.
    assertTrue(RootOperationsUtil.isRemoveRootOperation(root.getId(), build.invert()));
    build.invert().execute(elsewhere);
    assertTrue(elsewhere.getRootEntities().isEmpty() && elsewhere.getAllEntities().isEmpty());
  }

  @Test
  public void diffOfTwoVersions() {
    Entity from = sample();
    // The copy keeps every id, so the diff can match entities between versions by id instead of
    // treating the whole copy as new.
    Entity to = Entities.copyPreservingIds(from);
    // Setting p to null clears the root's property in the new version.
    to.set(P, null);
    Entity a = to.get(KIDS).get(new EntityId("a"));
    a.get(REF).clear();
    // The reference list of a is replaced by one two-part reference, and its blob gets a node with
    // a different id.
    a.get(REF).add(new EntityReference(new EntityId("y"), new EntityId("z")));
    a.set(BLOB, new Model(new Node(new NodeConceptId("n", true), new NodeId("n2"))));
    Entity b = to.get(KIDS).get(new EntityId("b"));
    // b leaves the multi role KIDS for the single role MAIN and is then edited, so the diff has to
    // combine a move with changes to the moved entity.
    to.get(KIDS).remove(b);
    to.get(MAIN).add(b);
    b.get(KIDS).clear();
    b.set(P, "moved");
    to.get(KIDS).add(new Entity(C, new EntityId("c")));

    Operation<Entity> diff = new EntityDiffBuilder(from, to).buildEntityDiff();
    // The text of from is taken before any execution, because the next execute changes from and
    // the inverse is then applied to that same object.
    String original = Entities.prettyPrint(from);
    assertEquals(Entities.prettyPrint(to), Entities.prettyPrint(diff.execute(from)));
    assertEquals(original, Entities.prettyPrint(diff.invert().execute(from)));
    // Diffing a tree against an unchanged id-preserving copy must give a no-op.
    assertTrue(new EntityDiffBuilder(from, Entities.copyPreservingIds(from)).buildEntityDiff().isNop());
  }
}
