/*
 * Checks that a tracker attached to an entity context reports each edit as an operation, and that
 * those operations can rebuild the edits on a copy and then undo them. The test builds a root with
 * one child and copies it with the same ids. It then collects operations by overriding
 * operationHappened. It runs a series of edits over roots, children, properties, references and a
 * model blob, and disposes the tracker before one last edit. Running the operations in order must
 * make the copy print like the context. Running their inverses from last to first must bring back
 * the first print.
 */
package jetbrains.ocelot.ot.model.ot.command;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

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
import jetbrains.ocelot.ot.model.entity.ot.move.MoveOperation;
import jetbrains.ocelot.ot.model.node.Model;
import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.node.NodeConceptId;
import jetbrains.ocelot.ot.model.node.NodeId;
import jetbrains.ocelot.ot.model.node.NodePropertyId;
import jetbrains.ocelot.ot.model.ot.Operation;

public class EntityContextOperationsTrackerTest {
  private static final EntityConceptId C = new EntityConceptId("c");
  private static final EntityPropertyId P = new EntityPropertyId("p");
  private static final EntityChildId KIDS = new EntityChildId("kids", RoleId.MULTI);
  private static final EntityReferenceId REF = new EntityReferenceId("ref", RoleId.SINGLE);
  private static final EntityModelBlobId BLOB = new EntityModelBlobId("blob");

  @Test
  public void editsReplayAndUndo() {
    EntityContext context = new EntityContext();
    Entity root = new Entity(C, new EntityId("r"));
    Entity a = new Entity(C, new EntityId("a"));
    root.get(KIDS).add(a);
    context.getRootEntities().add(root);
    // The copy is taken before tracking starts, so it is in the state that the first recorded
    // operation expects.
    EntityContext replica = Entities.copyPreservingIds(context);
    String before = Entities.prettyPrint(context);

    List<Operation<EntityContext>> ops = new ArrayList<>();
    EntityContextOperationsTracker tracker = new EntityContextOperationsTracker(context) {
      @Override
      protected void operationHappened(Operation<EntityContext> operation) {
        ops.add(operation);
      }
    };

    Entity other = new Entity(C, new EntityId("o"));
    // This property and b's child are set while their entities are not yet in the tracked context.
    other.set(P, "x");
    context.getRootEntities().add(other);
    Entity b = new Entity(C, new EntityId("b"));
    b.get(KIDS).add(new Entity(C, new EntityId("b1")));
    root.get(KIDS).add(b);
    a.set(P, "1");
    // REF is a single role, so it is cleared before a second reference is added.
    a.get(REF).add(new EntityReference(new EntityId("o")));
    a.get(REF).clear();
    a.get(REF).add(new EntityReference(new EntityId("r"), new EntityId("b")));
    Model model = new Model(new Node(new NodeConceptId("n", true), new NodeId("n1")));
    a.set(BLOB, model);
    model.getRootNode().setValue(new NodePropertyId("np"), "nv");
    a.set(BLOB, new Model(new Node(new NodeConceptId("n", true), new NodeId("n2"))));
    // This is the only edit that moves an entity that is already attached, because b is in the
    // context by now; the test expects one entry to be a MoveOperation.
    b.get(KIDS).add(a);
    root.get(KIDS).remove(b);
    context.getRootEntities().remove(other);
    tracker.dispose();
    // Other has already left the context and the tracker is disposed, so the count of 13 also
    // shows that this edit is not recorded.
    other.set(P, "unseen");

    assertEquals(13, ops.size());
    assertTrue(ops.get(10) instanceof MoveOperation);
    for (Operation<EntityContext> op : ops) {
      op.execute(replica);
    }
    assertEquals(Entities.prettyPrint(context), Entities.prettyPrint(replica));
    // The inverses run in reverse order because each one expects the state that its own operation
    // left.
    for (int i = ops.size() - 1; i >= 0; i--) {
      ops.get(i).invert().execute(replica);
    }
    assertEquals(before, Entities.prettyPrint(replica));
  }
}
