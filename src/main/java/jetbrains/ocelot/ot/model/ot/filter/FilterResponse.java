package jetbrains.ocelot.ot.model.ot.filter;

import jetbrains.ocelot.ot.model.ot.Operation;

/**
 * What a filter does with an operation: WATCH descends into a container, IGNORE drops it, include keeps the
 * given operation.
 */
public final class FilterResponse {
  /**
   * WATCH and IGNORE both hold null, so they are told apart only by identity.
   */
  public static final FilterResponse WATCH = new FilterResponse(null);
  public static final FilterResponse IGNORE = new FilterResponse(null);

  /**
   * The given operation is kept in place of the checked one.
   */
  public static FilterResponse include(Operation<?> op) {
    return new FilterResponse(op);
  }

  private final Operation<?> myOperation;

  private FilterResponse(Operation<?> operation) {
    myOperation = operation;
  }

  Operation<?> getOperation() {
    return myOperation;
  }
}
