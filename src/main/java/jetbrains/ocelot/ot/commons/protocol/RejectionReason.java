/*
 * Reasons an OtRejectionException carries for a refused request.
 */
package jetbrains.ocelot.ot.commons.protocol;

public enum RejectionReason {
  TIMEOUT, INTERNAL_ERROR, NOT_FOUND, INVALID_OPERATION, ACCESS_DENIED
}
