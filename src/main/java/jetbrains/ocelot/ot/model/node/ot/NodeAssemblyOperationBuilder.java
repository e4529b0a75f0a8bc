/*
 * Recursively builds a composite operation that recreates a node's subtree on an empty node of the
 * same concept and id. The tracker applies it after an add, and its inverse before a remove.
 */
package jetbrains.ocelot.ot.model.node.ot;

import java.util.ArrayList;
import java.util.List;

import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.node.NodeChildId;
import jetbrains.ocelot.ot.model.node.NodePropertyId;
import jetbrains.ocelot.ot.model.node.ot.childOperations.AddChildOperation;
import jetbrains.ocelot.ot.model.node.ot.childOperations.ChangeChildOperation;
import jetbrains.ocelot.ot.model.node.ot.nodeOperations.ChangePropertyOperation;
import jetbrains.ocelot.ot.model.node.ot.nodeOperations.ChildListOperation;
import jetbrains.ocelot.ot.model.ot.CompositeOperation;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.primitives.value.SetValueOperation;

/**
 * Builds the operation that gives an empty node of the same concept and id the content of a node: its properties,
 * then each child added and filled in turn. Its inverse takes that content apart.
 */
public class NodeAssemblyOperationBuilder {
  private final Node myNode;

  public NodeAssemblyOperationBuilder(Node node) {
    myNode = node;
  }

  public Operation<Node> build() {
    List<Operation<Node>> ops = new ArrayList<>();
    for (NodePropertyId property : myNode.getPropertyIds()) {
      // The old value is null because the assembly runs on an empty node.
      ops.add(new ChangePropertyOperation(property, new SetValueOperation<>(null, myNode.getValue(property))));
    }
    for (NodeChildId role : myNode.getChildIds()) {
      List<Operation<List<Node>>> listOps = new ArrayList<>();
      // The index counts the children added so far, so each add goes to the end of the list as
      // built; e.g. children A and B give add A at 0, then add B at 1.
      int index = 0;
      for (Node child : myNode.get(role)) {
        listOps.add(new AddChildOperation(child.getConceptId(), child.getId(), index, role.isSingleRole()));
        // An empty child needs only the add; a child with content gets a nested assembly through a
        // change at the same index.
        if (!child.isEmpty()) {
          listOps.add(new ChangeChildOperation(child.getId(), index, new NodeAssemblyOperationBuilder(child).build()));
        }
        index++;
      }
      // compose gives a nop for a role with no children, and the single operation itself when
      // there is one.
      ops.add(new ChildListOperation(role, CompositeOperation.compose(listOps)));
    }
    return CompositeOperation.compose(ops);
  }
}
