package jetbrains.ocelot.ot.model.protocol;

import java.util.Collection;
import java.util.List;

import jetbrains.ocelot.ot.commons.protocol.RejectionReason;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.protocol.server.history.OtOperationRecord;

/**
 * The messages of the OT protocol, in both directions: a client sends commands, loads, unloads,
 * reconnects and history requests; the server answers each and sends the commands of others.
 */
public interface OtChannel {
  void commandReceived(Command cmd);

  /**
   * On the client, the result version becomes the root's version.
   */
  void commandAccepted(RootCommandId id, int baseVersion, int resultVersion);

  void commandRejected(RootCommandId id, RejectionReason reason);

  /**
   * The client sends this after undoing a rejected command, then sends its queued commands again.
   */
  void rejectionHandled(RootCommandId id);

  /**
   * One message covers all roots held, each with its loaded tree and version.
   */
  void reconnect(CommandId id, Collection<RootReconnectData> rootsToLoad);

  void reconnectAccepted(RootCommandId id);

  void reconnectRejected(LoadCommandId id, RejectionReason reason);

  void load(LoadCommandId id);

  void loadAccepted(LoadCommandId id);

  void loadRejected(LoadCommandId id, RejectionReason reason);

  void unload(CommandId id, Collection<EntityId> rootIds);

  void unloadHandled(CommandId id, Collection<EntityId> rootIds);

  /**
   * The client only logs this; the command stays in its queue.
   */
  void commandUnprocessed(RootCommandId commandId);

  void loadHistory(RootCommandId id, int from, int to);

  void loadHistoryAccepted(RootCommandId id, List<OtOperationRecord> history);

  void loadHistoryRejected(RootCommandId id, RejectionReason reason);
}
