/*
 * Checks the JSON form of each child operation kind. Serializing must give the exact text
 * expected; reading that text back must give an operation of the same class that serializes to the
 * same text again. A single kind's persister must return null when handed an operation of another
 * class.
 */
package jetbrains.ocelot.ot.model.node.ot.childOperations.persistence;

import java.util.List;

import jetbrains.ocelot.base.json.Json;
import jetbrains.ocelot.base.json.JsonArray;
import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.node.NodeConceptId;
import jetbrains.ocelot.ot.model.node.NodeId;
import jetbrains.ocelot.ot.model.node.NodePropertyId;
import jetbrains.ocelot.ot.model.node.ot.childOperations.AddChildOperation;
import jetbrains.ocelot.ot.model.node.ot.childOperations.ChangeChildOperation;
import jetbrains.ocelot.ot.model.node.ot.childOperations.RemoveChildOperation;
import jetbrains.ocelot.ot.model.node.ot.childOperations.ReplaceChildOperation;
import jetbrains.ocelot.ot.model.node.ot.nodeOperations.ChangePropertyOperation;
import jetbrains.ocelot.ot.model.node.ot.persistence.NodeIdPersistenceContext;
import jetbrains.ocelot.ot.model.node.ot.persistence.NodeOperationsPersistenceContext;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.primitives.value.SetValueOperation;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class ChildOperationPersistersTest {
  @Test
  public void writeAndReadBack() {
    NodeOperationsPersistenceContext ctx = new NodeOperationsPersistenceContext(new NodeIdPersistenceContext(null));
    // A concept marked false is used with a null node id in the operations below.
    NodeConceptId withIds = new NodeConceptId("c", true);
    NodeConceptId noIds = new NodeConceptId("k", false);
    Operation<List<Node>>[] ops = new Operation[] {
        new AddChildOperation(withIds, new NodeId("n1"), 2, false),
        new RemoveChildOperation(noIds, null, 0, true),
        new ReplaceChildOperation(withIds, new NodeId("n1"), noIds, null, 0, true),
        new ChangeChildOperation(new NodeId("n1"), 3, new ChangePropertyOperation(new NodePropertyId("p"), new SetValueOperation<>(null, "v")))};
    // Each form is a tag followed by an array of arguments. The index is written as a string, and
    // the concept marked false shows a '~' prefix and an empty id. Only operations built with the
    // last flag set to true end with an extra 0. The change operation nests its inner property
    // operation as its own tagged array.
    String[] expected = {"[\"a\",[\"c\",\"n1\",\"2\"]]", "[\"r\",[\"~k\",\"\",\"0\",0]]", "[\"rep\",[\"c\",\"n1\",\"~k\",\"\",\"0\",0]]",
        "[\"cc\",[\"n1\",\"3\",[\"cp\",[\"p\",[\"sv\",[null,\"v\"]]]]]]"};
    for (int i = 0; i < ops.length; i++) {
      String text = ctx.serialize(NodeOperationsPersistenceContext.CHILDREN, ops[i]).toString();
      assertEquals(expected[i], text);
      Operation<List<Node>> read = ctx.deserialize(NodeOperationsPersistenceContext.CHILDREN, (JsonArray) Json.parse(text));
      // The read-back operation must have exactly the same class, not merely one that serializes
      // alike.
      assertSame(ops[i].getClass(), read.getClass());
      assertEquals(text, ctx.serialize(NodeOperationsPersistenceContext.CHILDREN, read).toString());
    }
    // a persister does not take another class of operations
    assertNull(new AddChildOperationPersister().serialize(ctx, ops[1]));
    assertNull(new ChangeChildOperationPersister().serialize(ctx, ops[0]));
  }
}
