package jetbrains.ocelot.ot.model.entity.ot;

import java.util.ArrayList;
import java.util.List;

import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityChildId;
import jetbrains.ocelot.ot.model.entity.EntityModelBlobId;
import jetbrains.ocelot.ot.model.entity.EntityPropertyId;
import jetbrains.ocelot.ot.model.entity.EntityReference;
import jetbrains.ocelot.ot.model.entity.EntityReferenceId;
import jetbrains.ocelot.ot.model.entity.ot.entity.SetPropertyOperation;
import jetbrains.ocelot.ot.model.entity.ot.entity.SetReferenceOperation;
import jetbrains.ocelot.ot.model.entity.ot.modelBlob.ChangeModelBlobOperation;
import jetbrains.ocelot.ot.model.node.Model;
import jetbrains.ocelot.ot.model.node.ot.SetModelOperation;
import jetbrains.ocelot.ot.model.ot.CompositeOperation;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.primitives.set.AddToSetOperation;
import jetbrains.ocelot.ot.model.ot.primitives.value.SetValueOperation;

/**
 * Builds the operation that gives an empty entity of the same concept and id the content of an
 * entity: properties, references, models, then each child added and filled in turn. Its inverse
 * takes that content apart.
 */
public class EntityAssemblyOperationBuilder {
  private final Entity myEntity;

  public EntityAssemblyOperationBuilder(Entity entity) {
    myEntity = entity;
  }

  public Operation<Entity> build() {
    return buildAssemblyOperations();
  }

  /**
   * Every step starts from an empty value: null properties, empty reference sets and empty blobs.
   * Properties, references and models come before the children, and each child is added and filled
   * in turn.
   */
  public Operation<Entity> buildAssemblyOperations() {
    List<Operation<Entity>> ops = new ArrayList<>();
    for (EntityPropertyId id : myEntity.getPropertyIds()) {
      ops.add(new SetPropertyOperation(id, new SetValueOperation<>(null, myEntity.get(id))));
    }
    for (EntityReferenceId id : myEntity.getReferenceIds()) {
      for (EntityReference ref : myEntity.get(id)) {
        // Passes the single-role flag, so the operation knows it is filling a single role.
        ops.add(new SetReferenceOperation(id, new AddToSetOperation<>(ref, id.isSingleRole())));
      }
    }
    for (EntityModelBlobId id : myEntity.getModelBlobIds()) {
      ops.add(createModelAssemblyOperation(id, myEntity.get(id)));
    }
    for (EntityChildId role : myEntity.getChildIds()) {
      for (Entity child : myEntity.get(role)) {
        assemblyChild(child, ops);
      }
    }
    return CompositeOperation.compose(ops);
  }

  /**
   * Subclasses can change how each child is built. Children come in role order, then id order.
   */
  protected void assemblyChild(Entity child, List<Operation<Entity>> ops) {
    ops.add(OperationBuilder.buildOperation(child, child.getRole()));
  }

  /**
   * Brings a copy of the model, as it is now, into an empty blob.
   */
  public static Operation<Entity> createModelAssemblyOperation(EntityModelBlobId blobId, Model model) {
    // Copies the model, so later edits to the entity's model do not change the operation. The
    // model must not be null.
    return new ChangeModelBlobOperation(blobId, new SetModelOperation(null, model.copy()));
  }
}
