package jetbrains.ocelot.ot.model.protocol.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.base.async.SimpleAsync;
import jetbrains.ocelot.base.function.Consumer;
import jetbrains.ocelot.base.values.Interval;
import jetbrains.ocelot.ot.commons.protocol.ConnectionData;
import jetbrains.ocelot.ot.commons.protocol.OtRejectionException;
import jetbrains.ocelot.ot.commons.protocol.RejectionReason;
import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.entity.EntityReference;
import jetbrains.ocelot.ot.model.entity.ot.context.BuildRootOperation;
import jetbrains.ocelot.ot.model.protocol.Command;
import jetbrains.ocelot.ot.model.protocol.CommandId;
import jetbrains.ocelot.ot.model.protocol.LoadCommandId;
import jetbrains.ocelot.ot.model.protocol.OtChannel;
import jetbrains.ocelot.ot.model.protocol.RootCommandId;
import jetbrains.ocelot.ot.model.protocol.RootReconnectData;
import jetbrains.ocelot.ot.model.protocol.server.history.EntityWithVersions;
import jetbrains.ocelot.ot.model.protocol.server.history.OtOperationRecord;

/**
 * One client connection of a server, used on the server's thread. It dispatches the client's
 * messages, keeps the roots the client watches, and loads, reconnects, unloads roots and reads
 * history through its {@link OtPortLoader}. A load or reconnect is answered with the commands that
 * bring the client's root up to date, then with loadAccepted or reconnectAccepted; commands of other
 * connections follow and each is to be acknowledged with commandAccepted.
 */
public abstract class BaseOtServerPort extends OtServerPort {
  private static final Logger LOG = Logger.getLogger(BaseOtServerPort.class.getName());
  private final OtPortServer myServer;
  private final OtPortLoader myLoader;
  /**
   * Roots this port is registered for with the server. It is kept in step with myServer.watch and
   * unwatch, so a root is registered at most once per port.
   */
  private final Set<EntityId> myWatchedRoots = new HashSet<>();
  private OtChannel myOutput;
  private Consumer<Throwable> myInternalErrorHandler;
  private boolean myDisposed;

  protected BaseOtServerPort(OtPortServer server, ConnectionData connectionData, LoadingPolicy loadingPolicy) {
    super(connectionData);
    myServer = server;
    myLoader = new OtPortLoader(this, loadingPolicy);
  }

  public OtPortServer getServer() {
    return myServer;
  }

  OtPortLoader getLoader() {
    return myLoader;
  }

  public OtChannel getOutput() {
    return myOutput;
  }

  public Consumer<Throwable> getInternalErrorHandler() {
    return myInternalErrorHandler;
  }

  @Override
  public OtChannel getInput() {
    return myInput;
  }

  @Override
  public void setOutput(OtChannel output, Consumer<Throwable> internalErrorHandler) {
    myOutput = output;
    myInternalErrorHandler = internalErrorHandler;
  }

  protected abstract void commandReceived(Command command);

  /**
   * The client has taken a command of another connection.
   */
  protected abstract void commandAccepted(RootCommandId id);

  protected abstract void rejectionHandled(RootCommandId id);

  /**
   * A command of another connection is about to be sent to the client.
   */
  protected abstract void onExternalCommandReceived(Command command);

  /**
   * Tells the client its own command was rejected, giving the reason.
   */
  void processWrongOperation(RootCommandId commandId, RejectionReason reason) {
    getOutput().commandRejected(commandId, reason);
  }

  public boolean isRootWatched(EntityId rootId) {
    return myWatchedRoots.contains(rootId);
  }

  /**
   * From now on the client gets the commands of others on the root.
   */
  public void rootLoaded(EntityId rootId) {
    // Set.add is false for a root already watched, so the server gets one watch call per root,
    // however often the root is loaded or reconnected.
    if (myWatchedRoots.add(rootId)) {
      myServer.watch(rootId, this);
    }
  }

  private void unwatch(EntityId rootId) {
    // Only a root this port watched is unwatched on the server. An unknown id does nothing.
    if (myWatchedRoots.remove(rootId)) {
      myServer.unwatch(rootId, this);
    }
  }

  public Entity getRootFromServerModel(EntityId rootId) {
    return myServer.getCurrentModel().getRoot(rootId);
  }

  void onServerClose() {
    dispose();
  }

  /**
   * The root was removed from the server's model.
   */
  void rootUnloaded(EntityId rootId) {
    unwatch(rootId);
  }

  /**
   * The root could not be brought back after a failed change: the client is told to drop it.
   */
  void rootCorrupted(EntityId rootId) {
    unwatch(rootId);
    // A fresh command id, since the client did not ask for this unload.
    getOutput().unloadHandled(new CommandId(), Collections.singleton(rootId));
  }

