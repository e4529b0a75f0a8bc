/*
 * Runs an operational-transformation server that keeps entity roots in an in-memory model, loads
 * them on demand from a persistent data provider, and hands out client ports that share that
 * model. Each port reaches the server through an inner adapter that lets it mark roots as loading
 * or watched, apply operations, and broadcast commands to the other ports watching the same root.
 * Work is scheduled onto one event dispatch thread from the manager, and the model context itself
 * is only created by a task queued on that thread during construction. The lifecycle is construct,
 * then start, which starts the provider, then either close, which notifies ports, or kill, which
 * does not. Roots may be unloaded only when no port watches or is loading them.
 */
package jetbrains.ocelot.ot.model.protocol.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.base.async.SimpleAsync;
import jetbrains.ocelot.base.async.ThreadSafeAsync;
import jetbrains.ocelot.base.edt.EventDispatchThread;
import jetbrains.ocelot.base.function.Consumer;
import jetbrains.ocelot.base.observable.event.EventHandler;
import jetbrains.ocelot.base.observable.event.Listeners;
import jetbrains.ocelot.base.registration.Registration;
import jetbrains.ocelot.ot.commons.FatalErrorHandler;
import jetbrains.ocelot.ot.commons.busy.BusyEvent;
import jetbrains.ocelot.ot.commons.busy.CompositeLoadState;
import jetbrains.ocelot.ot.commons.busy.HasLoadState;
import jetbrains.ocelot.ot.commons.busy.SimpleBusyObserver;
import jetbrains.ocelot.ot.commons.configuration.Configuration;
import jetbrains.ocelot.ot.commons.protocol.ConnectionData;
import jetbrains.ocelot.ot.commons.protocol.ConnectionId;
import jetbrains.ocelot.ot.commons.protocol.Credentials;
import jetbrains.ocelot.ot.commons.protocol.OtRejectionException;
import jetbrains.ocelot.ot.commons.protocol.RejectionReason;
import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityContext;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.entity.EntityPrintOperationUtil;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.protocol.Command;
import jetbrains.ocelot.ot.model.protocol.server.history.DataProviderParameters;
import jetbrains.ocelot.ot.model.protocol.server.history.OtOperationRecord;
import jetbrains.ocelot.ot.model.protocol.server.history.OtPersistentDataProvider;
import jetbrains.ocelot.ot.model.protocol.server.history.OtPersistentDataProviderFactory;

/**
 * Also reports busy state through an optional observer, and lets callers observe root loading and
 * unloading.
 */
public class BaseOtServer extends ExplicitOtServer implements DataHoldingOtServer {
  private static final Logger LOG = Logger.getLogger(BaseOtServer.class.getName());
  private final BaseOtServerPortFactory myPortFactory;
  private final EdtManagerBusyWrapper myEdtManager;
  private final OtPersistentDataProvider myPersistentDataProvider;
  private final CommandRestrictionsPolicy myCommandRestrictionsPolicy;
  private final LoadingPolicyFactory myLoadingPolicyFactory;
  /**
   * Loader given to every loading policy; it always uses anonymous credentials and tags its log
   * messages with "RootGetter".
   */
  private final RootGetter myRootGetter;
  /**
   * Null until the task scheduled at the end of the constructor runs on the event dispatch thread,
   * so any code touching it must run there after that task.
   */
  private ServerEntityContext myServerEntityContext;

  /**
   * Example: with server name "main" the executor is named "main(BaseOtServer)  executor", with
   * two spaces before "executor".
   */
  public static EdtManagerBusyWrapper createEdtManager(Configuration mainConfig) {
    String serverName = mainConfig.get(ServerParameters.NAME) + "(BaseOtServer)";
    return new EdtManagerBusyWrapper(serverName + "  executor", mainConfig);
  }

