package jetbrains.ocelot.ot.model.protocol.client.root;

import jetbrains.ocelot.ot.commons.protocol.RejectionReason;
import jetbrains.ocelot.ot.model.protocol.Command;
import jetbrains.ocelot.ot.model.protocol.CommandId;

/**
 * Reacts to the protocol events of one root in the state it is in: a command that the server sends
 * for it, and the acceptance or rejection of what the root waits for (a load, a reconnect or one of
 * its own commands).
 */
public interface ClientRootEventHandler {
  void onCommand(Command command);

  /**
   * The two versions are those the server reports for the accepted command, before and after it.
   */
  void onAccepted(CommandId id, int baseVersion, int resultVersion);

  /**
   * The reason says why the server refused what the root waited for.
   */
  void onRejected(CommandId id, RejectionReason reason);
}
