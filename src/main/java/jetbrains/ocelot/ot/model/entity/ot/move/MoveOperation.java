/*
 * Moves one entity to a new parent in the context. execute looks up the entity and its new parent
 * by id among all entities, checks that the entity still sits under the old parent, and adds it to
 * the new parent's child set for the role. The transforms settle conflicts with other moves,
 * removals and single-role adds. They use cancel() to build a move back that is flagged so it is
 * not cancelled again. cancelledBy, fillsSlot, removes and contains search nested operations for
 * removals of the entity or its new parent and for adds into the target slot.
 */
package jetbrains.ocelot.ot.model.entity.ot.move;

import java.util.Collections;
import java.util.List;

import jetbrains.ocelot.base.function.Predicate;
import jetbrains.ocelot.ot.model.MessageBundle;
import jetbrains.ocelot.ot.model.entity.Entities;
import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityChildId;
import jetbrains.ocelot.ot.model.entity.EntityContext;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.entity.ot.RootOperation;
import jetbrains.ocelot.ot.model.entity.ot.childSet.AddChildOperation;
import jetbrains.ocelot.ot.model.entity.ot.childSet.ChangeChildOperation;
import jetbrains.ocelot.ot.model.entity.ot.childSet.RemoveChildOperation;
import jetbrains.ocelot.ot.model.entity.ot.context.ChangeRootEntityOperation;
import jetbrains.ocelot.ot.model.entity.ot.context.RemoveRootOperation;
import jetbrains.ocelot.ot.model.entity.ot.entity.ChildSetOperation;
import jetbrains.ocelot.ot.model.ot.BaseOperation;
import jetbrains.ocelot.ot.model.ot.CompositeOperation;
import jetbrains.ocelot.ot.model.ot.NopOperation;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.OperationContainer;
import jetbrains.ocelot.ot.model.ot.targeted.TargetedOperation;

/**
 * Moves an entity with its content from one parent to another, under the same role. Of two
 * concurrent moves of one entity, or of two into one single-role slot, the server's stays. A
 * concurrent removal of the entity or of its new parent, or an add into its single-role slot, cancels
 * the move. Other concurrent operations pass unchanged: a change that reaches the entity through its
 * old parent finds it by id. The move that takes back a cancelled move is not cancelled in turn: a
 * removal concurrent with it passes unchanged, so a removal on each side cannot undo and redo the
 * move forever.
 */
public class MoveOperation extends BaseOperation<EntityContext> implements RootOperation {
  /**
   * Used only to answer RootOperation; execute finds entities across the whole context by id and
   * never reads it.
   */
  private final EntityId myRootId;
  private final EntityId myEntityId;
  private final EntityId myOldParentId;
  private final EntityId myNewParentId;
  private final EntityChildId myRole;
  /**
   * Set only on moves built by cancel(). Such a move lets a concurrent cancelling operation pass
   * instead of being cancelled again.
   */
  private final boolean myCancel;

  /**
   * Moves built through this constructor never carry the cancel flag.
   */
  public MoveOperation(EntityId rootId, EntityId entityId, EntityId oldParentId, EntityId newParentId, EntityChildId role) {
    this(rootId, entityId, oldParentId, newParentId, role, false);
  }

  private MoveOperation(EntityId rootId, EntityId entityId, EntityId oldParentId, EntityId newParentId, EntityChildId role, boolean cancel) {
    myCancel = cancel;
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
    // Called after the move is applied: the entity's current parent and role give the new side,
    // and the caller supplies the old parent.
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
    // A move whose starting position no longer holds throws instead of acting on an entity that is
    // elsewhere.
    if (entity.getParent() == null || !entity.getParent().getId().equals(myOldParentId)) {
      throw new IllegalStateException("Entity " + myEntityId + " is not under " + myOldParentId);
    }
    // The role is the same on both sides, so the entity lands under the new parent in the role it
    // already had.
    newParent.get(myRole).add(entity);
    return context;
  }

  /**
   * Searches the whole context rather than one root, so the entity and its new parent may sit
   * anywhere in it.
   */
  private static Entity find(EntityContext context, EntityId id) {
    Entity entity = context.getAllEntities().get(id);
    if (entity == null) {
      throw new IllegalStateException(MessageBundle.getNoEntityMessage(id));
    }
    return entity;
  }

  @Override
  public Operation<EntityContext> invert() {
    // Swaps the parents without the cancel flag, so the inverse can itself be cancelled by later
    // transforms.
    return new MoveOperation(myRootId, myEntityId, myNewParentId, myOldParentId, myRole);
  }