  /**
   * Reads every dependency from the main configuration and builds a fresh executor manager for it.
   */
  public BaseOtServer(EntityContext model, Configuration mainConfig) {
    this(createEdtManager(mainConfig),
        model,
        mainConfig.get(ServerParameters.NAME),
        mainConfig.get(ServerParameters.PORT_FACTORY),
        mainConfig.get(ServerParameters.PERSISTENT_DATA_PROVIDER_CONFIG),
        mainConfig.get(ServerParameters.PERSISTENT_DATA_PROVIDER_FACTORY),
        mainConfig.get(ServerParameters.FATAL_ERROR_HANDLER),
        mainConfig.get(ServerParameters.LOADING_POLICY_FACTORY),
        mainConfig.get(ServerParameters.OPERATION_RESTRICTIONS_POLICY),
        mainConfig.get(ServerParameters.PROTOCOL_LISTENERS));
  }

  public BaseOtServer(EdtManagerBusyWrapper edtManager,
                      EntityContext model,
                      String name,
                      BaseOtServerPortFactory portFactory,
                      Configuration dataProviderConfig,
                      OtPersistentDataProviderFactory persistentDataProviderFactory,
                      FatalErrorHandler fatalErrorHandler,
                      LoadingPolicyFactory loadingPolicyFactory,
                      CommandRestrictionsPolicy commandRestrictionsPolicy,
                      List<ProtocolListener> protocolListeners) {
    super(edtManager.getEdt());
    myName = name;
    myPortFactory = portFactory;
    myEdtManager = edtManager;
    // The busy observer exists only when monitoring is enabled; with it null, getLoadState returns
    // null and addHandler returns an empty registration.
    if (myEdtManager.isBusyMonitoringEnabled()) {
      myBusyObserver = new SimpleBusyObserver(toString());
      myBusyObserver.subscribe(myEdtManager);
    } else {
      myBusyObserver = null;
    }
    // The provider's configuration is the given one plus the busy flag, a thread handler that
    // drops tasks after close, the fatal error handler and a derived name such as "main data
    // provider".
    myPersistentDataProvider = persistentDataProviderFactory.create(model, new Configuration(dataProviderConfig)
        .put(HasEdtParameters.BUSY_MONITORING_ENABLED, myEdtManager.isBusyMonitoringEnabled())
        .put(DataProviderParameters.SERVER_THREAD_HANDLER, getShutdownAwareServerThreadHandler())
        .put(DataProviderParameters.FATAL_ERROR_HANDLER, fatalErrorHandler)
        .put(DataProviderParameters.NAME, myName + " data provider"));
    // The provider's load state joins the busy observer only if the provider exposes one.
    if (myBusyObserver != null && myPersistentDataProvider instanceof HasLoadState) {
      myBusyObserver.subscribe((HasLoadState) myPersistentDataProvider);
    }
    myLoadingPolicyFactory = loadingPolicyFactory;
    myCommandRestrictionsPolicy = commandRestrictionsPolicy;
    myRootGetter = new RootGetter() {
      @Override
      public Async<Entity> getRoot(EntityId id) {
        return BaseOtServer.this.getRoot(id, Credentials.ANONYMOUS, "RootGetter");
      }

      @Override
      public void setTimeout(int timeoutMillis) {
        // Loading policies cannot change this getter's timeout; calling it always throws.
        throw new UnsupportedOperationException();
      }
    };
    // When this list stays empty, opened ports are returned without the protocol-event wrapper.
    myPortsListeners.addAll(protocolListeners);
    // The provider's clock is handed to every port created later, so ports and persistence share
    // one time source.
    myTimeSupplier = myPersistentDataProvider.getTimeSupplier();
    // Deferred to the event dispatch thread so the model context is created on the thread that
    // later uses it.
    edtManager.getEdt().schedule(() -> myServerEntityContext = new ServerEntityContext(model, myName));
  }

  /**
   * Tasks offered after close has set the flag are silently dropped instead of being queued on a
   * thread that is shutting down.
   */
  private Consumer<Runnable> getShutdownAwareServerThreadHandler() {
    return r -> {
      if (!myClosed) {
        getEdt().schedule(r);
      }
    };
  }

