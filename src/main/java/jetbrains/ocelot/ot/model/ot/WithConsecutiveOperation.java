package jetbrains.ocelot.ot.model.ot;

import java.util.List;

/**
 * An operation that can run, in one batch, a run of consecutive operations of its class starting with itself.
 */
public interface WithConsecutiveOperation<ModelT> {
  /**
   * Must change nothing when it returns NOT_EXECUTED, since the run is then executed one by one.
   */
  ExecutionResult executeWithConsecutive(ModelT model, List<Operation<ModelT>> ops);
}
