/*
 * Checks operations on the child list R of a model's root node. Each kind, add, remove, replace
 * and change of a child, is executed and then inverted. Pairs of concurrent operations are
 * transformed both ways and must end in the same printed state. model() builds a root whose
 * children have the given ids, and state() prints such a model, giving the text a run is expected
 * to produce.
 */
package jetbrains.ocelot.ot.model.node.ot.childOperations;

import java.util.List;

import jetbrains.ocelot.ot.model.RoleId;
import jetbrains.ocelot.ot.model.node.Model;
import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.node.NodeChildId;
import jetbrains.ocelot.ot.model.node.NodeConceptId;
import jetbrains.ocelot.ot.model.node.NodeId;
import jetbrains.ocelot.ot.model.node.NodePropertyId;
import jetbrains.ocelot.ot.model.node.Nodes;
import jetbrains.ocelot.ot.model.node.ot.nodeOperations.ChangePropertyOperation;
import jetbrains.ocelot.ot.model.ot.CompositeOperation;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.primitives.value.SetValueOperation;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ChildOperationsTest {
  static final NodeConceptId C = new NodeConceptId("c", true);
  static final NodeChildId R = new NodeChildId("r", RoleId.MULTI);
  static final NodePropertyId P = new NodePropertyId("p");

  private static Model model(String... ids) {
    Model model = new Model(new Node(C, new NodeId("root")));
    for (String id : ids) {
      model.getRootNode().get(R).add(new Node(C, new NodeId(id)));
    }
    return model;
  }

  private static String state(String... ids) {
    return Nodes.prettyPrint(model(ids), "");
  }

  /**
   * The operation changes the model's list in place; the printed model after the change is
   * returned.
   */
  private static String run(Model model, Operation<List<Node>> op) {
    op.execute(model.getRootNode().get(R));
    return Nodes.prettyPrint(model, "");
  }

  /**
   * Wraps a set of property p, from null to "v", on the child with this id at this index.
   */
  private static ChangeChildOperation setP(String id, int index) {
    return new ChangeChildOperation(new NodeId(id), index, new ChangePropertyOperation(P, new SetValueOperation<>(null, "v")));
  }

  /**
   * Applies server op a then b transformed through it, and client op b then a transformed through it; both must agree.
   */
  private static String converge(Operation<List<Node>> a, Operation<List<Node>> b, String... ids) {
    Model server = model(ids);
    Model client = model(ids);
    run(server, a);
    run(client, b);
    String result = run(server, a.transform(b, true));
    assertEquals(result, run(client, b.transform(a, false)));
    return result;
  }

  @Test
  public void executeAndInvert() {
    // Starting from [a,b]: add x at 1, remove b at 1, replace a with y at 0, and set p on b.
    Operation<List<Node>>[] ops = new Operation[] {
        new AddChildOperation(C, new NodeId("x"), 1, false),
        new RemoveChildOperation(C, new NodeId("b"), 1, false),
        new ReplaceChildOperation(C, new NodeId("a"), C, new NodeId("y"), 0, false),
        setP("b", 1)};
    // The property set has no expected state here. Its effect is checked after the loop by reading
    // the value directly.
    String[] expected = {state("a", "x", "b"), state("a"), state("y", "b"), null};
    for (int i = 0; i < ops.length; i++) {
      Model model = model("a", "b");
      String after = run(model, ops[i]);
      if (expected[i] != null) {
        assertEquals(expected[i], after);
      }
      // Each inverse must bring the list back to [a,b].
      assertEquals(state("a", "b"), run(model, ops[i].invert()));
    }
    Model model = model("a", "b");
    setP("b", 1).execute(model.getRootNode().get(R));
    assertEquals("v", model.getRootNode().get(R).get(1).getValue(P));
  }

  @Test
  public void concurrentEditsConverge() {
    // inserts at one index: the server's add goes first
    assertEquals(state("a", "x", "y", "b"), converge(new AddChildOperation(C, new NodeId("x"), 1, false), new AddChildOperation(C, new NodeId("y"), 1, false), "a", "b"));
    // With the operations swapped, y is the server's add and lands before x.
    assertEquals(state("a", "y", "x", "b"), converge(new AddChildOperation(C, new NodeId("y"), 1, false), new AddChildOperation(C, new NodeId("x"), 1, false), "a", "b"));
    // a remove of a child that the other side changed: the change is taken apart first
    assertEquals(state("a"), converge(new RemoveChildOperation(C, new NodeId("b"), 1, false), setP("b", 1), "a", "b"));
    assertEquals(state("a"), converge(setP("b", 1), new RemoveChildOperation(C, new NodeId("b"), 1, false), "a", "b"));
    // shifted indices
    assertEquals(state("x", "b"), converge(new RemoveChildOperation(C, new NodeId("a"), 0, false), new AddChildOperation(C, new NodeId("x"), 1, false), "a", "b"));
    // Both sides remove a, and it is removed only once.
    assertEquals(state("b"), converge(new RemoveChildOperation(C, new NodeId("a"), 0, false), new RemoveChildOperation(C, new NodeId("a"), 0, false), "a", "b"));
    // The add at 0 moves b to index 2, and the change must still land on b, as the printed p under
    // b shows.
    assertTrue(converge(new AddChildOperation(C, new NodeId("x"), 0, false), setP("b", 1), "a", "b").contains("c b\n      p = v"));
    // two replaces of one child: the server's wins
    assertEquals(state("y", "b"), converge(new ReplaceChildOperation(C, new NodeId("a"), C, new NodeId("y"), 0, false),
        new ReplaceChildOperation(C, new NodeId("a"), C, new NodeId("z"), 0, false), "a", "b"));
    // a removed child wins over its replacement
    assertEquals(state("b"), converge(new ReplaceChildOperation(C, new NodeId("a"), C, new NodeId("y"), 0, false),
        new RemoveChildOperation(C, new NodeId("a"), 0, false), "a", "b"));
  }

  @Test
  public void removeMeetsChangeThenRemoveOfOneChild() {
    // the client fills b, then empties and removes it; the rolled-back changes become nops and stop transforming
    Operation<List<Node>> remove = new RemoveChildOperation(C, new NodeId("b"), 1, false);
    // The client sets p on b, undoes that through the inverse, and removes b, all nested in one
    // composite. The test runs it against the plain remove in both server/client orders.
    Operation<List<Node>> fillAndRemove = new CompositeOperation<>(setP("b", 1), new CompositeOperation<>(setP("b", 1).invert(), remove));
    assertEquals(state("a"), converge(remove, fillAndRemove, "a", "b"));
    assertEquals(state("a"), converge(fillAndRemove, remove, "a", "b"));
  }
}
