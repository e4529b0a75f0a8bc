package jetbrains.ocelot.ot.transport.socket;

/**
 * Creates a socket for a URL that reports its events to the handler.
 */
public interface SocketFactory {
  Socket createSocket(String url, SocketHandler handler);
}
