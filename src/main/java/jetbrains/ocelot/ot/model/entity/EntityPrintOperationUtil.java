/*
 * Turns an operation into text for logging and gives the word null for a null operation instead of
 * failing.
 */
package jetbrains.ocelot.ot.model.entity;

import jetbrains.ocelot.ot.model.ot.Operation;

/**
 * Prints operations for logs.
 */
public final class EntityPrintOperationUtil {
  public static String logOperation(Operation<?> operation) {
    return operation == null ? "null" : operation.toPrettyString();
  }

  private EntityPrintOperationUtil() {
  }
}
