/*
 * Checks an undo manager that keeps a separate undo stack for each child of a node list stored in
 * an entity's model blob. setUp places cells a and b, with texts a1 and b1, under the top node.
 * Each edit runs as one command through the shared processor, and texts() prints id=text pairs so
 * results can be compared as strings. The second test changes the list from a replica and then
 * checks that undo still finds the right cell.
 */
package jetbrains.ocelot.ot.model.node;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

import jetbrains.ocelot.ot.model.RoleId;
import jetbrains.ocelot.ot.model.entity.Entities;
import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityConceptId;
import jetbrains.ocelot.ot.model.entity.EntityContext;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.entity.EntityModelBlobId;
import jetbrains.ocelot.ot.model.ot.command.EntityContextCommandProcessor;
import jetbrains.ocelot.ot.model.ot.command.OtCommandAdapter;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.undo.UndoStackId;

public class UndoByNodeManagerTest {
  private static final EntityId ROOT = new EntityId("r");
  private static final EntityModelBlobId BLOB = new EntityModelBlobId("blob");
  private static final NodeChildId CELLS = new NodeChildId("cells", RoleId.MULTI);
  private static final NodeConceptId CELL = new NodeConceptId("cell", true);
  private static final NodePropertyId TEXT = new NodePropertyId("text");
  private static final UndoStackId A = new UndoStackId("a");
  private static final UndoStackId B = new UndoStackId("b");

  private final EntityContext myContext = new EntityContext();
  private final EntityContextCommandProcessor myProcessor = new EntityContextCommandProcessor(myContext);

  private UndoByNodeManager setUp() {
    Node top = new Node(new NodeConceptId("top", true), new NodeId("top"));
    for (String id : new String[] {"a", "b"}) {
      Node cell = new Node(CELL, new NodeId(id));
      cell.setValue(TEXT, id + "1");
      top.get(CELLS).add(cell);
    }
    Entity root = new Entity(new EntityConceptId("c"), ROOT);
    root.set(BLOB, new Model(top));
    myContext.getRootEntities().add(root);
    // The mapping names each child's stack by that child's id string, so cell a uses stack A and
    // cell b uses stack B.
    return new UndoByNodeManager(myProcessor, 10, ROOT, BLOB, CELLS, id -> new UndoStackId(id.getId()));
  }

  private List<Node> cells() {
    return myContext.getRoot(ROOT).get(BLOB).getRootNode().get(CELLS);
  }

  private void edit(int index, String text) {
    // Each call is a separate command, so each call is a separate undo step.
    myProcessor.execute(() -> cells().get(index).setValue(TEXT, text));
  }

  private String texts() {
    StringBuilder result = new StringBuilder();
    for (Node cell : cells()) {
      result.append(cell.getId().getId()).append('=').append(cell.getValue(TEXT)).append(' ');
    }
    return result.toString().trim();
  }

  @Test
  public void undoAndRedoPerChild() {
    UndoByNodeManager manager = setUp();
    edit(0, "a2");
    edit(1, "b2");
    edit(0, "a3");
    // Undo on A reverts only the latest edit to a, from a3 back to a2. The edit to b stays.
    manager.undo(A);
    assertEquals("a=a2 b=b2", texts());
    manager.undo(A);
    assertEquals("a=a1 b=b2", texts());
    // After two undos, stack A holds nothing more to undo.
    assertFalse(manager.canUndo(A));
    manager.redo(A);
    assertEquals("a=a2 b=b2", texts());
    // Undoing on B reverts b alone and does not disturb A.
    manager.undo(B);
    assertEquals("a=a2 b=b1", texts());
    // The redo moved a2 back onto A's undo side.
    assertTrue(manager.canUndo(A));
    assertTrue(manager.canRedo(B));
  }

  @Test
  public void undoAfterRemoteInsertAppliesToMovedChild() {
    UndoByNodeManager manager = setUp();
    edit(1, "b2");
    EntityContext replica = Entities.copyPreservingIds(myContext);
    EntityContextCommandProcessor remote = new EntityContextCommandProcessor(replica);
    // Every operation performed on the replica is forwarded to myProcessor as an external
    // operation, so the insert reaches myContext without being a local edit there.
    remote.addListener(new OtCommandAdapter<EntityContext>() {
      @Override
      public void onOperationPerformed(Operation<EntityContext> op) {
        myProcessor.executeExternal(op);
      }
    });
    // Inserting c at index 0 shifts b from index 1 to index 2.
    remote.execute(() -> replica.getRoot(ROOT).get(BLOB).getRootNode().get(CELLS).add(0, new Node(CELL, new NodeId("c"))));
    assertEquals("c=null a=a1 b=b2", texts());
    // Undo on B must still restore b's text, by its id, at b's new position.
    manager.undo(B);
    assertEquals("c=null a=a1 b=b1", texts());
  }
}
