package jetbrains.ocelot.ot.model.ot.merger;

import java.util.List;

import jetbrains.ocelot.ot.model.ot.Operation;

/**
 * Turns a sequence of operations into one equivalent operation.
 */
public interface OperationsMerger {
  <ModelT> Operation<ModelT> merge(List<Operation<ModelT>> ops);
}
