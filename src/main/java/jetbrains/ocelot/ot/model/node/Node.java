/*
 * Implements a mutable tree node that holds string properties and, for each role, an observable
 * child list that keeps every child's parent and role fields up to date. Adding a node that
 * already has a parent, or is a model root, throws, so a node sits in one place only. Each
 * property or child change fires an event to the Model found by walking up through the parents;
 * nodes outside a model change without firing anything.
 */
package jetbrains.ocelot.ot.model.node;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import jetbrains.ocelot.base.observable.collections.list.ObservableArrayList;
import jetbrains.ocelot.base.observable.collections.list.ObservableList;
import jetbrains.ocelot.ot.model.node.event.NodeChildEvent;
import jetbrains.ocelot.ot.model.node.event.NodeEvent;
import jetbrains.ocelot.ot.model.node.event.NodePropertyEvent;

/**
 * A node of a model tree: string properties and child lists by role. A node sits in at most one list; changes
 * of a node in a model are told to the model's listeners.
 */
public class Node {
  private final NodeConceptId myConceptId;
  private final NodeId myId;
  /**
   * Linked maps keep insertion order, so properties and roles are listed in the order they were
   * first set.
   */
  private final Map<NodePropertyId, String> myValues = new LinkedHashMap<>();
  private final Map<NodeChildId, ChildList> myChildren = new LinkedHashMap<>();
  /**
   * Both fields are set and cleared only by ChildList when the node is added to or removed from a
   * list.
   */
  private Node myParent;
  private NodeChildId myRole;
  /**
   * Set only on a root, by the Model constructor; every other node reaches its model through
   * getModel.
   */
  Model myModel;

  public Node(NodeConceptId conceptId, NodeId id) {
    myConceptId = conceptId;
    myId = id;
  }

  public NodeId getId() {
    return myId;
  }

  public NodeConceptId getConceptId() {
    return myConceptId;
  }

  public Node getParent() {
    return myParent;
  }

  /**
   * The role of the list this node is in, or null.
   */
  public NodeChildId getRole() {
    return myRole;
  }

  public Model getModel() {
    // Walks up to the root, so a node removed from its parent no longer reports changes to the
    // model.
    return myParent == null ? myModel : myParent.getModel();
  }

  public ObservableList<Node> get(NodeChildId role) {
    // Creates an empty list the first time a role is asked for; roles whose lists are empty are
    // still left out of getChildIds.
    return myChildren.computeIfAbsent(role, ChildList::new);
  }

  /**
   * Roles with children.
   */
  public Set<NodeChildId> getChildIds() {
    Set<NodeChildId> result = new LinkedHashSet<>();
    myChildren.forEach((role, list) -> {
      if (!list.isEmpty()) {
        result.add(role);
      }
    });
    return result;
  }

  public Set<NodePropertyId> getPropertyIds() {
    return new LinkedHashSet<>(myValues.keySet());
  }

  public String getValue(NodePropertyId property) {
    return myValues.get(property);
  }

  /**
   * A null value unsets the property.
   */
  public void setValue(NodePropertyId property, String value) {
    // Both put and remove return the previous value, so old is null when the property was unset.
    String old = value == null ? myValues.remove(property) : myValues.put(property, value);
    // No event is fired when nothing changes; for example, setting "x" twice, or removing a
    // property that is not set, fires nothing.
    if (!Objects.equals(old, value)) {
      fire(new NodePropertyEvent(this, property, old, value));
    }
  }

  /**
   * No properties and no children.
   */
  public boolean isEmpty() {
    return myValues.isEmpty() && getChildIds().isEmpty();
  }

  private void fire(NodeEvent event) {
    Model model = getModel();
    if (model != null) {
      model.fire(event);
    }
  }

  @Override
  public String toString() {
    return "Node[" + myConceptId + ";id = " + myId + "]";
  }

  private class ChildList extends ObservableArrayList<Node> {
    private final NodeChildId myListRole;

    ChildList(NodeChildId role) {
      myListRole = role;
    }

    @Override
    protected void doAdd(int index, Node item) {
      // myModel is checked as well, so that a model root cannot become a child.
      if (item.myParent != null || item.myModel != null) {
        throw new IllegalStateException(item + " is attached already");
      }
      super.doAdd(index, item);
      item.myParent = Node.this;
      item.myRole = myListRole;
    }

    @Override
    protected void doSet(int index, Node item) {
      // Replacing is a removal followed by an addition, so the old child is detached before the
      // new one is checked and attached.
      doRemove(index);
      doAdd(index, item);
    }

    @Override
    protected void doRemove(int index) {
      Node item = get(index);
      super.doRemove(index);
      item.myParent = null;
      item.myRole = null;
    }

    @Override
    public void add(int index, Node item) {
      // The event fires only after super.add returns, with the list's role and the index the
      // caller gave.
      super.add(index, item);
      fire(new NodeChildEvent(Node.this, myListRole, index, item, true));
    }

    @Override
    public Node set(int index, Node item) {
      Node old = super.set(index, item);
      // A replacement is reported as a removal of the old child followed by an addition of the new
      // one, both at the same index.
      fire(new NodeChildEvent(Node.this, myListRole, index, old, false));
      fire(new NodeChildEvent(Node.this, myListRole, index, item, true));
      return old;
    }

    @Override
    public Node remove(int index) {
      Node old = super.remove(index);
      fire(new NodeChildEvent(Node.this, myListRole, index, old, false));
      return old;
    }
  }
}
