/*
 * Keeps a snapshot of a whole root and adds a fresh copy of it to a context on each execute. Its
 * inverse comes from OperationBuilder and takes the snapshot's content apart before removing the
 * root.
 */
package jetbrains.ocelot.ot.model.entity.ot.context;

import jetbrains.ocelot.ot.model.entity.Entities;
import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityContext;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.entity.ot.OperationBuilder;
import jetbrains.ocelot.ot.model.entity.ot.RootOperation;
import jetbrains.ocelot.ot.model.ot.BaseOperation;
import jetbrains.ocelot.ot.model.ot.Operation;

/**
 * Adds a copy of a whole root, as it was when the operation was made; its inverse takes the root
 * apart and removes it.
 */
public class BuildRootOperation extends BaseOperation<EntityContext> implements RootOperation {
  private final Entity myRoot;

  public BuildRootOperation(Entity root) {
    // Taken at construction, so the operation keeps the root as it was then even if the passed
    // entity changes afterwards.
    myRoot = Entities.copyPreservingIds(root);
  }

  @Override
  public EntityId getRootId() {
    return myRoot.getId();
  }

  public Entity getRoot() {
    return myRoot;
  }

  @Override
  public EntityContext execute(EntityContext context) {
    if (context.getRoot(getRootId()) != null) {
      throw new IllegalStateException("Root exists already: " + getRootId());
    }
    // A new copy is added instead of myRoot itself, so the context never shares the stored
    // snapshot and later operations on the context cannot change it.
    context.getRootEntities().add(Entities.copyPreservingIds(myRoot));
    return context;
  }

  @Override
  public Operation<EntityContext> invert() {
    // Built from the snapshot rather than from the live context, so it takes apart exactly the
    // content this operation added.
    return OperationBuilder.destroyRootOperation(myRoot);
  }

  @Override
  public String toString() {
    return "buildRoot[" + myRoot + "]";
  }
}
