package jetbrains.ocelot.ot.model.protocol.server;

import jetbrains.ocelot.ot.commons.protocol.ConnectionData;
import jetbrains.ocelot.ot.model.protocol.Command;

/**
 * Decides whether a command of a connection may change the model.
 */
public interface CommandRestrictionsPolicy {
  /**
   * Checked against the data of the connection that sent the command.
   */
  boolean canApply(Command command, ConnectionData connectionData);
}
