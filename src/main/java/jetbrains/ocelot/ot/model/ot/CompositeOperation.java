/*
 * Sequences operations. execute passes the model through each part in order, invert reverses the
 * list and inverts each part, and transform passes the other operation through each part in turn.
 * The list is copied into an unmodifiable list when the composite is built, so later changes to
 * the caller's list have no effect.
 */
package jetbrains.ocelot.ot.model.ot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Operations applied in order. A run of consecutive operations of one class that implements
 * {@link WithConsecutiveOperation} is first offered to it as a batch.
 */
public class CompositeOperation<ModelT> extends BaseOperation<ModelT> implements OperationContainer<ModelT> {
  private final List<Operation<ModelT>> myOperations;

  @SafeVarargs
  public CompositeOperation(Operation<ModelT>... operations) {
    this(Arrays.asList(operations));
  }

  public CompositeOperation(List<Operation<ModelT>> operations) {
    myOperations = Collections.unmodifiableList(new ArrayList<>(operations));
  }

  /**
   * A nop for no operations and the operation itself for one.
   */
  public static <ModelT> Operation<ModelT> compose(List<Operation<ModelT>> operations) {
    if (operations.isEmpty()) {
      return new NopOperation<>();
    }
    return operations.size() == 1 ? operations.get(0) : new CompositeOperation<>(operations);
  }

  @Override
  public List<Operation<ModelT>> getOperations() {
    return myOperations;
  }

  @Override
  public ModelT execute(ModelT model) {
    return execute(model, true);
  }

  public ModelT execute(ModelT model, boolean withConsecutive) {
    int i = 0;
    while (i < myOperations.size()) {
      Operation<ModelT> op = myOperations.get(i);
      int end = i + 1;
      // The run grows while the next operation has exactly the same runtime class, so a subclass
      // breaks a run; e.g. add, add, change gives a run of two adds, then the change alone.
      while (withConsecutive && op instanceof WithConsecutiveOperation && end < myOperations.size()
          && myOperations.get(end).getClass() == op.getClass()) {
        end++;
      }
      // For a run of one, or a batch that returns NOT_EXECUTED, only the first operation runs
      // alone, and the next pass looks for a run again from the following index.
      if (end - i > 1 && ((WithConsecutiveOperation<ModelT>) op).executeWithConsecutive(model, myOperations.subList(i, end)) == ExecutionResult.EXECUTED) {
        i = end;
        continue;
      }
      // Each step's result feeds the next, so operations that return a new model value still
      // chain.
      model = op.execute(model);
      i++;
    }
    return model;
  }

  @Override
  public Operation<ModelT> invert() {
    List<Operation<ModelT>> inverted = new ArrayList<>();
    // Reverse order, so the last change is undone first; e.g. [a, b] inverts to [b⁻¹, a⁻¹].
    for (int i = myOperations.size() - 1; i >= 0; i--) {
      inverted.add(myOperations.get(i).invert());
    }
    return new CompositeOperation<>(inverted);
  }

  @Override
  protected Operation<ModelT> doTransform(Operation<ModelT> other, boolean server) {
    // The other operation is transformed through each part in order, each time against the state
    // that the earlier parts left.
    for (Operation<ModelT> op : myOperations) {
      other = op.transform(other, server);
    }
    return other;
  }

  @Override
  public boolean isNop() {
    // An empty composite counts as a nop, and so does one whose parts are all nops.
    for (Operation<ModelT> op : myOperations) {
      if (!op.isNop()) {
        return false;
      }
    }
    return true;
  }

  @Override
  public String toString() {
    return "composite" + myOperations;
  }

  @Override
  public String toPrettyString(String indent) {
    StringBuilder result = new StringBuilder(indent).append("composite[\n");
    for (Operation<ModelT> op : myOperations) {
      result.append(op.toPrettyString(indent + "  "));
    }
    return result.append(indent).append("]\n").toString();
  }
}
