package jetbrains.ocelot.ot.model.entity.event;

/**
 * Listener of the entity changes under the roots of a context, with empty hooks.
 */
public class EntityContextAdapter {
  public void onChildAdded(EntityChildAddedEvent e) {
  }

  public void onChildRemoved(EntityChildRemovedEvent e) {
  }

  /**
   * Called instead of removed and then added when a child moves within one role and context.
   */
  public void onChildMoved(EntityMovedEvent e) {
  }

  public void onPropertyChanged(EntityPropertyChangedEvent e) {
  }

  public void onReferenceAdded(EntityReferenceAddedEvent e) {
  }

  public void onReferenceRemoved(EntityReferenceRemovedEvent e) {
  }

  public void onModelBlobChanged(EntityModelBlobChangedEvent e) {
  }

  public void onNodeEvent(EntityNodeEvent e) {
  }
}
