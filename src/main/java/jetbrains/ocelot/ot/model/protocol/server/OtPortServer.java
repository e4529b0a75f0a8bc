/*
 * Operations a server exposes to its ports. They cover the current model, persistence, the server
 * thread handler, applying and broadcasting commands, per-port loading and watching marks for
 * roots, history and root retrieval, and credential-based rewriting of incoming and outgoing
 * commands.
 */
package jetbrains.ocelot.ot.model.protocol.server;

import java.util.List;

import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.base.function.Consumer;
import jetbrains.ocelot.ot.commons.protocol.ConnectionData;
import jetbrains.ocelot.ot.commons.protocol.Credentials;
import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityContext;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.protocol.Command;
import jetbrains.ocelot.ot.model.protocol.server.history.OtOperationRecord;
import jetbrains.ocelot.ot.model.protocol.server.history.OtPersistentDataProvider;

public interface OtPortServer {
  String getName();

  EntityContext getCurrentModel();

  OtPersistentDataProvider getPersistenceProvider();

  /**
   * `OtPortLoader` passes this handler to `AsyncWrappers.handleThreadAware` when a policy check
   * doesn't complete at once.
   */
  Consumer<Runnable> getServerThreadHandler();

  boolean canApply(EntityId rootId, Command command, ConnectionData connectionData);

  ServerEntityContext.CommandExecutionState executeOperation(EntityId rootId, Operation<EntityContext> operation);

  void processEntityRemovalsIfAny(ServerEntityContext.CommandExecutionState commandExecutionState);

  void fireChange(Command command, BaseOtServerPort port);

  void fireRootCorrupted(EntityId rootId);

  boolean wasRootCorrupted(EntityId rootId);

  /**
   * `OtPortLoader` calls `markLoading` only when this returns false for the same port, and calls
   * `unmarkLoading` only when it returns true.
   */
  boolean isRootLoading(EntityId rootId, BaseOtServerPort port);

  boolean isRootWatched(EntityId rootId, BaseOtServerPort port);

  void markLoading(EntityId rootId, BaseOtServerPort port);

  void unmarkLoading(EntityId rootId, BaseOtServerPort port);

  void watch(EntityId rootId, BaseOtServerPort port);

  void unwatch(EntityId rootId, BaseOtServerPort port);

  void portDisposed(BaseOtServerPort port);

  /**
   * `OtPortLoader` appends persisted records after this result and checks that the combined list
   * chains from `baseVersion`.
   */
  Async<List<OtOperationRecord>> getHistory(EntityId rootId, int baseVersion);

  Async<Entity> getRoot(final EntityId rootId, final Credentials credentials);

  Command filterOutgoing(Credentials credentials, Command command);

  Command transformIncoming(Credentials credentials, Command command);
}
