package jetbrains.ocelot.ot.model.ot.merger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jetbrains.ocelot.ot.model.entity.ot.entity.ChildSetOperation;
import jetbrains.ocelot.ot.model.ot.AnnotatedOperation;
import jetbrains.ocelot.ot.model.ot.CompositeOperation;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.merger.accumulator.Accumulator;
import jetbrains.ocelot.ot.model.ot.merger.accumulator.AddChangeRemoveReplaceNodeAccumulator;
import jetbrains.ocelot.ot.model.ot.merger.accumulator.ChangeModelAccumulator;
import jetbrains.ocelot.ot.model.ot.merger.accumulator.ChangePropertyAccumulator;
import jetbrains.ocelot.ot.model.ot.merger.accumulator.EntityChildSetAccumulator;
import jetbrains.ocelot.ot.model.ot.merger.accumulator.EntityReferenceAccumulator;
import jetbrains.ocelot.ot.model.ot.merger.accumulator.SetPropertyAccumulator;
import jetbrains.ocelot.ot.model.ot.merger.accumulator.SetReferenceAccumulator;
import jetbrains.ocelot.ot.model.ot.merger.accumulator.SetValueAccumulator;

/**
 * Flattens composite and annotated operations, drops nops and hands each operation to the first accumulator that
 * takes it. An operation that none takes ends the run: what was accumulated so far is collected before it, and a
 * fresh set of accumulators starts after it; so does a child-set operation on another role than the one before.
 * Nested operations are merged by this merger again.
 */
public class AccumulatorBasedMerger implements OperationsMerger {
  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public <ModelT> Operation<ModelT> merge(List<Operation<ModelT>> ops) {
    List<Operation<ModelT>> flat = new ArrayList<>();
    flatten(ops, flat);
    List<Operation<ModelT>> result = new ArrayList<>();
    List<Accumulator> accumulators = createAccumulators();
    // Role of the last child-set operation since the accumulators were made; null when there has
    // been none.
    Object childRole = null;
    for (Operation<ModelT> op : flat) {
      if (op instanceof ChildSetOperation) {
        // one entity may leave one child role and join another, so child roles are not merged across each other
        Object role = ((ChildSetOperation) op).getRole();
        // Collecting before the role changes keeps every edit of the old role ahead of the new
        // one.
        if (childRole != null && !childRole.equals(role)) {
          collect(accumulators, result);
          accumulators = createAccumulators();
        }
        childRole = role;
      }
      // The first accumulator in createAccumulators order that accepts op takes it.
      Accumulator accumulator = find(accumulators, op);
      if (accumulator == null) {
        // Accumulated operations are collected first, so the unmergeable op keeps its place in the
        // order.
        collect(accumulators, result);
        result.add(op);
        accumulators = createAccumulators();
        // Fresh accumulators have seen no role, so the next child-set operation never forces a
        // split.
        childRole = null;
      } else {
        accumulator.addOp(op);
      }
    }
    // Collects whatever the last run accumulated.
    collect(accumulators, result);
    return CompositeOperation.compose(result);
  }

  /**
   * A fresh set of accumulators, tried in this order.
   */
  @SuppressWarnings("rawtypes")
  protected List<Accumulator> createAccumulators() {
    // Order matters, because an operation goes to the first accumulator that accepts it.
    // Accumulators given this merger merge nested operations with it.
    return new ArrayList<>(Arrays.asList(new AddChangeRemoveReplaceNodeAccumulator(this), new ChangeModelAccumulator(),
        new ChangePropertyAccumulator(), new SetValueAccumulator(), new SetPropertyAccumulator(this), new SetReferenceAccumulator(this),
        new EntityChildSetAccumulator(this), new EntityReferenceAccumulator()));
  }

  @SuppressWarnings("rawtypes")
  private Accumulator find(List<Accumulator> accumulators, Operation<?> op) {
    for (Accumulator accumulator : accumulators) {
      if (accumulator.isValid(op)) {
        return accumulator;
      }
    }
    return null;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private <ModelT> void collect(List<Accumulator> accumulators, List<Operation<ModelT>> result) {
    for (Accumulator accumulator : accumulators) {
      for (Object op : accumulator.collectOps()) {
        // Accumulators may collect nops; those are dropped.
        if (!((Operation<ModelT>) op).isNop()) {
          result.add((Operation<ModelT>) op);
        }
      }
    }
  }

  private <ModelT> void flatten(List<? extends Operation<ModelT>> ops, List<Operation<ModelT>> result) {
    for (Operation<ModelT> op : ops) {
      // Annotations are lost here; only the operations inside them are kept.
      if (op instanceof CompositeOperation) {
        flatten(((CompositeOperation<ModelT>) op).getOperations(), result);
      } else if (op instanceof AnnotatedOperation) {
        flatten(((AnnotatedOperation<ModelT>) op).getOperations(), result);
      } else if (!op.isNop()) {
        result.add(op);
      }
    }
  }
}
