/*
 * Builds the operation that brings an entity the client has not loaded into the client's model. It
 * assembles the entity's own content, treating entities in `LoadedEntitiesTree` as already
 * present. It then wraps that content in add-child steps up to the nearest ancestor that has
 * loaded descendants, or in an add-root step if none does.
 */
package jetbrains.ocelot.ot.model.protocol.server;

import java.util.ArrayList;
import java.util.List;

import jetbrains.ocelot.ot.model.entity.Entities;
import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityContext;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.entity.EntitySet;
import jetbrains.ocelot.ot.model.entity.ot.EntityAssemblyOperationBuilder;
import jetbrains.ocelot.ot.model.entity.ot.OperationConverter;
import jetbrains.ocelot.ot.model.entity.ot.childSet.AddChildOperation;
import jetbrains.ocelot.ot.model.entity.ot.childSet.ChangeChildOperation;
import jetbrains.ocelot.ot.model.entity.ot.context.AddRootOperation;
import jetbrains.ocelot.ot.model.entity.ot.context.ChangeRootEntityOperation;
import jetbrains.ocelot.ot.model.entity.ot.entity.ChildSetOperation;
import jetbrains.ocelot.ot.model.ot.CompositeOperation;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.protocol.LoadedEntitiesTree;

class PartialEntityAssemblyOperationBuilder {
  private LoadedEntitiesTree myLoadedEntities;

  PartialEntityAssemblyOperationBuilder(LoadedEntitiesTree loadedEntities) {
    myLoadedEntities = loadedEntities;
  }

  /**
   * Fails for an entity that is already inside a loaded subtree or whose root can't be found.
   * Without these checks the client would receive it twice, or there would be no path to build.
   */
  Operation<EntityContext> buildPartialAssemblyOperation(Entity entity) {
    if (myLoadedEntities.isInLoadedSubtree(entity)) {
      throw new IllegalStateException("Entity is already loaded, entity=" + entity);
    }
    Entity root = Entities.getRoot(entity);
    if (root == null) {
      throw new IllegalStateException("Entity is not attached to context, entity=" + entity);
    }

    // first build operations for the entity itself
    Operation<Entity> op = new MyEntityAssemblyOperationBuilder(entity, root.getId()).build();

    // build path from entity to the root
    return buildPathOps(entity, op);
  }

  /**
   * Walks up one parent per call, wrapping the operation built so far each time. It stops at the
   * first ancestor with loaded descendants and converts the operation to a context operation
   * there, or at the root, where the root itself is added.
   */
  private Operation<EntityContext> buildPathOps(Entity entity, Operation<Entity> op) {
    if (myLoadedEntities.entityHasLoadedDescendants(entity.getId())) {
      // reached loaded entity - stop here
      return OperationConverter.toContextOperation(entity, op);

    } else if (entity.getParent() == null) {
      return buildAddRootOperation(entity, op);

    } else {
      return buildPathOps(entity.getParent(), buildAddChildOperation(entity, op));
    }
  }

  /**
   * The root is added first and only then changed, so the child operation applies to an existing
   * root.
   */
  private Operation<EntityContext> buildAddRootOperation(Entity root, Operation<Entity> rootChildOp) {
    return new CompositeOperation<EntityContext>(
      new AddRootOperation(root.getId(), root.getConceptId()),
      new ChangeRootEntityOperation(root.getId(), rootChildOp)
    );
  }

  /**
   * Adds the child under its role, passing whether the role holds a single child, and then applies
   * the child's own operation to it.
   */
  private Operation<Entity> buildAddChildOperation(Entity child, Operation<Entity> childOp) {
    return new ChildSetOperation(
      child.getRole(),
      new CompositeOperation<EntitySet>(
        new AddChildOperation(child.getConceptId(), child.getId(), child.getRole().isSingleRole()),
        new ChangeChildOperation(child.getId(), childOp)
      )
    );
  }


  /**
   * Build operation considering loaded entities as constants
   */
  private class MyEntityAssemblyOperationBuilder extends EntityAssemblyOperationBuilder {
    private final EntityId myRootId;

    MyEntityAssemblyOperationBuilder(Entity entity, EntityId rootId) {
      super(entity);
      myRootId = rootId;
    }

    /**
     * When the root isn't in the loaded tree at all, the plain assembly applies. Directly loaded
     * children are skipped. A child with loaded descendants is changed but not added again. An
     * empty or no-op change contributes nothing.
     */
    @Override
    protected void assemblyChild(Entity child, List<Operation<Entity>> ops) {
      if (!myLoadedEntities.contains(myRootId)) {
        super.assemblyChild(child, ops);
        return;
      }

      if (myLoadedEntities.isDirectlyLoaded(child.getId())) {
        return;
      }

      List<Operation<EntitySet>> childSetOperations = new ArrayList<>();
      if (!myLoadedEntities.entityHasLoadedDescendants(child.getId())) {
        // if child has some loaded descendants, it is already present at client, so we don't need to add it there
        childSetOperations.add(new AddChildOperation(child.getConceptId(), child.getId(), child.getRole().isSingleRole()));
      }
      // Recurses with the same root id, so deeper children are assembled under the same
      // loaded-tree rules.
      Operation<Entity> op = new MyEntityAssemblyOperationBuilder(child, myRootId).buildAssemblyOperations();
      if (!op.isNop()) {
        childSetOperations.add(new ChangeChildOperation(child.getId(), op));
      }
      if (!childSetOperations.isEmpty()) {
        ops.add(new ChildSetOperation(child.getRole(), CompositeOperation.compose(childSetOperations)));
      }
    }
  }
}
