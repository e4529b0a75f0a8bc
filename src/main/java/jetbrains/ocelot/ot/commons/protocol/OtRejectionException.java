package jetbrains.ocelot.ot.commons.protocol;

/**
 * A request the OT side turned down, and why.
 */
public class OtRejectionException extends RuntimeException {
  private final RejectionReason myReason;

  public OtRejectionException(RejectionReason reason) {
    // The message carries the reason's name, e.g. "rejected: TIMEOUT".
    super("rejected: " + reason);
    myReason = reason;
  }

  public RejectionReason getReason() {
    return myReason;
  }
}
