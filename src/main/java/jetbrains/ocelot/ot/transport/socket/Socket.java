package jetbrains.ocelot.ot.transport.socket;

/**
 * Text socket with connect, close, and sending one string.
 */
public interface Socket {
  void connect();

  void close();

  void send(String msg);
}
