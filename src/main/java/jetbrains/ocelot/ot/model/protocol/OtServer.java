package jetbrains.ocelot.ot.model.protocol;

import jetbrains.ocelot.base.registration.Registration;
import jetbrains.ocelot.ot.commons.protocol.ConnectionData;
import jetbrains.ocelot.ot.model.protocol.server.OtServerPort;

/**
 * A server of the OT protocol: each client connection talks to it through a port of its own.
 */
public interface OtServer {
  void start();

  void close();

  void kill();

  OtServerPort openClientPort(ConnectionData connectionData);

  /**
   * The listener is told of start, close and kill; the returned registration is how it is taken
   * off.
   */
  Registration addLifecycleListener(LifecycleListener listener);

  /**
   * Told when the server starts, closes or is killed.
   */
  interface LifecycleListener {
    void onStart();

    void onClose();

    void onKill();
  }
}
