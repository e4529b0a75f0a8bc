/*
 * Reads a property's current value, runs the inner string operation on it and writes the result
 * back. This lets property changes nest under the node path that the tracker builds.
 */
package jetbrains.ocelot.ot.model.node.ot.nodeOperations;

import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.node.NodePropertyId;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.targeted.TargetedOperation;

/**
 * Applies a value operation to one property of a node and stores the result.
 */
public class ChangePropertyOperation extends TargetedOperation<Node, NodePropertyId, String> {
  public ChangePropertyOperation(NodePropertyId property, Operation<String> op) {
    super(property, op);
  }

  @Override
  public String getTarget(Node node) {
    return node.getValue(getRole());
  }

  @Override
  public Node execute(Node node, boolean customExecute) {
    // The result is written back with setValue because Java strings are immutable, so the inner
    // operation yields a new value. customExecute is passed on to the inner operation unchanged.
    node.setValue(getRole(), executeOnTarget(getTarget(node), customExecute));
    return node;
  }

  @Override
  public ChangePropertyOperation createOperation(Operation<String> op) {
    return new ChangePropertyOperation(getRole(), op);
  }

  @Override
  protected String getName() {
    return "changeProperty";
  }
}
