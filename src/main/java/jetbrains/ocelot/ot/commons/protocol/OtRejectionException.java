package jetbrains.ocelot.ot.commons.protocol;

/**
 * A request the OT side turned down, and why.
 */
public class OtRejectionException extends RuntimeException {
  public OtRejectionException(RejectionReason reason) {
    super("rejected: " + reason);
  }
}
