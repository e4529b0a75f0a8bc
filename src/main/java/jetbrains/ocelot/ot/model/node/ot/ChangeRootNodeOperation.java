/*
 * Wraps an operation on a node so that it applies to the root node of a model; the tracker uses it
 * as the outermost step of each path it builds from a changed node up to the root.
 */
package jetbrains.ocelot.ot.model.node.ot;

import jetbrains.ocelot.ot.model.node.Model;
import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.targeted.TargetedOperation;

/**
 * Applies a node operation to the root node of a model.
 */
public class ChangeRootNodeOperation extends TargetedOperation<Model, String, Node> {
  /**
   * A single fixed role, since a model has just one root node.
   */
  private static final String ROOT = "root";

  public ChangeRootNodeOperation(Operation<Node> op) {
    super(ROOT, op);
  }

  @Override
  public Node getTarget(Model model) {
    return model.getRootNode();
  }

  @Override
  public ChangeRootNodeOperation createOperation(Operation<Node> op) {
    return new ChangeRootNodeOperation(op);
  }

  @Override
  protected String getName() {
    return "changeRoot";
  }
}
