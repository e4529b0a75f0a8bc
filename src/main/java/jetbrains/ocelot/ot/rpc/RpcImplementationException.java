package jetbrains.ocelot.ot.rpc;

/**
 * A failure of the RPC machinery itself (composing, invoking or reading a call), not of the service.
 */
public class RpcImplementationException extends RuntimeException {
  /**
   * Unchecked, so code along the call path need not declare it.
   */
  public RpcImplementationException(String message) {
    super(message);
  }

  public RpcImplementationException(Throwable cause) {
    super(cause);
  }

  public RpcImplementationException(String message, Throwable cause) {
    super(message, cause);
  }
}
