package jetbrains.ocelot.ot.model.entity.ot;

import java.util.ArrayList;
import java.util.List;

import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityContext;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.entity.ot.childSet.ChangeChildOperation;
import jetbrains.ocelot.ot.model.entity.ot.context.ChangeRootEntityOperation;
import jetbrains.ocelot.ot.model.entity.ot.entity.ChildSetOperation;
import jetbrains.ocelot.ot.model.ot.AnnotatedOperation;
import jetbrains.ocelot.ot.model.ot.CompositeOperation;
import jetbrains.ocelot.ot.model.ot.Operation;

/**
 * Converts between operations on an entity and operations on its context.
 */
public final class OperationConverter {
  /**
   * Wraps an operation on an entity into the path from its root down to it.
   */
  public static Operation<EntityContext> toContextOperation(Entity entity, Operation<Entity> op) {
    // Each step lifts the operation one level. For a child under role r of parent p, it becomes a
    // change of p's child set r. The loop stops at the first entity without a parent, taken as the
    // root.
    while (entity.getParent() != null) {
      op = new ChildSetOperation(entity.getRole(), new ChangeChildOperation(entity.getId(), op));
      entity = entity.getParent();
    }
    return new ChangeRootEntityOperation(entity.getId(), op);
  }

  /**
   * The operations on the root with an id that a context operation is made of, or null if it does
   * more than change that root (adds, builds, removes or moves roots, or changes another root).
   */
  public static List<Operation<Entity>> toEntityOperations(EntityId rootId, Operation<EntityContext> op) {
    // Null, not an empty list, marks an operation that does more than change this root. An empty
    // list means every part was a nop.
    List<Operation<Entity>> result = new ArrayList<>();
    return collect(rootId, op, result) ? result : null;
  }

  private static boolean collect(EntityId rootId, Operation<EntityContext> op, List<Operation<Entity>> result) {
    // Containers are flattened in order, so the result keeps execution order. A single part that
    // is not allowed rejects the whole operation.
    if (op instanceof CompositeOperation || op instanceof AnnotatedOperation) {
      List<? extends Operation<EntityContext>> parts = op instanceof CompositeOperation
          ? ((CompositeOperation<EntityContext>) op).getOperations() : ((AnnotatedOperation<EntityContext>) op).getOperations();
      for (Operation<EntityContext> part : parts) {
        if (!collect(rootId, part, result)) return false;
      }
      return true;
    }
    // Nops are accepted whatever their type.
    if (op.isNop()) return true;
    if (op instanceof ChangeRootEntityOperation && rootId.equals(((ChangeRootEntityOperation) op).getRootId())) {
      result.add(((ChangeRootEntityOperation) op).getOperation());
      return true;
    }
    return false;
  }

  private OperationConverter() {
  }
}
