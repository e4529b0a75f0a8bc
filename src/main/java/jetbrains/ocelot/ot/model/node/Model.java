package jetbrains.ocelot.ot.model.node;

import jetbrains.ocelot.base.observable.event.Listeners;
import jetbrains.ocelot.base.registration.Registration;
import jetbrains.ocelot.ot.model.node.event.ModelAdapter;
import jetbrains.ocelot.ot.model.node.event.NodeEvent;

/**
 * A tree of nodes under one root; its listeners hear every change in the tree.
 */
public class Model {
  private final Node myRootNode;
  private final Listeners<ModelAdapter> myListeners = new Listeners<>();

  public Model(Node rootNode) {
    if (rootNode.getParent() != null || rootNode.myModel != null) {
      throw new IllegalStateException(rootNode + " is attached already");
    }
    myRootNode = rootNode;
    rootNode.myModel = this;
  }

  public Node getRootNode() {
    return myRootNode;
  }

  /**
   * The node with this id, or null.
   */
  public Node get(NodeId id) {
    return Nodes.find(myRootNode, id);
  }

  public Model copy() {
    return new Model(Nodes.copy(myRootNode));
  }

  public Registration addListener(ModelAdapter listener) {
    return myListeners.add(listener);
  }

  void fire(NodeEvent event) {
    myListeners.fire(event::dispatch);
  }
}
