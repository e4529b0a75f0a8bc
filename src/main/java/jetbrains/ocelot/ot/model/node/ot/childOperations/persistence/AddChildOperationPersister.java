/*
 * Decides how AddChildOperation is stored, by filling in the hooks of ChildOperationPersister. It
 * supplies the tag "a", the instanceof test that picks the operation for serialization, and the
 * constructor call that rebuilds it from the decoded concept, id, index and flag.
 */
package jetbrains.ocelot.ot.model.node.ot.childOperations.persistence;

import java.util.List;

import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.node.NodeConceptId;
import jetbrains.ocelot.ot.model.node.NodeId;
import jetbrains.ocelot.ot.model.node.ot.childOperations.AddChildOperation;
import jetbrains.ocelot.ot.model.ot.Operation;

public class AddChildOperationPersister extends ChildOperationPersister {

  @Override
  public String getTag() {
    return "a";
  }

  @Override
  public Class<?> getOpClass() {
    return AddChildOperation.class;
  }

  @Override
  protected boolean match(Operation<List<Node>> op) {
    return op instanceof AddChildOperation;
  }

  @Override
  protected Operation<List<Node>> createOperation(NodeConceptId conceptId, NodeId nodeId, int index, boolean isSingleRole) {
    return new AddChildOperation(conceptId, nodeId, index, isSingleRole);
  }
}
