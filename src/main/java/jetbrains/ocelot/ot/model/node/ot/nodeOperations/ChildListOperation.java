/*
 * Makes a node's child list under one role the target of a list operation, such as adding,
 * removing or changing a child; it is persisted under the tag cl.
 */
package jetbrains.ocelot.ot.model.node.ot.nodeOperations;

import java.util.List;

import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.node.NodeChildId;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.targeted.TargetedOperation;

/**
 * Applies a list operation to the child list of a node under one role.
 */
public class ChildListOperation extends TargetedOperation<Node, NodeChildId, List<Node>> {
  /**
   * The role picks which child list is touched, and the inner operation indexes into that list.
   */
  public ChildListOperation(NodeChildId role, Operation<List<Node>> op) {
    super(role, op);
  }

  @Override
  public List<Node> getTarget(Node node) {
    return node.get(getRole());
  }

  @Override
  public ChildListOperation createOperation(Operation<List<Node>> op) {
    return new ChildListOperation(getRole(), op);
  }

  @Override
  protected String getName() {
    return "childList";
  }
}
