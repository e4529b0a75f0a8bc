package jetbrains.ocelot.base.edt;

/**
 * Thrown when a task cannot be scheduled, for example on a stopped event thread.
 */
public class EdtException extends RuntimeException {
  /**
   * Wraps the cause, such as the executor's RejectedExecutionException.
   */
  public EdtException(Throwable cause) {
    super(cause);
  }
}