  void sendCommand(Command command, EntityId rootId) {
    // The server may change the command for this connection's credentials. The subclass and the
    // client both see the same filtered command.
    Command outgoing = myServer.filterOutgoing(getCredentials(), command);
    onExternalCommandReceived(outgoing);
    getOutput().commandReceived(outgoing);
  }

  /**
   * A root already watched is accepted at once. Otherwise the root is loaded when the loading policy
   * allows at least one of the references, and sent as one build command.
   */
  protected void load(LoadCommandId id) {
    EntityId rootId = id.getRootId();
    // A repeated load of a watched root sends no second build command.
    if (isRootWatched(rootId)) {
      getOutput().loadAccepted(id);
      return;
    }
    // References the policy refuses are only logged here. The load fails only when canBeLoaded
    // itself fails.
    myLoader.canBeLoaded(id.getCommandId(), rootId, id.getReferences(), (entityId, t) -> LOG.fine(wrapMsg("may not load " + entityId + ": " + t)))
        .flatMap(v -> myLoader.getRoot(id.getCommandId(), new EntityReference(rootId), false))
        .onResult(root -> {
          // The root is watched before the build command and loadAccepted go out.
          rootLoaded(rootId);
          getOutput().commandReceived(createBuildRootCommand(root, id.getCommandId()));
          getOutput().loadAccepted(id);
        }, t -> getOutput().loadRejected(id, reasonOf(t)));
  }

  /**
   * Each root is brought from the version the client has to the current one.
   */
  protected void reconnect(CommandId id, Collection<RootReconnectData> roots) {
    // Each root gets its own accept or reject, so one failing root does not stop the others.
    for (RootReconnectData data : roots) {
      EntityId rootId = data.getRootId();
      myLoader.getRootHistory(id, new EntityReference(rootId), data.getVersion(), true).onResult(commands -> {
        rootLoaded(rootId);
        for (Command command : commands) {
          getOutput().commandReceived(command);
        }
        // Sent after all missed commands, so the client has them before it takes the root as
        // current.
        getOutput().reconnectAccepted(new RootCommandId(id, rootId));
      }, t -> getOutput().reconnectRejected(new LoadCommandId(id, rootId, data.getReconnectingReferences()), reasonOf(t)));
    }
  }

  protected void unload(CommandId id, Collection<EntityId> rootIds) {
    for (EntityId rootId : rootIds) {
      unwatch(rootId);
    }
    // Roots that were not watched are still listed in the answer.
    getOutput().unloadHandled(id, rootIds);
  }

  /**
   * Answers with the records that lead from one version to the other, or NOT_FOUND when the store
   * does not hold them all.
   */
  private void loadHistory(RootCommandId id, int from, int to) {
    EntityId rootId = id.getRootId();
    myLoader.canBeLoaded(id.getCommandId(), new EntityReference(rootId))
        .flatMap(v -> createDisposeAwareAsync(myServer.getHistory(rootId, from)))
        .onResult(records -> {
          // A copy, so records from the store can be appended and trimmed.
          List<OtOperationRecord> history = new ArrayList<>(records);
          // The store continues from the last in-memory record, or from `from` when there is none.
          history.addAll(myServer.getPersistenceProvider().getHistorySynchronously(rootId, getResultVersion(history, from)));
          history.removeIf(record -> record.getResultVersion() > to);
          // Example: with from=3 and to=7, suppose memory gives 3→5 and the store gives 5→6 and
          // 6→8. Trimming leaves 3→5 and 5→6, which ends at 6, not 7, so the answer is NOT_FOUND.
          // With from == to the history is empty and is accepted. With from > to it is always
          // rejected.
          if (from <= to && getResultVersion(history, from) == to && (history.isEmpty() || history.get(0).getBaseVersion() == from)) {
            getOutput().loadHistoryAccepted(id, history);
          } else {
            getOutput().loadHistoryRejected(id, RejectionReason.NOT_FOUND);
          }
        }, t -> getOutput().loadHistoryRejected(id, reasonOf(t)));
  }

  /**
   * An empty history ends where it starts, at defaultVersion.
   */
  private static int getResultVersion(List<OtOperationRecord> history, int defaultVersion) {
    return history.isEmpty() ? defaultVersion : history.get(history.size() - 1).getResultVersion();
  }

  /**
   * Only an OtRejectionException carries a reason for the client. Any other failure is sent as
   * INTERNAL_ERROR.
   */
  static RejectionReason reasonOf(Throwable t) {
    return t instanceof OtRejectionException ? ((OtRejectionException) t).getReason() : RejectionReason.INTERNAL_ERROR;
  }