  @Override
  protected Operation<EntityContext> doTransform(Operation<EntityContext> other, boolean server) {
    if (other instanceof MoveOperation && myEntityId.equals(((MoveOperation) other).myEntityId)) {
      MoveOperation move = (MoveOperation) other;
      // The other move is dropped when this is the server's move, or when both chose the same new
      // parent. For example, if both moved X to P, X is already under P.
      if (server || myNewParentId.equals(move.myNewParentId)) {
        return new NopOperation<>();
      }
      // This client's move lost, so the server's move is replayed from where this move put the
      // entity. For example, if this moved X to P and the server moved X to Q, X goes from P to Q.
      return new MoveOperation(move.myRootId, myEntityId, myNewParentId, move.myNewParentId, myRole);
    }
    if (other instanceof MoveOperation && myRole.isSingleRole() && myNewParentId.equals(((MoveOperation) other).myNewParentId)
        && myRole.equals(((MoveOperation) other).myRole)) {
      // Two different entities are moving into one single-role slot. On the client side, this move
      // is taken back with a cancel move before the server's move runs.
      return server ? new NopOperation<>() : new CompositeOperation<>(cancel(), other);
    }
    if (cancelledBy(other)) {
      // The cancelling operation is preceded by a move back. If this move is already a cancel
      // move, the other operation passes as it is.
      return myCancel ? other : new CompositeOperation<>(cancel(), other);
    }
    return super.doTransform(other, server);
  }

  private MoveOperation cancel() {
    // Swaps the parents like invert() but sets the flag. For example, a move of X from A to B is
    // cancelled by moving X from B to A.
    return new MoveOperation(myRootId, myEntityId, myNewParentId, myOldParentId, myRole, true);
  }

  @Override
  protected Operation<EntityContext> doTransformThrough(Operation<EntityContext> other, boolean server) {
    // Yields a nop whenever the other operation cancels this move; otherwise the move passes
    // unchanged.
    return cancelledBy(other) ? new NopOperation<>() : this;
  }

  private boolean cancelledBy(Operation<?> op) {
    // For example, a move of X into P is cancelled by any nested removal of X or of P. For a
    // single role, it is also cancelled by a change that adds a child to P's slot. The && binds
    // tighter than ||, so the slot test applies to single roles only.
    return removes(op, myEntityId) || removes(op, myNewParentId) || myRole.isSingleRole() && contains(op, this::fillsSlot);
  }

  private boolean fillsSlot(Operation<?> op) {
    // Matches a change sent to the new parent by id, whether the parent is reached as a child or
    // as a root.
    if (op instanceof ChangeChildOperation && myNewParentId.equals(((ChangeChildOperation) op).getRole())
        || op instanceof ChangeRootEntityOperation && myNewParentId.equals(((ChangeRootEntityOperation) op).getRootId())) {
      // Opens one level of composite, in the changed entity's operation and in the child-set
      // operation, while contains recurses through any OperationContainer.
      for (Operation<?> part : parts(((TargetedOperation<?, ?, ?>) op).getOperation())) {
        if (part instanceof ChildSetOperation && myRole.equals(((ChildSetOperation) part).getRole())) {
          for (Operation<?> item : parts(((ChildSetOperation) part).getOperation())) {
            // Any add into that role counts, whatever child it adds.
            if (item instanceof AddChildOperation) return true;
          }
        }
      }
    }
    return false;
  }

  private static List<? extends Operation<?>> parts(Operation<?> op) {
    // Opens only a CompositeOperation; any other operation is checked as a single part.
    return op instanceof CompositeOperation ? ((CompositeOperation<?>) op).getOperations() : Collections.singletonList(op);
  }

  private static boolean removes(Operation<?> op, EntityId id) {
    return contains(op, o -> o instanceof RemoveChildOperation && id.equals(((RemoveChildOperation) o).getId())
        || o instanceof RemoveRootOperation && id.equals(((RemoveRootOperation) o).getRootId()));
  }

  private static boolean contains(Operation<?> op, Predicate<Operation<?>> test) {
    // The operation itself is tested before its parts, so a match at any depth of nested
    // OperationContainers returns true.
    if (test.test(op)) return true;
    if (op instanceof OperationContainer) {
      for (Operation<?> part : ((OperationContainer<?>) op).getOperations()) {
        if (contains(part, test)) return true;
      }
    }
    return false;
  }

  @Override
  public boolean isNop() {
    // A move whose old and new parents are equal changes nothing, whatever its role.
    return myOldParentId.equals(myNewParentId);
  }

  @Override
  public String toString() {
    return "move[" + myEntityId + ";" + myOldParentId + " -> " + myNewParentId + ";r = " + myRole + "]";
  }
}
