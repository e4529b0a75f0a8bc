/*
 * Turns an existing entity tree into the operations that recreate it.
 * EntityAssemblyOperationBuilder yields the entity operation that fills an empty entity with the
 * given content, and this class puts an add of the empty root or child in front of it. The destroy
 * variants are the inverses of the builds, so content is taken apart before the removal, which
 * RemoveRootOperation and RemoveChildOperation need because they reject non-empty entities.
 * isEmpty and rollbackOnEmpty serve the removes and the transforms of other operation classes.
 */
package jetbrains.ocelot.ot.model.entity.ot;

import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityChildId;
import jetbrains.ocelot.ot.model.entity.EntityConceptId;
import jetbrains.ocelot.ot.model.entity.EntityContext;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.entity.ot.childSet.AddChildOperation;
import jetbrains.ocelot.ot.model.entity.ot.childSet.ChangeChildOperation;
import jetbrains.ocelot.ot.model.entity.ot.context.AddRootOperation;
import jetbrains.ocelot.ot.model.entity.ot.context.ChangeRootEntityOperation;
import jetbrains.ocelot.ot.model.entity.ot.entity.ChildSetOperation;
import jetbrains.ocelot.ot.model.ot.CompositeOperation;
import jetbrains.ocelot.ot.model.ot.Operation;

/**
 * Builds the operations that create a root or a child with its whole content, and their inverses
 * that take it apart and remove it.
 */
public final class OperationBuilder {
  /**
   * The add must come first because the assembly is sent to the root by id through
   * ChangeRootEntityOperation. When the assembly is a nop, the composite holds the add alone.
   */
  public static Operation<EntityContext> buildRootOperation(Entity root) {
    Operation<Entity> assembly = new EntityAssemblyOperationBuilder(root).build();
    AddRootOperation add = new AddRootOperation(root.getId(), root.getConceptId());
    return assembly.isNop() ? new CompositeOperation<>(add) : new CompositeOperation<>(add, new ChangeRootEntityOperation(root.getId(), assembly));
  }

  /**
   * Derived from the build rather than written out separately, so it always matches whatever
   * content the build assembles for the same root.
   */
  public static Operation<EntityContext> destroyRootOperation(Entity root) {
    return buildRootOperation(root).invert();
  }

  public static Operation<Entity> buildOperation(Entity child, EntityChildId role) {
    Operation<Entity> assembly = new EntityAssemblyOperationBuilder(child).build();
    // The single-role flag is carried into the add so that its transform can settle two different
    // adds competing for one slot.
    AddChildOperation add = new AddChildOperation(child.getConceptId(), child.getId(), role.isSingleRole());
    return new ChildSetOperation(role, assembly.isNop() ? add : new CompositeOperation<>(add, new ChangeChildOperation(child.getId(), assembly)));
  }

  public static Operation<Entity> destroyOperation(Entity child, EntityChildId role) {
    return buildOperation(child, role).invert();
  }

  /**
   * True only when the entity has no properties, references, model blobs or children. The remove
   * operations refuse any other entity.
   */
  public static boolean isEmpty(Entity entity) {
    return entity.getPropertyIds().isEmpty() && entity.getReferenceIds().isEmpty() && entity.getModelBlobIds().isEmpty() && entity.getChildIds().isEmpty();
  }

  /**
   * Takes apart what a change puts into an empty entity of a concept and id.
   */
  public static Operation<Entity> rollbackOnEmpty(EntityConceptId conceptId, EntityId id, Operation<Entity> change) {
    // The change is replayed on a fresh empty entity, so temp holds only what the change itself
    // put in. Inverting its assembly gives the operations that empty it again.
    Entity temp = change.execute(new Entity(conceptId, id));
    return new EntityAssemblyOperationBuilder(temp).build().invert();
  }

  private OperationBuilder() {
  }
}
