/*
 * Decides how RemoveChildOperation is stored, by filling in the hooks of ChildOperationPersister.
 * It supplies the tag "r", an instanceof test for RemoveChildOperation, and the construction of
 * that operation from the decoded concept, id, index and single-role flag.
 */
package jetbrains.ocelot.ot.model.node.ot.childOperations.persistence;

import java.util.List;

import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.node.NodeConceptId;
import jetbrains.ocelot.ot.model.node.NodeId;
import jetbrains.ocelot.ot.model.node.ot.childOperations.RemoveChildOperation;
import jetbrains.ocelot.ot.model.ot.Operation;

public class RemoveChildOperationPersister extends ChildOperationPersister {
  @Override
  protected boolean match(Operation<List<Node>> op) {
    return op instanceof RemoveChildOperation;
  }

  @Override
  protected Operation<List<Node>> createOperation(NodeConceptId conceptId, NodeId nodeId, int index, boolean singleRole) {
    return new RemoveChildOperation(conceptId, nodeId, index, singleRole);
  }

  @Override
  public String getTag() {
    return "r";
  }

  @Override
  public Class<?> getOpClass() {
    return RemoveChildOperation.class;
  }
}