  @Override
  protected void doStart() {
    myPersistentDataProvider.start();
  }

  @Override
  protected void doClose() {
    // Set before anything else so new ports are refused and the provider's thread handler stops
    // queuing work before the close task runs.
    myClosed = true;
    getEdt().schedule(() -> {
      // Iterates over a copy so the port set can change during the callbacks without a concurrent
      // modification error.
      for (BaseOtServerPort port : new ArrayList<>(myPorts)) {
        port.onServerClose();
      }
      doDisposeResources();
    });
    // The close task is queued before the manager is told to finish, and the provider is closed
    // only after both.
    myEdtManager.finish();
    myPersistentDataProvider.close();
  }

  @Override
  protected void doKill() {
    // Unlike close, kill does not notify ports. Disposal is only queued, and the thread is then
    // killed, so it may never run. After close the thread takes no more tasks and the close task
    // has disposed them.
    if (!myClosed) {
      disposeResources();
    }
    myPersistentDataProvider.kill();
    myEdtManager.kill();
  }

  @Override
  public String toString() {
    // Example: "BaseOtServer@1b6d3586(main)"; wrapMsg prefixes every log message with this text.
    return "BaseOtServer@" + Integer.toHexString(hashCode()) + '(' + myName + ')';
  }

  private void disposeResources() {
    getEdt().schedule(this::doDisposeResources);
  }

  private void doDisposeResources() {
    myServerEntityContext.dispose();
  }

  @Override
  protected OtServerPort doOpenClientPort(ConnectionData connectionData) {
    // A closed server refuses ports at once instead of creating one that would never be notified
    // of close.
    if (myClosed) {
      throw new IllegalStateException(wrapMsg("OT server is closed! Unable to open port for " + connectionData));
    }
    // Each port gets its own loading policy built around the shared anonymous root getter.
    BaseOtServerPort port = myPortFactory.createPort(getOtPortServer(),
        connectionData, myLoadingPolicyFactory.createPolicy(myRootGetter), myTimeSupplier);
    // The port joins the set only when this task runs on the event dispatch thread, while the
    // caller receives it immediately.
    getEdt().schedule(() -> myPorts.add(port));
    return myPortsListeners.isEmpty() ? port : new ProtocolEventsPort(port, myPortsListeners);
  }

  /**
   * Registers the listener on the event dispatch thread both for server unload events and as the
   * provider's unload handler. Removing the returned registration completes the async, whose
   * handler then removes both registrations, again on the event dispatch thread.
   */
  public Registration addUnloadResultListener(UnloadResultListener listener) {
    ThreadSafeAsync<Void> registrationAsync = new ThreadSafeAsync<>();
    getEdt().schedule(() -> {
      Registration serverReg = myUnloadResultListeners.add(listener);
      Registration providerReg = myPersistentDataProvider.addUnloadHandler(listener::unloadSucceed);
      registrationAsync.onSuccess(item -> getEdt().schedule(() -> {
        providerReg.remove();
        serverReg.remove();
      }));
    });
    return new Registration() {
      @Override
      protected void doRemove() {
        registrationAsync.success(null);
      }
    };
  }

  /**
   * A root counts as busy while any port watches it or is loading it.
   */
  @Override
  public boolean canUnload(EntityId rootId) {
    return !myWatchingPorts.contains(rootId) && !myLoadingRoots.contains(rootId);
  }

  @Override
  public ModelAware getModelAware() {
    // Each call builds a new adapter; its model is read at call time, so it always reflects the
    // current context.
    return new ModelAware() {
      @Override
      public EventDispatchThread getEdt() {
        return myEdtManager.getEdt();
      }

      @Override
      public EntityContext getModel() {
        return getCurrentModel();
      }

      @Override
      public void unloadRoots(Collection<EntityId> rootIds) {
        doUnloadRoots(rootIds);
      }
    };
  }

