/*
 * Stores ReplaceChildOperation as a JSON array of old concept id, old node id, new concept id, new
 * node id and index. A sixth element is present only for single-role operations. Concept and node
 * id persisters are fetched from the context's id persistence context on each call. deserialize
 * reads positions 0 to 4 in the order serialize writes them and infers the flag from the array
 * length.
 */
package jetbrains.ocelot.ot.model.node.ot.childOperations.persistence;

import java.util.List;

import jetbrains.ocelot.base.json.JsonArray;
import jetbrains.ocelot.base.persister.Persister;
import jetbrains.ocelot.base.persister.Persisters;
import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.node.NodeConceptId;
import jetbrains.ocelot.ot.model.node.NodeId;
import jetbrains.ocelot.ot.model.node.ot.childOperations.ReplaceChildOperation;
import jetbrains.ocelot.ot.model.node.ot.persistence.NodeIdPersistenceContext;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.persistence.OperationPersistenceContext;
import jetbrains.ocelot.ot.model.ot.persistence.OperationPersister;

public class ReplaceChildOperationPersister implements OperationPersister<List<Node>> {
  @Override
  public String getTag() {
    return "rep";
  }

  @Override
  public Class<?> getOpClass() {
    return ReplaceChildOperation.class;
  }

  @Override
  public JsonArray serialize(OperationPersistenceContext ctx, Operation<List<Node>> op) {
    if (op instanceof ReplaceChildOperation) {
      ReplaceChildOperation replaceOp = (ReplaceChildOperation) op;
      final JsonArray result = new JsonArray();
      // The order of these five adds must match the positions read in deserialize.
      result.add(getConceptIdPersister(ctx).serialize(replaceOp.getOldConceptId()));
      result.add(getIdPersister(ctx).serialize(replaceOp.getOldNodeId()));
      result.add(getConceptIdPersister(ctx).serialize(replaceOp.getNewConceptId()));
      result.add(getIdPersister(ctx).serialize(replaceOp.getNewNodeId()));
      result.add(Persisters.intPersister(-1).serialize(replaceOp.getIndex()));
      if (replaceOp.isSingleRole()) {
        // A marker whose value is ignored; only the array length carries the flag.
        result.add(0.0);
      }
      return result;
    }
    return null;
  }

  @Override
  public Operation<List<Node>> deserialize(OperationPersistenceContext ctx, JsonArray json) {
    NodeConceptId oldConceptId = getConceptIdPersister(ctx).deserialize(json.getString(0));
    NodeId oldId = getIdPersister(ctx).deserialize(json.getString(1));
    NodeConceptId newConceptId = getConceptIdPersister(ctx).deserialize(json.getString(2));
    NodeId newId = getIdPersister(ctx).deserialize(json.getString(3));
    int index = Persisters.intPersister(-1).deserialize(json.getString(4));
    // Six elements give true and five give false; any other length also gives false.
    boolean isSingleRole = json.size() == 6;
    // A single index and flag feed both data records, so the constructor's same-index and
    // same-role checks cannot fail here.
    return new ReplaceChildOperation(oldConceptId, oldId, newConceptId, newId, index, isSingleRole);
  }

  /**
   * Looks up the concept id persister stored under the CONCEPT_ID key.
   */
  private Persister<NodeConceptId> getConceptIdPersister(OperationPersistenceContext ctx) {
    return ctx.getIdPersistenceContext().<NodeConceptId>get(NodeIdPersistenceContext.CONCEPT_ID);
  }

  /**
   * Looks up the node id persister stored under the NODE_ID key.
   */
  private Persister<NodeId> getIdPersister(OperationPersistenceContext ctx) {
    return ctx.getIdPersistenceContext().<NodeId>get(NodeIdPersistenceContext.NODE_ID);
  }
}
