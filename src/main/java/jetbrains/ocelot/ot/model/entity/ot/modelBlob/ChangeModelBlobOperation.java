package jetbrains.ocelot.ot.model.entity.ot.modelBlob;

import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityModelBlobId;
import jetbrains.ocelot.ot.model.node.Model;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.targeted.TargetedOperation;

/**
 * Applies a model operation to the node model in a blob of an entity (null when there is none)
 * and stores the resulting model, so a whole-model set may bring a model in or take it out.
 */
public class ChangeModelBlobOperation extends TargetedOperation<Entity, EntityModelBlobId, Model> {
  public ChangeModelBlobOperation(EntityModelBlobId blobId, Operation<Model> op) {
    super(blobId, op);
  }

  @Override
  public Model getTarget(Entity entity) {
    // Null when the entity has no model in this blob, and the inner operation receives that null.
    return entity.get(getRole());
  }

  @Override
  public Entity execute(Entity entity, boolean customExecute) {
    // The result is stored back. An operation that turns null into a model, or a model into null,
    // thereby adds or takes out the blob's model.
    entity.set(getRole(), executeOnTarget(getTarget(entity), customExecute));
    return entity;
  }

  @Override
  public ChangeModelBlobOperation createOperation(Operation<Model> op) {
    return new ChangeModelBlobOperation(getRole(), op);
  }

  @Override
  protected String getName() {
    return "changeModelBlob";
  }
}
