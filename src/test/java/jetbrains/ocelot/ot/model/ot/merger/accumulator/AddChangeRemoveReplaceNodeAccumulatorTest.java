/*
 * Checks that the accumulator-based merger turns a sequence of operations on one multi-role child
 * list into a shorter operation with the same effect. The merge helper runs the raw sequence,
 * wrapped in a composite, on one freshly built model and the merged result on another model with
 * the same children. It compares their pretty prints and returns the merged text, so a test can
 * also pin the exact form.
 */
package jetbrains.ocelot.ot.model.ot.merger.accumulator;

import java.util.Arrays;
import java.util.List;

import jetbrains.ocelot.ot.model.RoleId;
import jetbrains.ocelot.ot.model.node.Model;
import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.node.NodeChildId;
import jetbrains.ocelot.ot.model.node.NodeConceptId;
import jetbrains.ocelot.ot.model.node.NodeId;
import jetbrains.ocelot.ot.model.node.NodePropertyId;
import jetbrains.ocelot.ot.model.node.Nodes;
import jetbrains.ocelot.ot.model.node.ot.childOperations.AddChildOperation;
import jetbrains.ocelot.ot.model.node.ot.childOperations.ChangeChildOperation;
import jetbrains.ocelot.ot.model.node.ot.childOperations.RemoveChildOperation;
import jetbrains.ocelot.ot.model.node.ot.childOperations.ReplaceChildOperation;
import jetbrains.ocelot.ot.model.node.ot.nodeOperations.ChangePropertyOperation;
import jetbrains.ocelot.ot.model.ot.CompositeOperation;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.merger.AccumulatorBasedMerger;
import jetbrains.ocelot.ot.model.ot.primitives.value.SetValueOperation;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class AddChangeRemoveReplaceNodeAccumulatorTest {
  private static final NodeConceptId C = new NodeConceptId("c", true);
  private static final NodeChildId R = new NodeChildId("r", RoleId.MULTI);
  private static final NodePropertyId P = new NodePropertyId("p");

  /**
   * The root holds one child per id under R, in the order given.
   */
  private static Model model(String... ids) {
    Model model = new Model(new Node(C, new NodeId("root")));
    for (String id : ids) {
      model.getRootNode().get(R).add(new Node(C, new NodeId(id)));
    }
    return model;
  }

  /**
   * Builds a change to child id at index that sets P from oldValue to newValue.
   */
  private static ChangeChildOperation set(String id, int index, String oldValue, String newValue) {
    return new ChangeChildOperation(new NodeId(id), index, new ChangePropertyOperation(P, new SetValueOperation<>(oldValue, newValue)));
  }

  /**
   * Merges the sequence, checks that the merged operation leads to the same list, and returns it.
   */
  private static String merge(List<Operation<List<Node>>> ops, String... ids) {
    Operation<List<Node>> merged = new AccumulatorBasedMerger().merge(ops);
    Model expected = model(ids);
    // The composite of the unmerged list gives the reference result.
    new CompositeOperation<>(ops).execute(expected.getRootNode().get(R));
    Model actual = model(ids);
    merged.execute(actual.getRootNode().get(R));
    assertEquals(Nodes.prettyPrint(expected, ""), Nodes.prettyPrint(actual, ""));
    return merged.toString();
  }

  /**
   * Trace from [a, b]: add x at 1 gives [a, x, b], remove a gives [x, b], y comes and goes, and
   * replacing b at 1 gives [x, z]. The merged form removes a, adds x at 0, changes it, adds z at 1
   * giving [x, z, b], and removes b at 2.
   */
  @Test
  public void compactChildListOperations() {
    // the added node's changes merge into one change after its add; an add removed again disappears
    assertEquals("composite[removeChild[n = a;i = 0], addChild[n = x;i = 0], changeChild[r = 0;o = changeProperty[r = p;o = "
        + "composite[setValue[null -> 1], setValue[1 -> 2]]]]; id = x, addChild[n = z;i = 1], removeChild[n = b;i = 2]]", merge(Arrays.asList(
        new AddChildOperation(C, new NodeId("x"), 1, false), set("x", 1, null, "1"), set("x", 1, "1", "2"),
        new RemoveChildOperation(C, new NodeId("a"), 0, false), new AddChildOperation(C, new NodeId("y"), 0, false),
        new RemoveChildOperation(C, new NodeId("y"), 0, false),
        new ReplaceChildOperation(C, new NodeId("b"), C, new NodeId("z"), 1, false)), "a", "b"));
  }

  /**
   * From [p, x], removing p moves x to index 0 for its change, and adding p back moves it to 1. So
   * only the change survives, at index 1.
   */
  @Test
  public void removedNodeAddedBack() {
    // the change of x used to be lost
    assertEquals("changeChild[r = 1;o = changeProperty[r = p;o = setValue[null -> v]]]; id = x", merge(Arrays.asList(new RemoveChildOperation(C, new NodeId("p"), 0, false), set("x", 0, null, "v"),
        new AddChildOperation(C, new NodeId("p"), 0, false)), "p", "x"));
  }

  /**
   * From [a, b], b moves to the front to give [b, a]; only the helper's equality check applies
   * here.
   */
  @Test
  public void movedNode() {
    // the removal of b at its old place used to be emitted at its new index
    merge(Arrays.asList(new RemoveChildOperation(C, new NodeId("b"), 1, false), new AddChildOperation(C, new NodeId("b"), 0, false)), "a", "b");
  }
}
