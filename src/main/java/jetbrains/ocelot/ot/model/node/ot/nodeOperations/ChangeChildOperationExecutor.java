package jetbrains.ocelot.ot.model.node.ot.nodeOperations;

import java.util.List;

import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.node.ot.childOperations.ChangeChildOperation;
import jetbrains.ocelot.ot.model.node.util.NodeUtil;
import jetbrains.ocelot.ot.model.ot.ExecutionResult;
import jetbrains.ocelot.ot.model.ot.Operation;

/**
 * Runs a run of child changes only when every one finds its node at its index, so that a stale run changes nothing
 * and is left to be executed one by one.
 */
public class ChangeChildOperationExecutor {
  public ExecutionResult tryExecute(List<Node> list, List<Operation<List<Node>>> ops) {
    // Every change is checked before any runs, so a failed check leaves the list unchanged.
    for (Operation<List<Node>> op : ops) {
      ChangeChildOperation change = (ChangeChildOperation) op;
      // getRole() is used as an index into the list.
      if (change.getRole() >= list.size() || !NodeUtil.equalId(list.get(change.getRole()), change.getNodeId())) {
        return ExecutionResult.NOT_EXECUTED;
      }
    }
    for (Operation<List<Node>> op : ops) {
      ((ChangeChildOperation) op).execute(list, true);
    }
    return ExecutionResult.EXECUTED;
  }
}