  /**
   * Reports one unloadRequested for the whole batch, tries each root, then one unloadFailed with
   * every root that was busy, not loaded or threw. Example: unloading A and B while A is watched
   * and B is not loaded gives unloadFailed with both. Success is reported by the provider's unload
   * handler, not here.
   */
  public final void doUnloadRoots(Collection<EntityId> rootIds) {
    if (rootIds.isEmpty()) return;

    myUnloadResultListeners.fire(l -> l.unloadRequested(rootIds));

    Set<EntityId> failedToUnload = new HashSet<>();
    for (EntityId rootId : rootIds) {
      try {
        boolean unloaded = doUnloadRoot(rootId);
        if (!unloaded) {
          failedToUnload.add(rootId);
        }
      } catch (Throwable t) {
        failedToUnload.add(rootId);
        LOG.log(Level.WARNING, wrapMsg("failed to unload root " + rootId), t);
      }
    }

    if (!failedToUnload.isEmpty()) {
      myUnloadResultListeners.fire(l -> l.unloadFailed(failedToUnload));
    }
  }

  /**
   * Checks run in order: busy roots and roots absent from the model each fire their own listener
   * event and return false; otherwise the provider unloads the root before it leaves the model.
   */
  public final boolean doUnloadRoot(EntityId rootId) {
    if (!canUnload(rootId)) {
      myLoadUnloadListeners.fire(l -> l.onUnloadBusyRoot(rootId));
      return false;
    }

    Entity root = getRoot(rootId);
    if (root == null) {
      myLoadUnloadListeners.fire(l -> l.onUnloadNotLoadedRoot(rootId));
      return false;
    }

    myPersistentDataProvider.unloadRoot(rootId);
    removeRootFromModelIfExists(rootId);
    myLoadUnloadListeners.fire(l -> l.onUnloadSuccess(rootId));
    return true;
  }

  public LoadingPolicyFactory getLoadingPolicyFactory() {
    return myLoadingPolicyFactory;
  }


  public CommandRestrictionsPolicy getOperationRestrictionsPolicy() {
    return myCommandRestrictionsPolicy;
  }

  public OtPersistentDataProvider getPersistentDataProvider() {
    return myPersistentDataProvider;
  }

  /**
   * Goes through the context's execute wrapper; the returned execution state is ignored here.
   */
  private void addRoot(Entity root) {
    execute(() -> myServerEntityContext.getContext().getRootEntities().add(root));
  }

  /**
   * A root already in the model completes the async at once; otherwise the provider restores it
   * and the handlers below complete it.
   */
  private Async<Entity> getRoot(EntityId rootId, Credentials credentials, String info) {
    SimpleAsync<Entity> async = new SimpleAsync<>();
    Entity root = getRoot(rootId);
    if (root != null) {
      async.success(root);
    } else {
      LOG.fine(getRootMessage(info, credentials, "start async load of " + rootId));
      myPersistentDataProvider.restoreRoot(rootId)
          .onResult(getRestoreRootSuccessHandler(rootId, credentials, info, async), getRestoreRootFailureHandler(rootId, async));
    }
    return async;
  }

  private Entity getRoot(EntityId rootId) {
    return myServerEntityContext.getContext().getRoot(rootId);
  }

  /**
   * Every restore failure reaches the caller as an internal-error rejection, with the real cause
   * only in the log.
   */
  private Consumer<Throwable> getRestoreRootFailureHandler(EntityId rootId, SimpleAsync<Entity> async) {
    return item -> {
      LOG.log(Level.SEVERE, "Unexpected exception when restoring root, rootId=" + rootId, item);
      async.failure(new OtRejectionException(RejectionReason.INTERNAL_ERROR));
    };
  }

