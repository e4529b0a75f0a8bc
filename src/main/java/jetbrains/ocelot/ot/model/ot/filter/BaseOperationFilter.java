/*
 * Filters an operation tree recursively: check decides for each operation whether to drop it,
 * replace it with an included operation, or look inside it. Only composite, annotated and targeted
 * operations can be looked inside. Each of their parts goes back through filter, so check sees
 * every nested level.
 */
package jetbrains.ocelot.ot.model.ot.filter;

import java.util.ArrayList;
import java.util.List;

import jetbrains.ocelot.ot.model.ot.AnnotatedOperation;
import jetbrains.ocelot.ot.model.ot.CompositeOperation;
import jetbrains.ocelot.ot.model.ot.NopOperation;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.targeted.TargetedOperation;

/**
 * Asks {@link #check} about each operation from the outside in and rebuilds the composite, annotated and targeted
 * containers it watches from their kept parts; a container with nothing kept becomes a nop.
 */
public abstract class BaseOperationFilter implements OperationFilter {
  @Override
  @SuppressWarnings("unchecked")
  public <ModelT> Operation<ModelT> filter(Operation<ModelT> op) {
    // check runs before any type test, so a subclass can include or ignore a whole container
    // without its parts ever being visited.
    FilterResponse response = check(op);
    if (response == FilterResponse.IGNORE) {
      return new NopOperation<>();
    }
    // WATCH and IGNORE both carry null, so any other response came from include; its operation is
    // returned as given, under an unchecked cast to the caller's model type.
    if (response != FilterResponse.WATCH) {
      return (Operation<ModelT>) response.getOperation();
    }
    if (op instanceof CompositeOperation) {
      List<Operation<ModelT>> kept = new ArrayList<>();
      for (Operation<ModelT> part : ((CompositeOperation<ModelT>) op).getOperations()) {
        Operation<ModelT> filtered = filter(part);
        if (!filtered.isNop()) {
          kept.add(filtered);
        }
      }
      return CompositeOperation.compose(kept);
    }
    if (op instanceof AnnotatedOperation) {
      AnnotatedOperation<ModelT> annotated = (AnnotatedOperation<ModelT>) op;
      Operation<ModelT> filtered = filter(annotated.getOperation());
      // The annotation is rebuilt with the same user and time only around a non-nop result; a nop
      // comes back bare.
      return filtered.isNop() ? filtered : new AnnotatedOperation<>(annotated.getUserId(), annotated.getTime(), filtered);
    }
    if (op instanceof TargetedOperation) {
      return filterTargeted((TargetedOperation<ModelT, ?, ?>) op);
    }
    // WATCH on an operation that is not one of these containers gives a nop, so a subclass must
    // include any leaf it wants kept.
    return new NopOperation<>();
  }

  /**
   * TargetT captures the wildcard, so the nested operation is filtered as its own model type and
   * then rewrapped by createOperation on the same role.
   */
  private <ModelT, TargetT> Operation<ModelT> filterTargeted(TargetedOperation<ModelT, ?, TargetT> op) {
    Operation<TargetT> filtered = filter(op.getOperation());
    return filtered.isNop() ? new NopOperation<>() : op.createOperation(filtered);
  }

  protected abstract FilterResponse check(Operation<?> op);
}
