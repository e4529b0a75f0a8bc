/*
 * Stores ChangeChildOperation as a three-element JSON array: node id, role as an integer string,
 * and the nested node operation. serialize writes these positions and deserialize reads them back
 * in the same order. The nested operation goes through the context under the NODE key, so its
 * format is decided by whatever persister that context has for it.
 */
package jetbrains.ocelot.ot.model.node.ot.childOperations.persistence;

import java.util.List;

import jetbrains.ocelot.base.json.JsonArray;
import jetbrains.ocelot.base.persister.Persisters;
import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.node.NodeId;
import jetbrains.ocelot.ot.model.node.ot.childOperations.ChangeChildOperation;
import jetbrains.ocelot.ot.model.node.ot.persistence.NodeIdPersistenceContext;
import jetbrains.ocelot.ot.model.node.ot.persistence.NodeOperationsPersistenceContext;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.persistence.OperationPersistenceContext;
import jetbrains.ocelot.ot.model.ot.persistence.OperationPersister;

public class ChangeChildOperationPersister implements OperationPersister<List<Node>> {
  @Override
  public String getTag() {
    return "cc";
  }

  @Override
  public Class<?> getOpClass() {
    return ChangeChildOperation.class;
  }

  @Override
  public JsonArray serialize(OperationPersistenceContext ctx, Operation<List<Node>> op) {
    if (op instanceof ChangeChildOperation) {
      ChangeChildOperation changeOp = (ChangeChildOperation) op;
      final JsonArray result = new JsonArray();
      result.add(ctx.serializeId(NodeIdPersistenceContext.NODE_ID, changeOp.getNodeId()));
      // The same int persister reads position 1 back, so the writer and reader must keep the same
      // setup.
      result.add(Persisters.intPersister(-1).serialize(changeOp.getRole()));
      result.add(ctx.serialize(NodeOperationsPersistenceContext.NODE, changeOp.getOperation()));
      return result;
    }
    return null;
  }

  @Override
  public Operation<List<Node>> deserialize(OperationPersistenceContext ctx, JsonArray json) {
    NodeId nodeId = ctx.deserializeId(NodeIdPersistenceContext.NODE_ID, json.getString(0));
    // The value written from getRole is read here and passed as the constructor's second argument.
    int childIndex = Persisters.intPersister(-1).deserialize(json.getString(1));
    // Position 2 is a nested array, not a string, and is decoded by the context.
    Operation<Node> nodeOp = ctx.deserialize(NodeOperationsPersistenceContext.NODE, json.getArray(2));
    return new ChangeChildOperation(nodeId, childIndex, nodeOp);
  }
}
