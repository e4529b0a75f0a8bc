/*
 * Reported by Entity.set when a blob receives a different Model instance, and only while the
 * entity is attached. The old model is null for a new blob and the new model is null for a cleared
 * one; both are the stored instances themselves.
 */
package jetbrains.ocelot.ot.model.entity.event;

import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityModelBlobId;
import jetbrains.ocelot.ot.model.node.Model;

public class EntityModelBlobChangedEvent extends EntityEvent {
  private final EntityModelBlobId myModelBlobId;
  private final Model myOldModel;
  private final Model myNewModel;

  public EntityModelBlobChangedEvent(Entity entity, EntityModelBlobId modelBlobId, Model oldModel, Model newModel) {
    super(entity);
    myModelBlobId = modelBlobId;
    myOldModel = oldModel;
    myNewModel = newModel;
  }

  public EntityModelBlobId getModelBlobId() {
    return myModelBlobId;
  }

  public Model getOldModel() {
    return myOldModel;
  }

  public Model getNewModel() {
    return myNewModel;
  }
}
