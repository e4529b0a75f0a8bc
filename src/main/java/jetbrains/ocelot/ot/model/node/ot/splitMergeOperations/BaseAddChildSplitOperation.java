package jetbrains.ocelot.ot.model.node.ot.splitMergeOperations;

import java.util.List;

import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.node.NodeId;
import jetbrains.ocelot.ot.model.ot.BaseOperation;

/**
 * Base of an add of a child made by splitting a source child.
 */
public abstract class BaseAddChildSplitOperation extends BaseOperation<List<Node>> {
  private final NodeId mySourceId;
  private final NodeId myNodeId;
  private final int myIndex;

  protected BaseAddChildSplitOperation(NodeId sourceId, NodeId nodeId, int index) {
    mySourceId = sourceId;
    myNodeId = nodeId;
    myIndex = index;
  }

  @Override
  public String toString() {
    return "addChildSplit[s = " + mySourceId + ";n = " + myNodeId + ";i = " + myIndex + "]";
  }
}
