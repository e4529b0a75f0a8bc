package jetbrains.ocelot.ot.model.protocol.client;

/**
 * What a client knows of one root: whether it is being reconnected.
 */
public interface ClientRootStateInfo {
  /**
   * The only state of a root this view exposes to its readers.
   */
  boolean isReconnecting();
}