  private Consumer<Entity> getRestoreRootSuccessHandler(EntityId rootId, Credentials credentials, String info,
                                                        SimpleAsync<Entity> async) {
    // Captured when the load is started, so the logged time covers the whole restore.
    long startTime = System.currentTimeMillis();
    return restoredRoot -> {
      long time = System.currentTimeMillis() - startTime;
      // A null result means the provider found no such root; the caller gets a not-found rejection
      // and the root is not added.
      if (restoredRoot != null) {
        addRoot(restoredRoot);
        LOG.fine(getRootMessage(info, credentials,
            "finish async load of " + rootId + ": success, concept=" + restoredRoot.getConceptId() + ", processed in " + time + "ms"));
        myLoadUnloadListeners.fire(l -> l.onLoadSuccess(rootId, restoredRoot));
        async.success(restoredRoot);
      } else {
        LOG.fine(getRootMessage(info, credentials,
            "finish async load of " + rootId + ": failure, reason=root doesn't exist in database or was deleted, processed in " + time + "ms"));
        myLoadUnloadListeners.fire(l -> l.onLoadNullRoot(rootId));
        async.failure(new OtRejectionException(RejectionReason.NOT_FOUND));
      }
    };
  }

  private String getRootMessage(String info, Credentials credentials, String message) {
    return wrapMsg(info + ", credentials=" + credentials + ": " + message);
  }

  /**
   * Does nothing when the root is not in the model, so it may be called for any id.
   */
  private void removeRootFromModelIfExists(EntityId rootId) {
    Entity root = getRoot(rootId);
    if (root != null) {
      execute(() -> myServerEntityContext.getContext().getRootEntities().remove(root));
    }
  }

  public EntityContext getCurrentModel() {
    return myServerEntityContext.getContext();
  }

  /**
   * Scans every watched root and returns the first port with this connection id, or null when none
   * matches.
   */
  protected OtServerPort getWatchingPort(ConnectionId clientId) {
    for (EntityId rootId : myWatchingPorts.getKeySet()) {
      for (BaseOtServerPort port : myWatchingPorts.get(rootId)) {
        if (clientId.equals(port.getConnectionId())) {
          return port;
        }
      }
    }
    return null;
  }

  public boolean isClientConnectedWithAnyRoot(ConnectionId clientId) {
    for (EntityId rootId : myWatchingPorts.getKeySet()) {
      for (BaseOtServerPort port : myWatchingPorts.get(rootId)) {
        if (clientId.equals(port.getConnectionId())) {
          return true;
        }
      }
    }
    return false;
  }

  public boolean isRootWatched(EntityId rootId, ConnectionId clientId) {
    return isRootLocked(rootId, clientId, myWatchingPorts);
  }

  public boolean isRootLoading(EntityId rootId, ConnectionId clientId) {
    return isRootLocked(rootId, clientId, myLoadingRoots);
  }

  /**
   * Shared by the watched and loading checks: true only if the root is locked and one of its ports
   * has the given connection id.
   */
  private boolean isRootLocked(EntityId rootId, ConnectionId clientId, LockedItems<EntityId, BaseOtServerPort> lockedRoots) {
    if (!lockedRoots.contains(rootId)) {
      return false;
    }
    for (BaseOtServerPort port : lockedRoots.get(rootId)) {
      if (clientId.equals(port.getConnectionId())) {
        return true;
      }
    }
    return false;
  }

  public Registration addListener(LoadUnloadListener l) {
    return myLoadUnloadListeners.add(l);
  }

  private String wrapMsg(String message) {
    return this + ": " + message;
  }

  /**
   * A fresh adapter per port; it holds no state of its own, so all ports share the server's
   * fields.
   */
  private OtPortServer getOtPortServer() {
    return new BaseOtPortServer();
  }

  /**
   * The id is ignored; the whole provider is flushed.
   */
  @Override
  public Async<Void> ensurePersisted(EntityId id) {
    return myPersistentDataProvider.flush();
  }

  /**
   * unloadRequested and unloadFailed come from doUnloadRoots, unloadSucceed from the provider's
   * unload handler.
   */
  public interface UnloadResultListener {
    void unloadRequested(Collection<EntityId> rootIds);

