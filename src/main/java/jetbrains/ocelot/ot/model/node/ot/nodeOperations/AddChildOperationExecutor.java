package jetbrains.ocelot.ot.model.node.ot.nodeOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.node.ot.childOperations.AddChildOperation;
import jetbrains.ocelot.ot.model.ot.ExecutionResult;
import jetbrains.ocelot.ot.model.ot.Operation;

/**
 * Inserts a run of adds at successive indices of a multi-role list with one {@code addAll}; any other run is left
 * to be executed one by one.
 */
public class AddChildOperationExecutor {
  public ExecutionResult tryExecute(List<Node> list, List<Operation<List<Node>>> ops) {
    List<Node> nodes = new ArrayList<>();
    int start = ((AddChildOperation) ops.get(0)).getIndex();
    for (Operation<List<Node>> op : ops) {
      AddChildOperation add = (AddChildOperation) op;
      // Single-role adds and any gap or reordering fall back. E.g. indices 3, 4, 5 pass, but 3, 5
      // does not.
      if (add.isSingleRole() || add.getIndex() != start + nodes.size()) {
        return ExecutionResult.NOT_EXECUTED;
      }
      nodes.add(new Node(add.getConceptId(), add.getNodeId()));
    }
    // Checked before addAll, which throws past the end, so NOT_EXECUTED leaves the list untouched.
    if (start > list.size()) {
      return ExecutionResult.NOT_EXECUTED;
    }
    list.addAll(start, nodes);
    return ExecutionResult.EXECUTED;
  }
}
