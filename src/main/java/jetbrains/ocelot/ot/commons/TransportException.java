package jetbrains.ocelot.ot.commons;

/**
 * A message could not be carried to the other side.
 */
public class TransportException extends RuntimeException {
  /**
   * Unchecked, so it passes through callers without being declared.
   */
  public TransportException(String message) {
    super(message);
  }

  public TransportException(String message, Throwable cause) {
    super(message, cause);
  }
}