  /**
   * Completes as the given async does, unless the port is disposed by then.
   */
  public <ItemT> Async<ItemT> createDisposeAwareAsync(Async<ItemT> async) {
    // After disposal the returned async is left incomplete, so steps chained on it never write to
    // the output of a disposed port.
    SimpleAsync<ItemT> result = new SimpleAsync<>();
    async.onResult(item -> {
      if (!myDisposed) {
        result.success(item);
      }
    }, t -> {
      if (!myDisposed) {
        result.failure(t);
      }
    });
    return result;
  }

  /**
   * The command that builds the root, from the lower of its versions to the upper one.
   */
  public static Command createBuildRootCommand(EntityWithVersions root, CommandId commandId) {
    Interval versions = root.getVersions();
    return new Command(new RootCommandId(commandId, root.getEntity().getId()), versions.getLowerBound(), versions.getUpperBound(),
        new BuildRootOperation(root.getEntity()));
  }

  @Override
  public void dispose() {
    // A second dispose does nothing. The flag also makes the input drop every later message.
    if (myDisposed) {
      return;
    }
    myDisposed = true;
    myLoader.dispose();
    // A copy, because unwatch removes from myWatchedRoots while the loop runs.
    for (EntityId rootId : new ArrayList<>(myWatchedRoots)) {
      unwatch(rootId);
    }
    myServer.portDisposed(this);
    super.dispose();
  }

  protected String wrapMsg(String message) {
    return this + ": " + message;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "(" + myServer.getName() + ", " + getConnectionData() + ")";
  }

  /**
   * Messages that only a server sends are logged and dropped; a message that fails goes to the
   * internal error handler.
   */
  private final OtChannel myInput = new OtChannel() {
    private void handle(Runnable message) {
      // Messages that come after disposal are dropped unhandled.
      if (myDisposed) {
        return;
      }
      try {
        message.run();
      } catch (RuntimeException e) {
        // With no handler set yet, the failure goes back to the sender.
        if (myInternalErrorHandler == null) {
          throw e;
        }
        myInternalErrorHandler.accept(e);
      }
    }

    private void unexpected(String message) {
      LOG.warning(wrapMsg("unexpected message from client: " + message));
    }

    @Override
    public void commandReceived(Command cmd) {
      handle(() -> BaseOtServerPort.this.commandReceived(cmd));
    }

    @Override
    public void commandAccepted(RootCommandId id, int baseVersion, int resultVersion) {
      // Only the id is passed on; the versions are not used.
      handle(() -> BaseOtServerPort.this.commandAccepted(id));
    }

    @Override
    public void rejectionHandled(RootCommandId id) {
      handle(() -> BaseOtServerPort.this.rejectionHandled(id));
    }

    @Override
    public void reconnect(CommandId id, Collection<RootReconnectData> rootsToLoad) {
      handle(() -> BaseOtServerPort.this.reconnect(id, rootsToLoad));
    }

    @Override
    public void load(LoadCommandId id) {
      handle(() -> BaseOtServerPort.this.load(id));
    }

    @Override
    public void unload(CommandId id, Collection<EntityId> rootIds) {
      handle(() -> BaseOtServerPort.this.unload(id, rootIds));
    }

    @Override
    public void loadHistory(RootCommandId id, int from, int to) {
      handle(() -> BaseOtServerPort.this.loadHistory(id, from, to));
    }

    @Override
    public void commandRejected(RootCommandId id, RejectionReason reason) {
      unexpected("commandRejected " + id);
    }

    @Override
    public void reconnectAccepted(RootCommandId id) {
      unexpected("reconnectAccepted " + id);
    }

    @Override
    public void reconnectRejected(LoadCommandId id, RejectionReason reason) {
      unexpected("reconnectRejected " + id);
    }

    @Override
    public void loadAccepted(LoadCommandId id) {
      unexpected("loadAccepted " + id);
    }

    @Override
    public void loadRejected(LoadCommandId id, RejectionReason reason) {
      unexpected("loadRejected " + id);
    }

    @Override
    public void unloadHandled(CommandId id, Collection<EntityId> rootIds) {
      unexpected("unloadHandled " + id);
    }

    @Override
    public void commandUnprocessed(RootCommandId commandId) {
      unexpected("commandUnprocessed " + commandId);
    }

    @Override
    public void loadHistoryAccepted(RootCommandId id, List<OtOperationRecord> history) {
      unexpected("loadHistoryAccepted " + id);
    }

    @Override
    public void loadHistoryRejected(RootCommandId id, RejectionReason reason) {
      unexpected("loadHistoryRejected " + id);
    }
  };
}
