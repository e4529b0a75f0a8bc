package jetbrains.ocelot.ot.model.ot.filter;

import jetbrains.ocelot.ot.model.ot.Operation;

/**
 * Cuts an operation down to the parts that matter to someone.
 */
public interface OperationFilter {
  /**
   * Keeps every operation whole and returns the same instance.
   */
  OperationFilter INCLUDE_ALL = new OperationFilter() {
    @Override
    public <ModelT> Operation<ModelT> filter(Operation<ModelT> op) {
      return op;
    }
  };

  <ModelT> Operation<ModelT> filter(Operation<ModelT> op);
}
