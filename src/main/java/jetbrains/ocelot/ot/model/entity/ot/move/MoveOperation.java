package jetbrains.ocelot.ot.model.entity.ot.move;

import jetbrains.ocelot.ot.model.MessageBundle;
import jetbrains.ocelot.ot.model.entity.Entities;
import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityChildId;
import jetbrains.ocelot.ot.model.entity.EntityContext;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.entity.ot.RootOperation;
import jetbrains.ocelot.ot.model.ot.BaseOperation;
import jetbrains.ocelot.ot.model.ot.NopOperation;
import jetbrains.ocelot.ot.model.ot.Operation;

/**
 * Moves an entity with its content from one parent to another, under the same role. Of two
 * concurrent moves of one entity the server's stays; other concurrent operations pass unchanged.
 */
public class MoveOperation extends BaseOperation<EntityContext> implements RootOperation {
  private final EntityId myRootId;
  private final EntityId myEntityId;
  private final EntityId myOldParentId;
  private final EntityId myNewParentId;
  private final EntityChildId myRole;

  public MoveOperation(EntityId rootId, EntityId entityId, EntityId oldParentId, EntityId newParentId, EntityChildId role) {
    myRootId = rootId;
    myEntityId = entityId;
    myOldParentId = oldParentId;
    myNewParentId = newParentId;
    myRole = role;
  }

  /**
   * The operation of a move that has happened: the entity now sits under its new parent.
   */
  public static Operation<EntityContext> buildOperation(Entity entity, Entity oldParent) {
    return new MoveOperation(Entities.getRoot(entity).getId(), entity.getId(), oldParent.getId(), entity.getParent().getId(), entity.getRole());
  }

  @Override
  public EntityId getRootId() {
    return myRootId;
  }

  public EntityId getEntityId() {
    return myEntityId;
  }

  public EntityId getOldParentId() {
    return myOldParentId;
  }

  public EntityId getNewParentId() {
    return myNewParentId;
  }

  public EntityChildId getRole() {
    return myRole;
  }

  @Override
  public EntityContext execute(EntityContext context) {
    Entity entity = find(context, myEntityId);
    Entity newParent = find(context, myNewParentId);
    if (entity.getParent() == null || !entity.getParent().getId().equals(myOldParentId)) {
      throw new IllegalStateException("Entity " + myEntityId + " is not under " + myOldParentId);
    }
    newParent.get(myRole).add(entity);
    return context;
  }

  private static Entity find(EntityContext context, EntityId id) {
    Entity entity = context.getAllEntities().get(id);
    if (entity == null) {
      throw new IllegalStateException(MessageBundle.getNoEntityMessage(id));
    }
    return entity;
  }

  @Override
  public Operation<EntityContext> invert() {
    return new MoveOperation(myRootId, myEntityId, myNewParentId, myOldParentId, myRole);
  }

  @Override
  protected Operation<EntityContext> doTransform(Operation<EntityContext> other, boolean server) {
    if (other instanceof MoveOperation && myEntityId.equals(((MoveOperation) other).myEntityId)) {
      MoveOperation move = (MoveOperation) other;
      if (server || myNewParentId.equals(move.myNewParentId)) {
        return new NopOperation<>();
      }
      return new MoveOperation(move.myRootId, myEntityId, myNewParentId, move.myNewParentId, myRole);
    }
    return super.doTransform(other, server);
  }

  @Override
  public boolean isNop() {
    return myOldParentId.equals(myNewParentId);
  }

  @Override
  public String toString() {
    return "move[" + myEntityId + ";" + myOldParentId + " -> " + myNewParentId + ";r = " + myRole + "]";
  }
}
