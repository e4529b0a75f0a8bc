/*
 * Built by the listener that Entity puts on each stored model, once for every node feature change
 * while the entity is attached; it carries the blob id and the original node event.
 */
package jetbrains.ocelot.ot.model.entity.event;

import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityModelBlobId;
import jetbrains.ocelot.ot.model.node.event.NodeEvent;

/**
 * A change inside the node model held in a blob of an entity.
 */
public class EntityNodeEvent extends EntityEvent {
  private final EntityModelBlobId myModelBlobId;
  private final NodeEvent myNodeEvent;

  public EntityNodeEvent(Entity entity, EntityModelBlobId modelBlobId, NodeEvent nodeEvent) {
    super(entity);
    myModelBlobId = modelBlobId;
    myNodeEvent = nodeEvent;
  }

  public EntityModelBlobId getModelBlobId() {
    return myModelBlobId;
  }

  public NodeEvent getNodeEvent() {
    return myNodeEvent;
  }
}
