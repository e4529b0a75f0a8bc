package jetbrains.ocelot.ot.transport.socket;

/**
 * Limits and close codes for the socket transport: caps on message size and buffer size, the idle
 * timeout, and the codes used when a connection is closed.
 */
public final class SocketConstants {
  private SocketConstants() {
  }

  private static final int KB = 1024;
  private static final int MB = 1024 * KB;

  /**
   * 100 * 1024 * 1024 = 104,857,600.
   */
  public static final int MAX_TEXT_MESSAGE_SIZE = 100 * MB;
  public static final int MAX_TEXT_MESSAGE_BUFFER_SIZE = 4 * KB;
  public static final int MAX_IDLE_TIMEOUT = Integer.MAX_VALUE;

  /**
   * SocketConnection passes this code to onDisconnect when an error event ends the connection.
   */
  static final int NO_CLOSE_FRAME_CODE = 1006;

  public static final int FORBIDDEN_ERROR_CODE = 4403;
  public static final int SERVICE_UNAVAILABLE_ERROR_CODE = 4503;
}
