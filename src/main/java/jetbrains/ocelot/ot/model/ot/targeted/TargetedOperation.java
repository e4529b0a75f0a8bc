/*
 * Wraps an operation on a sub-model reached through a role. Subclasses supply getTarget to reach
 * that sub-model and createOperation to rewrap a changed nested operation; invert and transform
 * use createOperation so their results stay the same kind of operation on the same role. execute
 * applies the nested operation to the target and returns the model it was given.
 */
package jetbrains.ocelot.ot.model.ot.targeted;

import java.util.Collections;
import java.util.List;

import jetbrains.ocelot.ot.model.ot.BaseOperation;
import jetbrains.ocelot.ot.model.ot.CompositeOperation;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.OperationContainer;

/**
 * Applies a nested operation to the part of the model that a role names. Two operations of one class on one role
 * transform through their nested operations; on other roles they do not interfere.
 */
public abstract class TargetedOperation<ModelT, RoleT, TargetT> extends BaseOperation<ModelT> implements OperationContainer<TargetT> {
  private final RoleT myRole;
  private final Operation<TargetT> myOperation;

  protected TargetedOperation(RoleT role, Operation<TargetT> operation) {
    myRole = role;
    myOperation = operation;
  }

  public RoleT getRole() {
    return myRole;
  }

  public Operation<TargetT> getOperation() {
    return myOperation;
  }

  @Override
  public List<Operation<TargetT>> getOperations() {
    return Collections.singletonList(myOperation);
  }

  public abstract TargetT getTarget(ModelT model);

  public abstract TargetedOperation<ModelT, RoleT, TargetT> createOperation(Operation<TargetT> op);

  @Override
  public ModelT execute(ModelT model) {
    // Plain execute always allows batching.
    return execute(model, true);
  }

  /**
   * With {@code customExecute} a nested composite may run its consecutive operations as batches.
   */
  public ModelT execute(ModelT model, boolean customExecute) {
    // The target returned by executeOnTarget is discarded; only the model object passed in is
    // returned.
    executeOnTarget(getTarget(model), customExecute);
    return model;
  }

  protected TargetT executeOnTarget(TargetT target, boolean customExecute) {
    if (myOperation instanceof CompositeOperation) {
      // Only a direct nested composite receives the flag; composites deeper inside run through
      // their own execute.
      return ((CompositeOperation<TargetT>) myOperation).execute(target, customExecute);
    }
    return myOperation.execute(target);
  }

  @Override
  public Operation<ModelT> invert() {
    // Only the nested operation is inverted; the role stays the same.
    return createOperation(myOperation.invert());
  }

  @Override
  public boolean isNop() {
    return myOperation.isNop();
  }

  @Override
  public Operation<ModelT> doTransform(Operation<ModelT> other, boolean server) {
    // This requires the exact same class rather than instanceof, so related subclasses fall
    // through to the base transform. On a matching role, the nested operations transform and the
    // result is rewrapped by the other operation's createOperation.
    if (other.getClass() == getClass()) {
      TargetedOperation<ModelT, RoleT, TargetT> targeted = (TargetedOperation<ModelT, RoleT, TargetT>) other;
      if (myRole.equals(targeted.getRole())) {
        return targeted.createOperation(myOperation.transform(targeted.getOperation(), server));
      }
    }
    return super.doTransform(other, server);
  }

  /**
   * The default name is the simple class name, used by both string forms.
   */
  protected String getName() {
    return getClass().getSimpleName();
  }

  @Override
  public String toString() {
    return getName() + "[r = " + myRole + ";o = " + myOperation + "]";
  }

  @Override
  public String toPrettyString(String indent) {
    return indent + getName() + "[r = " + myRole + ";o =\n" + myOperation.toPrettyString(indent + "  ") + indent + "]\n";
  }
}
