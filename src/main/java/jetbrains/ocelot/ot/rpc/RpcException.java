package jetbrains.ocelot.ot.rpc;

/**
 * A failed RPC call; the nested kinds tell why a call could not be dispatched.
 */
public class RpcException extends RuntimeException {
  /**
   * The nested kinds carry no message or cause; their type alone tells why dispatch failed.
   */
  public RpcException() {
  }

  public RpcException(String message, Throwable cause) {
    super(message, cause);
  }

  public static class NoServiceFoundException extends RpcException {
  }

  public static class NoMethodFoundException extends RpcException {
  }

  public static class MethodReturningNotAsyncException extends RpcException {
  }

  public static class MethodInvocationException extends RpcException {
  }

  public static class IllegalMethodAccessException extends RpcException {
  }
}
