/*
 * Listens to node events and reports each one as an operation on the whole model through
 * operationHappened, which subclasses implement to collect them. Each handler builds the local
 * operation on the changed node's child list or property. Then report wraps that operation in one
 * child change per ancestor and finally in a root change.
 */
package jetbrains.ocelot.ot.model.node.ot;

import java.util.List;

import jetbrains.ocelot.ot.model.node.Model;
import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.node.event.ModelAdapter;
import jetbrains.ocelot.ot.model.node.event.NodeChildEvent;
import jetbrains.ocelot.ot.model.node.event.NodePropertyEvent;
import jetbrains.ocelot.ot.model.node.ot.childOperations.AddChildOperation;
import jetbrains.ocelot.ot.model.node.ot.childOperations.ChangeChildOperation;
import jetbrains.ocelot.ot.model.node.ot.childOperations.RemoveChildOperation;
import jetbrains.ocelot.ot.model.node.ot.nodeOperations.ChangePropertyOperation;
import jetbrains.ocelot.ot.model.node.ot.nodeOperations.ChildListOperation;
import jetbrains.ocelot.ot.model.ot.CompositeOperation;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.primitives.value.SetValueOperation;

/**
 * Turns each node change it hears into a model operation that redoes it: a child add with the child's content, a
 * child remove after taking its content apart, or a property set, reached from the root through child changes.
 */
public abstract class ModelOperationsTracker extends ModelAdapter {
  @Override
  public void onChildAdded(NodeChildEvent event) {
    Node child = event.getChild();
    Operation<List<Node>> add = new AddChildOperation(child.getConceptId(), child.getId(), event.getIndex(), event.getRole().isSingleRole());
    // The add creates only an empty node of the child's concept and id, so a child with content
    // also gets a change at the same index that fills it in.
    Operation<List<Node>> op = child.isEmpty() ? add
        : new CompositeOperation<>(add, new ChangeChildOperation(child.getId(), event.getIndex(), new NodeAssemblyOperationBuilder(child).build()));
    report(event.getNode(), new ChildListOperation(event.getRole(), op));
  }

  @Override
  public void onChildRemoved(NodeChildEvent event) {
    Node child = event.getChild();
    Operation<List<Node>> remove = new RemoveChildOperation(child.getConceptId(), child.getId(), event.getIndex(), event.getRole().isSingleRole());
    Operation<List<Node>> op = child.isEmpty() ? remove
        : new CompositeOperation<>(new ChangeChildOperation(child.getId(), event.getIndex(), new NodeAssemblyOperationBuilder(child).build().invert()), remove);
    report(event.getNode(), new ChildListOperation(event.getRole(), op));
  }

  @Override
  public void onPropertyChanged(NodePropertyEvent event) {
    // Both the event's old and new values go into the set operation.
    report(event.getNode(), new ChangePropertyOperation(event.getProperty(), new SetValueOperation<>(event.getOldValue(), event.getNewValue())));
  }

  private void report(Node node, Operation<Node> op) {
    // Each step addresses the current node by id and by position under its role in its parent,
    // e.g. a property change on a grandchild ends as changeRoot(childList(change(child,
    // childList(change(grandchild, changeProperty))))).
    while (node.getParent() != null) {
      Node parent = node.getParent();
      // The position is found with indexOf when report runs, so it is the node's index in the list
      // at that time.
      int index = parent.get(node.getRole()).indexOf(node);
      op = new ChildListOperation(node.getRole(), new ChangeChildOperation(node.getId(), index, op));
      node = parent;
    }
    // The topmost node reached is taken to be the model's root node.
    operationHappened(new ChangeRootNodeOperation(op));
  }

  public abstract void operationHappened(Operation<Model> operation);
}
