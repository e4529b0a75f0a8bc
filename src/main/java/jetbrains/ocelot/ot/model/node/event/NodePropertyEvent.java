/*
 * One property of a node changing from an old to a new value; dispatch hands it to the listener's
 * property callback, where a tracker turns the pair into a set-value operation.
 */
package jetbrains.ocelot.ot.model.node.event;

import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.node.NodePropertyId;

public class NodePropertyEvent extends NodeEvent {
  private final NodePropertyId myProperty;
  private final String myOldValue;
  private final String myNewValue;

  public NodePropertyEvent(Node node, NodePropertyId property, String oldValue, String newValue) {
    super(node);
    myProperty = property;
    myOldValue = oldValue;
    myNewValue = newValue;
  }

  public NodePropertyId getProperty() {
    return myProperty;
  }

  public String getOldValue() {
    return myOldValue;
  }

  public String getNewValue() {
    return myNewValue;
  }

  /**
   * The event picks the callback itself, so a listener needs no type checks.
   */
  @Override
  public void dispatch(ModelAdapter listener) {
    listener.onPropertyChanged(this);
  }
}