    void unloadSucceed(Collection<EntityId> rootIds);

    void unloadFailed(Collection<EntityId> rootIds);
  }

  private class BaseOtPortServer implements OtPortServer {
    @Override
    public String getName() {
      return myName;
    }

    @Override
    public EntityContext getCurrentModel() {
      return BaseOtServer.this.getCurrentModel();
    }

    @Override
    public OtPersistentDataProvider getPersistenceProvider() {
      return myPersistentDataProvider;
    }

    @Override
    public Consumer<Runnable> getServerThreadHandler() {
      return BaseOtServer.this.getServerThreadHandler();
    }

    @Override
    public boolean canApply(EntityId rootId, Command cmd, ConnectionData connectionData) {
      // The root id plays no part; the policy decides from the command and the connection alone.
      return myCommandRestrictionsPolicy.canApply(cmd, connectionData);
    }

    @Override
    public ServerEntityContext.CommandExecutionState executeOperation(EntityId rootId, Operation<EntityContext> operation) {
      // A failed rollback leaves the root in an unknown state, so it is dropped from the model; if
      // a port was loading it, the id is recorded so wasRootCorrupted can report it once.
      ServerEntityContext.CommandExecutionState state = execute(() -> operation.execute(myServerEntityContext.getContext()));
      if (state.isRolledBack()) {
        LOG.warning(wrapMsg("rollback happened, success=" + state.isRollbackSuccessful() + ", op=\n" + EntityPrintOperationUtil.logOperation(operation)));
      }
      if (state.isRolledBack() && !state.isRollbackSuccessful()) {
        removeRootFromModelIfExists(rootId);
        if (myLoadingRoots.contains(rootId)) {
          // Allocated lazily and reset to null when emptied, so the usual case keeps no set.
          if (myCorruptedLoadingRootIds == null) {
            myCorruptedLoadingRootIds = new HashSet<>(1);
          }
          myCorruptedLoadingRootIds.add(rootId);
        }
      }
      return state;
    }

    @Override
    public void processEntityRemovalsIfAny(ServerEntityContext.CommandExecutionState state) {
      // Only a command that removed a root needs handling; each watcher of that root is told it
      // was unloaded.
      if (state.getRemovedRoot() == null) {
        return;
      }
      if (myWatchingPorts.contains(state.getRemovedRoot())) {
        for (BaseOtServerPort port : getSafeWatchingPortsSet(state.getRemovedRoot())) {
          port.rootUnloaded(state.getRemovedRoot());
        }
      }
    }

    @Override
    public void fireChange(Command cmd, BaseOtServerPort sourcePort) {
      EntityId rootId = cmd.getCommandId().getRootId();
      // A command for a root nobody watches is logged and dropped.
      if (!myWatchingPorts.contains(rootId)) {
        LOG.warning(wrapMsg("no ports watching root " + rootId + ", command=" + cmd));
        return;
      }

      for (BaseOtServerPort port : getSafeWatchingPortsSet(rootId)) {
        // The source port already holds the command, so it is sent only to the other watchers.
        if (port != sourcePort) {
          port.sendCommand(cmd, rootId);
        }
      }
    }

    @Override
    public void fireRootCorrupted(EntityId rootId) {
      if (!myWatchingPorts.contains(rootId)) {
        return;
      }

      for (BaseOtServerPort port : getSafeWatchingPortsSet(rootId)) {
        port.rootCorrupted(rootId);
      }
    }

    /**
     * A copy, so ports may unwatch the root during the callbacks without disturbing the loop.
     */
    private Set<BaseOtServerPort> getSafeWatchingPortsSet(EntityId rootId) {
      return new HashSet<>(myWatchingPorts.get(rootId));
    }

