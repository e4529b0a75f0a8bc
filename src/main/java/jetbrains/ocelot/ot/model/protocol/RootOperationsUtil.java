/*
 * Static helpers that look inside an operation for root-level add, build or remove steps.
 * Containers that are not targeted operations are unwrapped: nesting with a single child is peeled
 * recursively, a container with several children yields those direct children, and an empty one
 * yields null. Checks for adding or building look at the first unwrapped operation; checks for
 * removal look at the last one.
 */
package jetbrains.ocelot.ot.model.protocol;

import java.util.Collections;
import java.util.List;

import jetbrains.ocelot.ot.model.entity.EntityConceptId;
import jetbrains.ocelot.ot.model.entity.EntityContext;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.entity.ot.RootOperation;
import jetbrains.ocelot.ot.model.entity.ot.context.AddRootOperation;
import jetbrains.ocelot.ot.model.entity.ot.context.BuildRootOperation;
import jetbrains.ocelot.ot.model.entity.ot.context.RemoveRootOperation;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.OperationContainer;
import jetbrains.ocelot.ot.model.ot.targeted.TargetedOperation;

public final class RootOperationsUtil {
  
  public static boolean isValidAddOperation(EntityId id, Operation<EntityContext> op){
    Operation<?> o = getFirstModelOperation(op);
    // A null first operation fails the instanceof test, so an empty container gives false without
    // a separate check.
    return o instanceof AddRootOperation && id.equals(((AddRootOperation)o).getRootId());
  }
  
  public static boolean checkValidBuildOperation(EntityId id, Operation<EntityContext> op){
    Operation<?> o = getFirstModelOperation(op);
    // Null means the operation was an empty container.
    if (o == null) return false;

    boolean isAddOp = o instanceof AddRootOperation && id.equals(((AddRootOperation)o).getRootId());
    boolean isBuildOp = o instanceof BuildRootOperation && id.equals(((BuildRootOperation)o).getRootId());

    return isAddOp || isBuildOp;
  }

  public static Operation<EntityContext> getFirstModelOperation(Operation<EntityContext> op) {
    List<? extends Operation<EntityContext>> unwrapped = unwrap(op);
    // Example: container[container[Add]] unwraps to [Add] and returns Add; container[X, Y] returns
    // X without unwrapping X further.
    return unwrapped == null ? null : unwrapped.get(0);
  }

  private static <ModelT> List<? extends Operation<ModelT>> unwrap(Operation<ModelT> operation) {
    // Targeted operations count as leaves even when they also hold operations.
    if (operation instanceof OperationContainer && !(operation instanceof TargetedOperation)) {
      List<? extends Operation<ModelT>> wrappedOps = ((OperationContainer) operation).getOperations();
      if (wrappedOps.isEmpty()) return null;
      // Recursion only happens for a single child; with several children the list is returned as
      // is, so containers inside it stay unexpanded.
      return wrappedOps.size() == 1 ?
          unwrap(wrappedOps.get(0)) :
          wrappedOps;
    }

    return Collections.singletonList(operation);
  }

  private static Operation<?> getLastOperation(Operation<EntityContext> operation){
    List<? extends Operation<?>> list = unwrap(operation);
    if (list == null) return null;
    // Last element of the unwrapped list, so a removal at the end of a multi-step container is
    // found.
    return list.get(list.size()-1);
  }

  public static boolean isRemoveRootOperation(EntityId id, Operation<EntityContext> operation) {
    Operation<?> op = getLastOperation(operation);
    // A null last operation fails the instanceof test, so the result is false.
    return op instanceof RemoveRootOperation && ((RemoveRootOperation)op).getRootId().equals(id);
  }

  public static EntityConceptId getConceptIdFromAddOp(Operation<EntityContext> operation) {
    Operation<EntityContext> modelOperation = getFirstModelOperation(operation);
    // For a build operation the concept comes from the built root; for an add operation it comes
    // from the operation itself.
    if (modelOperation instanceof BuildRootOperation){
      return ((BuildRootOperation)modelOperation).getRoot().getConceptId();
    }
    if (modelOperation instanceof AddRootOperation){
      return ((AddRootOperation)modelOperation).getConceptId();
    }

    return null;
  }

  public static EntityConceptId getConceptIdFromRemoveOp(Operation<EntityContext> operation) {
    Operation<?> lastOperation = getLastOperation(operation);

    if (lastOperation instanceof RemoveRootOperation){
      return ((RemoveRootOperation)lastOperation).getConceptId();
    }

    return null;
  }

  public static EntityId getRootId(Operation<EntityContext> op){
    Operation<EntityContext> modelOp = getFirstModelOperation(op);

    if (modelOp == null) {
      return null;
    }

    // Operations that are not root operations give null, the same as an empty container.
    if (modelOp instanceof RootOperation) {
      return ((RootOperation) modelOp).getRootId();
    }

    return null;
  }

  /**
   * Private constructor, so the class is used only through its static methods.
   */
  private RootOperationsUtil() {
  }
}
