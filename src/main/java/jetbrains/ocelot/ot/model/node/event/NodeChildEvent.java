/*
 * Records one child added to or removed from a node's child list, carrying the role, the index and
 * the child. dispatch calls the listener's added or removed hook, depending on the flag.
 */
package jetbrains.ocelot.ot.model.node.event;

import java.util.Collections;

import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.node.NodeChildId;

/**
 * A child added to or removed from a child list of the node, at an index.
 */
public class NodeChildEvent extends NodeEvent {
  private final NodeChildId myRole;
  private final int myIndex;
  private final Node myChild;
  /**
   * True for an addition; a replacement made through set in Node arrives as a removal followed by
   * an addition.
   */
  private final boolean myAdded;

  public NodeChildEvent(Node node, NodeChildId role, int index, Node child, boolean added) {
    super(node);
    myRole = role;
    myIndex = index;
    myChild = child;
    myAdded = added;
  }

  public NodeChildId getRole() {
    return myRole;
  }

  public int getIndex() {
    return myIndex;
  }

  public Node getChild() {
    return myChild;
  }

  /**
   * Always a single-element list holding only this event's child.
   */
  public Iterable<Node> getAffectedChildren() {
    return Collections.singletonList(myChild);
  }

  @Override
  public void dispatch(ModelAdapter listener) {
    if (myAdded) {
      listener.onChildAdded(this);
    } else {
      listener.onChildRemoved(this);
    }
  }
}
