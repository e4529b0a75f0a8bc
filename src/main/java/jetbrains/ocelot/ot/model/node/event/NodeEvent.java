/*
 * Base of a node change event: holds the changed node and hands itself to the matching listener
 * callback through dispatch.
 */
package jetbrains.ocelot.ot.model.node.event;

import jetbrains.ocelot.ot.model.node.Node;

/**
 * A change of one node.
 */
public abstract class NodeEvent {
  private final Node myNode;

  protected NodeEvent(Node node) {
    myNode = node;
  }

  public Node getNode() {
    return myNode;
  }

  public abstract void dispatch(ModelAdapter listener);
}
