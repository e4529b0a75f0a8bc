package jetbrains.ocelot.ot.model.protocol.service;

/**
 * Carries the messages of all the services of one connection.
 */
public interface ServiceContainerChannel {
  /**
   * Called for every message, including the configuration message.
   */
  void messageReceived(ServiceContainerMessage message);
}
