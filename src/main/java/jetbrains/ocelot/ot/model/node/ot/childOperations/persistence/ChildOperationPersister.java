/*
 * Stores child operations as a JSON array of concept id, node id and index. A fourth element is
 * added only when the operation is single-role. Subclasses choose which operation class they
 * accept through match, and build the result through createOperation. Reading infers the
 * single-role flag from the array length alone.
 */
package jetbrains.ocelot.ot.model.node.ot.childOperations.persistence;

import java.util.List;

import jetbrains.ocelot.base.json.JsonArray;
import jetbrains.ocelot.base.persister.Persisters;
import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.node.NodeConceptId;
import jetbrains.ocelot.ot.model.node.NodeId;
import jetbrains.ocelot.ot.model.node.ot.childOperations.ChildOperation;
import jetbrains.ocelot.ot.model.node.ot.persistence.NodeIdPersistenceContext;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.persistence.OperationPersistenceContext;
import jetbrains.ocelot.ot.model.ot.persistence.OperationPersister;

public abstract class ChildOperationPersister implements OperationPersister<List<Node>> {
  @Override
  public JsonArray serialize(OperationPersistenceContext ctx, Operation<List<Node>> op) {
    // Returns null when the subclass does not accept the operation, so the cast below only runs on
    // accepted types.
    if (match(op)) {
      ChildOperation chOp = (ChildOperation) op;
      final JsonArray result = new JsonArray();
      result.add(ctx.serializeId(NodeIdPersistenceContext.CONCEPT_ID, chOp.getConceptId()));
      result.add(ctx.serializeId(NodeIdPersistenceContext.NODE_ID, chOp.getNodeId()));
      result.add(Persisters.intPersister(-1).serialize(chOp.getIndex()));
      if (chOp.isSingleRole()) {
        // Only the presence of this fourth element matters; deserialize never reads its value.
        result.add(0.0);
      }
      return result;
    }
    return null;
  }

  @Override
  public Operation<List<Node>> deserialize(OperationPersistenceContext ctx, JsonArray json) {
    NodeConceptId conceptId = ctx.deserializeId(NodeIdPersistenceContext.CONCEPT_ID, json.getString(0));
    NodeId nodeId = ctx.deserializeId(NodeIdPersistenceContext.NODE_ID, json.getString(1));
    int index = Persisters.intPersister(-1).deserialize(json.getString(2));
    // Three elements give false and four give true; any other length also gives false.
    boolean isSingleRole = json.size() == 4;
    return createOperation(conceptId, nodeId, index, isSingleRole);
  }

  /**
   * Selects the operation type this subclass writes; matching operations must be ChildOperation
   * for the cast in serialize.
   */
  protected abstract boolean match(Operation<List<Node>> op);

  /**
   * Builds the concrete operation from the decoded fields.
   */
  protected abstract Operation<List<Node>> createOperation(NodeConceptId conceptId, NodeId nodeId, int index, boolean singleRole);
}
