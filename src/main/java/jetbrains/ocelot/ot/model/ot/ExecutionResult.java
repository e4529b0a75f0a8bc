package jetbrains.ocelot.ot.model.ot;

/**
 * Outcome of running a batch of consecutive operations at once; NOT_EXECUTED leaves the model untouched, so the
 * operations are then run one by one.
 */
public enum ExecutionResult {
  /**
   * EXECUTED means the whole batch ran; there is no partial outcome.
   */
  EXECUTED, NOT_EXECUTED
}
