package jetbrains.ocelot.ot.model.ot;

import java.util.List;

/**
 * An operation made of nested operations.
 */
public interface OperationContainer<InnerModelT> {
  /**
   * The nested operations in the order they apply.
   */
  List<? extends Operation<InnerModelT>> getOperations();
}
