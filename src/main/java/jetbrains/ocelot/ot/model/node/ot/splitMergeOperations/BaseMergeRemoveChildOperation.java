package jetbrains.ocelot.ot.model.node.ot.splitMergeOperations;

import java.util.List;

import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.node.NodeId;
import jetbrains.ocelot.ot.model.ot.BaseOperation;

/**
 * Base of a remove of a child merged into a target child.
 */
public abstract class BaseMergeRemoveChildOperation extends BaseOperation<List<Node>> {
  private final NodeId myTargetId;
  private final NodeId myNodeId;
  private final int myIndex;

  protected BaseMergeRemoveChildOperation(NodeId targetId, NodeId nodeId, int index) {
    myTargetId = targetId;
    myNodeId = nodeId;
    myIndex = index;
  }

  @Override
  public String toString() {
    return "mergeRemoveChild[t = " + myTargetId + ";n = " + myNodeId + ";i = " + myIndex + "]";
  }
}
