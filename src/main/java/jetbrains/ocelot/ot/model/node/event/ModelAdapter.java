package jetbrains.ocelot.ot.model.node.event;

/**
 * A model listener whose hooks all lead to {@link #onNodeFeatureChanged} unless overridden.
 */
public class ModelAdapter {
  public void onChildAdded(NodeChildEvent event) {
    onNodeFeatureChanged(event);
  }

  public void onChildRemoved(NodeChildEvent event) {
    onNodeFeatureChanged(event);
  }

  public void onPropertyChanged(NodePropertyEvent event) {
    onNodeFeatureChanged(event);
  }

  protected void onNodeFeatureChanged(NodeEvent event) {
  }
}
