/*
 * A singleton merger that unwraps one level of annotation from each input and composes the
 * remaining non-nop operations in order. The composed whole is then rewrapped with the user and
 * time of the last annotated input.
 */
package jetbrains.ocelot.ot.model.ot.merger;

import java.util.ArrayList;
import java.util.List;

import jetbrains.ocelot.ot.model.ot.AnnotatedOperation;
import jetbrains.ocelot.ot.model.ot.CompositeOperation;
import jetbrains.ocelot.ot.model.ot.Operation;

/**
 * Composes the operations, leaving out nops. If any were annotated, the result carries the last annotation.
 */
public final class SimpleAnnotatorPreservingOperationsMerger implements OperationsMerger {
  private static final SimpleAnnotatorPreservingOperationsMerger INSTANCE = new SimpleAnnotatorPreservingOperationsMerger();

  public static OperationsMerger getInstance() {
    return INSTANCE;
  }

  private SimpleAnnotatorPreservingOperationsMerger() {
  }

  @Override
  public <ModelT> Operation<ModelT> merge(List<Operation<ModelT>> ops) {
    List<Operation<ModelT>> result = new ArrayList<>();
    AnnotatedOperation<ModelT> annotation = null;
    for (Operation<ModelT> op : ops) {
      if (op instanceof AnnotatedOperation) {
        annotation = (AnnotatedOperation<ModelT>) op;
        // Only the outer annotation is stripped, and each new one overwrites the earlier one; for
        // example, inputs annotated by u1 and then u2 yield a result marked u2.
        op = annotation.getOperation();
      }
      if (!op.isNop()) {
        result.add(op);
      }
    }
    Operation<ModelT> merged = CompositeOperation.compose(result);
    return annotation == null ? merged : new AnnotatedOperation<>(annotation.getUserId(), annotation.getTime(), merged);
  }
}