    /**
     * Reading the flag consumes it. Example: with R recorded, the first call returns true and
     * empties the set, which becomes null; a second call returns false.
     */
    @Override
    public boolean wasRootCorrupted(EntityId rootId) {
      if (myCorruptedLoadingRootIds == null) {
        return false;
      }
      boolean wasCorrupted = myCorruptedLoadingRootIds.remove(rootId);
      if (myCorruptedLoadingRootIds.isEmpty()) {
        myCorruptedLoadingRootIds = null;
      }
      return wasCorrupted;
    }

    @Override
    public boolean isRootLoading(EntityId rootId, BaseOtServerPort port) {
      return myLoadingRoots.contains(rootId, port);
    }

    @Override
    public boolean isRootWatched(EntityId rootId, BaseOtServerPort port) {
      return myWatchingPorts.contains(rootId, port);
    }

    /**
     * While this lock is held canUnload refuses the root.
     */
    @Override
    public void markLoading(EntityId id, BaseOtServerPort port) {
      myLoadingRoots.lock(id, port);
    }

    @Override
    public void unmarkLoading(EntityId id, BaseOtServerPort port) {
      myLoadingRoots.release(id, port);
    }

    /**
     * Watching ports receive commands through fireChange and block unloading like loading ports.
     */
    @Override
    public void watch(EntityId id, BaseOtServerPort port) {
      myWatchingPorts.lock(id, port);
    }

    @Override
    public void unwatch(EntityId id, BaseOtServerPort port) {
      myWatchingPorts.release(id, port);
    }

    @Override
    public void portDisposed(BaseOtServerPort port) {
      // Removes the port from the set that close notifies.
      myPorts.remove(port);
    }

    @Override
    public Async<List<OtOperationRecord>> getHistory(EntityId rootId, int baseVersion) {
      return myPersistentDataProvider.getHistory(rootId, baseVersion);
    }

    @Override
    public Async<Entity> getRoot(EntityId rootId, Credentials credentials) {
      return BaseOtServer.this.getRoot(rootId, credentials, "BaseOtServerPort");
    }

    @Override
    public Command filterOutgoing(Credentials credentials, Command command) {
      // Both directions pass the command's own operation back through replaceOperation; the
      // credentials are not consulted.
      return command.replaceOperation(command.getOperation());
    }

    @Override
    public Command transformIncoming(Credentials credentials, Command command) {
      return command.replaceOperation(command.getOperation());
    }
  }

  /**
   * Root id to the ports that receive its commands; shares the lock API with the loading map
   * below.
   */
  private LockedItems<EntityId, BaseOtServerPort> myWatchingPorts = new LockedItems<>();
  private LockedItems<EntityId, BaseOtServerPort> myLoadingRoots = new LockedItems<>();
  /**
   * Open ports, kept so close can notify each one.
   */
  private Set<BaseOtServerPort> myPorts = new HashSet<>();
  private Listeners<LoadUnloadListener> myLoadUnloadListeners = new Listeners<>();
  private Listeners<UnloadResultListener> myUnloadResultListeners = new Listeners<>();
  private final List<ProtocolListener> myPortsListeners = new ArrayList<>();
  private final String myName;
  /**
   * Roots whose rollback failed while a port was loading them; null when empty.
   */
  private Set<EntityId> myCorruptedLoadingRootIds;
  /**
   * Volatile because close may be called from a thread other than the one running scheduled tasks.
   */
  private volatile boolean myClosed;

  /**
   * All model mutations go through the context so it can report rollback and removed roots
   * afterwards.
   */
  private ServerEntityContext.CommandExecutionState execute(Runnable runnable) {
    return myServerEntityContext.execute(runnable);
  }

  private final SimpleBusyObserver myBusyObserver;
  private final TimeSupplier myTimeSupplier;

  @Override
  public CompositeLoadState getLoadState() {
    return myBusyObserver == null ? null : myBusyObserver.getLoadState();
  }

  @Override
  public Registration addHandler(EventHandler<? super BusyEvent> handler) {
    return myBusyObserver == null ? Registration.EMPTY : myBusyObserver.addHandler(handler);
  }
}
