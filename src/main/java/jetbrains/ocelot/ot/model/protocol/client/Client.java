package jetbrains.ocelot.ot.model.protocol.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import jetbrains.ocelot.base.edt.EventDispatchThread;
import jetbrains.ocelot.base.function.Consumer;
import jetbrains.ocelot.ot.commons.protocol.RejectionReason;
import jetbrains.ocelot.ot.commons.protocol.io.Port;
import jetbrains.ocelot.ot.model.entity.Entities;
import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityContext;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.entity.EntityReference;
import jetbrains.ocelot.ot.model.entity.OperationRootIdInfo;
import jetbrains.ocelot.ot.model.entity.ReferenceStatus;
import jetbrains.ocelot.ot.model.ot.CompositeOperation;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.command.EntityContextCommandProcessor;
import jetbrains.ocelot.ot.model.ot.command.OtCommandAdapter;
import jetbrains.ocelot.ot.model.ot.merger.AccumulatorBasedMerger;
import jetbrains.ocelot.ot.model.ot.merger.OperationsMerger;
import jetbrains.ocelot.ot.model.protocol.Command;
import jetbrains.ocelot.ot.model.protocol.CommandId;
import jetbrains.ocelot.ot.model.protocol.LoadCommandId;
import jetbrains.ocelot.ot.model.protocol.OtChannel;
import jetbrains.ocelot.ot.model.protocol.RootCommandId;
import jetbrains.ocelot.ot.model.protocol.RootOperationsUtil;
import jetbrains.ocelot.ot.model.protocol.RootReconnectData;
import jetbrains.ocelot.ot.model.protocol.server.history.OtOperationRecord;
import jetbrains.ocelot.ot.model.wrapper.WrapperContext;

/**
 * The client side of the OT protocol over one entity model. Local edits become commands on the
 * version of their root they were made on and go to the server; the commands it has not
 * acknowledged stay queued, and the commands of others are transformed past them before they are
 * applied. A rejected command is undone. Roots, or single entities with partial loading, are
 * loaded and unloaded on request; a new port reconnects the roots held and sends again what was
 * not acknowledged. All of it runs on the client's event thread.
 */
public class Client {
  private static final Logger LOG = Logger.getLogger(Client.class.getName());

  /**
   * A client over the model of the context, recording its edits with the context's command
   * processor; the context loads through it on the event thread.
   */
  public static Client createAndBind(boolean partialLoading, WrapperContext context, EventDispatchThread edt) {
    // noModel is true here, so restore throws for this client. The validator is on, so an edit of
    // a root that is not held, other than creating it, throws.
    Client client = new Client(context.getEntityContext(), new AccumulatorBasedMerger(), partialLoading, true, false, true);
    // Set before init, so init listens to the context's processor instead of creating one.
    client.myProcessor = context.get(EntityContextCommandProcessor.KEY);
    client.init();
    context.setLoadingPeer(new ClientLoadingPeer(client, edt));
    return client;
  }

  private final EntityContext myModel;
  private final OperationsMerger myMerger;
  private final boolean myPartialLoading;
  private final boolean myNoModel;
  private final boolean myVerboseLog;
  private final boolean myAddRemoveValidator;
  /**
   * Roots by id in the order first seen; reconnects and mementos follow this order.
   */
  private final Map<EntityId, ClientRootImpl> myRoots = new LinkedHashMap<>();
  /**
   * Null until init or createAndBind sets it; execute needs it set.
   */
  private EntityContextCommandProcessor myProcessor;
  /**
   * The port that connected last; events coming through any other port are dropped.
   */
  private Port<OtChannel, OtChannel> myPort;
  /**
   * Null while disconnected. Every send checks it, so edits stay queued and loads wait until a
   * port connects.
   */
  private OtChannel myOutput;

  /**
   * @param noModel the model comes without saved command state, so there is nothing to restore
   * @param addRemoveValidator an edit of a root that the client does not hold, other than its
   *     creation, fails
   */
  public Client(EntityContext model, OperationsMerger merger, boolean partialLoading, boolean noModel, boolean verboseLog, boolean addRemoveValidator) {
    myModel = model;
    myMerger = merger;
    myPartialLoading = partialLoading;
    myNoModel = noModel;
    myVerboseLog = verboseLog;
    myAddRemoveValidator = addRemoveValidator;
  }

  /**
   * Starts recording the local edits of the model.
   */
  public void init() {
    if (myProcessor == null) {
      myProcessor = new EntityContextCommandProcessor(myModel);
    }
    myProcessor.addListener(new OtCommandAdapter<EntityContext>() {
      @Override
      public void onOperationPerformed(Operation<EntityContext> op) {
        onLocalOperation(op);
      }
    });
  }

  /**
   * Takes over the roots of a saved client, whose model this client works on; they reconnect on
   * the first port.
   */
  public void restore(Memento memento) {
    if (myNoModel) {
      throw new IllegalStateException("Client without a model cannot be restored");
    }
    for (RootCommandsMemento root : memento.getRoots()) {
      // A restored root counts as loaded, with its saved version and unacknowledged commands;
      // nothing is sent until a port connects.
      myRoots.put(root.getRootId(), new ClientRootImpl(this, root.getRootId(), true, root.getVersion(), root.getCommands()));
    }
  }

  public Memento getMemento() {
    List<RootCommandsMemento> roots = new ArrayList<>();
    for (ClientRootImpl root : myRoots.values()) {
      // Roots that are still loading or unloading are left out, so after a restore they are gone
      // and their loads must be asked for again.
      if (root.isLoaded()) {
        roots.add(root.getSnapshot());
      }
    }
    // The model copy keeps entity ids, so the saved commands still refer to the same entities.
    return new Memento(Entities.copyPreservingIds(myModel), roots);
  }

  public ClientRootStateInfo getRootState(EntityId rootId) {
    // Null for a root never asked for, or one already dropped.
    return myRoots.get(rootId);
  }

  /**
   * A port for one connection. Setting its output connects the client, which reconnects the roots
   * it holds; disposing it disconnects. Messages for a port that is no longer the client's are
   * dropped.
   */
  public Port<OtChannel, OtChannel> getPort() {
    return new Port<OtChannel, OtChannel>() {
      // The channel holds its own port, so its events can be checked against myPort after a later
      // port takes over.
      private final OtChannel myInput = new ClientChannel(this);

      @Override
      public OtChannel getInput() {
        return myInput;
      }

      @Override
      public void setOutput(OtChannel output, Consumer<Throwable> internalErrorHandler) {
        // The newest port wins; from here on, the earlier port's channel delivers nothing.
        myPort = this;
        connected(output);
      }

      @Override
      public void dispose() {
        // Disposing an older port leaves the current connection alone.
        if (myPort == this) {
          myPort = null;
          myOutput = null;
        }
      }
    };
  }

  public AsyncWithRegistration<Entity> loadEntity(EntityReference reference) {
    ClientRootImpl root = myRoots.get(reference.getRootId());
    if (root == null) {
      // A root asked for the first time starts loading at version 0 with an empty queue.
      root = new ClientRootImpl(this, reference.getRootId(), false, 0, Collections.emptyList());
      myRoots.put(reference.getRootId(), root);
    }
    return root.load(reference.getEntityId());
  }

  public AsyncWithRegistration<List<Entity>> loadEntities(Iterable<EntityReference> references) {
    List<AsyncWithRegistration<Entity>> asyncs = new ArrayList<>();
    for (EntityReference reference : references) {
      asyncs.add(loadEntity(reference));
    }
    return AsyncWithRegistration.composite(asyncs);
  }

  public void unloadRoot(EntityId rootId) {
    unloadRoots(Collections.singleton(rootId));
  }

  /**
   * The roots held leave the model at once; the server is told in one message.
   */
  public void unloadRoots(Collection<EntityId> rootIds) {
    List<EntityId> unloaded = new ArrayList<>();
    for (EntityId rootId : rootIds) {
      ClientRootImpl root = myRoots.get(rootId);
      // Unknown roots and roots that are not loaded are skipped and not reported to the server.
      if (root != null && root.isLoaded()) {
        root.unload();
        unloaded.add(rootId);
      }
    }
    // While disconnected the server is not told. The unloading roots are dropped on the next
    // connect instead.
    if (!unloaded.isEmpty() && myOutput != null) {
      log("unload " + unloaded);
      myOutput.unload(new CommandId(), unloaded);
    }
  }

  public ReferenceStatus getReferenceStatus(EntityReference reference) {
    ClientRootImpl root = myRoots.get(reference.getRootId());
    return root == null ? ReferenceStatus.NOT_LOADED : root.getReferenceStatus(reference.getEntityId());
  }

  public EntityContext getModel() {
    return myModel;
  }

  OperationsMerger getMerger() {
    return myMerger;
  }

  boolean isPartialLoading() {
    return myPartialLoading;
  }

  OtChannel getOutput() {
    return myOutput;
  }

  /**
   * Applies an operation that does not come from a local edit.
   */
  void execute(Operation<EntityContext> op) {
    // Fails before init, because myProcessor is still null then.
    myProcessor.executeExternal(op);
  }

  void dropRoot(ClientRootImpl root) {
    // Deactivate runs first, so pending loads fail and the queue is emptied before the root leaves
    // the map.
    root.deactivate();
    myRoots.remove(root.getRootId());
  }

  void acknowledge(Command command) {
    // Without a connection the acknowledgement is dropped.
    if (myOutput != null) {
      myOutput.commandAccepted(command.getCommandId(), command.getBaseVersion(), command.getResultVersion());
    }
  }

  void rejectionHandled(RootCommandId id) {
    if (myOutput != null) {
      myOutput.rejectionHandled(id);
    }
  }

  private void connected(OtChannel output) {
    myOutput = output;
    // One id for the single reconnect message covering all roots.
    CommandId reconnectId = new CommandId();
    List<RootReconnectData> reconnecting = new ArrayList<>();
    // Iterates a copy, because root.connected may drop a root from myRoots.
    for (ClientRootImpl root : new ArrayList<>(myRoots.values())) {
      // Every root resends its loads and marks its commands unsent, including those that return
      // null.
      RootReconnectData data = root.connected(output);
      if (data != null) {
        reconnecting.add(data);
      }
    }
    // With no held root, no reconnect message is sent.
    if (!reconnecting.isEmpty()) {
      log("reconnect " + reconnecting);
      output.reconnect(reconnectId, reconnecting);
    }
  }

  /**
   * An edit is split by root, in order; each part goes to the queue of its root. A root that is
   * not held yet is taken in when the edit creates it.
   */
  private void onLocalOperation(Operation<EntityContext> op) {
    // The linked map keeps roots in the order their first part appears in the edit.
    Map<EntityId, List<Operation<EntityContext>>> parts = new LinkedHashMap<>();
    split(op, parts);
    for (Map.Entry<EntityId, List<Operation<EntityContext>>> part : parts.entrySet()) {
      EntityId rootId = part.getKey();
      Operation<EntityContext> rootOp = CompositeOperation.compose(part.getValue());
      ClientRootImpl root = myRoots.get(rootId);
      // A root that is loading or unloading counts as not held; only an edit that adds it is
      // taken.
      if (root == null || !root.isLoaded()) {
        if (!RootOperationsUtil.isValidAddOperation(rootId, rootOp)) {
          if (myAddRemoveValidator) {
            throw new IllegalStateException("Edit of root " + rootId + " that the client does not hold");
          }
          // Without the validator the part is skipped: it stays applied locally and is never sent.
          continue;
        }
        // A root made here starts loaded at version 0. On reconnect, version 0 lets a NOT_FOUND
        // rejection be read as the server lacking the root.
        root = new ClientRootImpl(this, rootId, true, 0, Collections.emptyList());
        myRoots.put(rootId, root);
      }
      root.onOperationPerformed(rootOp);
    }
  }

  private void split(Operation<EntityContext> op, Map<EntityId, List<Operation<EntityContext>>> parts) {
    // Composites are flattened recursively, so each root's parts keep the edit's order.
    if (op instanceof CompositeOperation) {
      for (Operation<EntityContext> part : ((CompositeOperation<EntityContext>) op).getOperations()) {
        split(part, parts);
      }
      return;
    }
    EntityId rootId = new OperationRootIdInfo(op).getRootId();
    // An operation with no root is dropped and never sent.
    if (rootId != null) {
      parts.computeIfAbsent(rootId, id -> new ArrayList<>()).add(op);
    }
  }

  private void log(String message) {
    // Verbose mode logs at INFO; otherwise FINE, which the default java.util.logging setup does
    // not print.
    LOG.log(myVerboseLog ? Level.INFO : Level.FINE, message);
  }

  /**
   * What the server sends to the client, for one port. Each event goes to the handler of its root;
   * a command for a root the client no longer holds is only acknowledged.
   */
  private class ClientChannel implements OtChannel {
    private final Port<OtChannel, OtChannel> myOwner;

    private ClientChannel(Port<OtChannel, OtChannel> owner) {
      myOwner = owner;
    }

    private ClientRootImpl root(EntityId rootId, Object event) {
      // Events from a stale port get null and are not logged.
      if (myPort != myOwner) {
        return null;
      }
      log("received " + event);
      return myRoots.get(rootId);
    }

    @Override
    public void commandReceived(Command command) {
      ClientRootImpl root = root(command.getCommandId().getRootId(), command);
      if (root != null) {
        root.getCommandEventHandler(command).onCommand(command);
      } else if (myPort == myOwner) {
        acknowledge(command);
      }
    }

    @Override
    public void commandAccepted(RootCommandId id, int baseVersion, int resultVersion) {
      ClientRootImpl root = root(id.getRootId(), "accepted " + id);
      // An acceptance for a command no longer queued is ignored.
      Command command = root == null ? null : root.getCommandQueue().get(id);
      if (command != null) {
        root.getCommandEventHandler(command).onAccepted(id.getCommandId(), baseVersion, resultVersion);
      }
    }

    @Override
    public void commandRejected(RootCommandId id, RejectionReason reason) {
      ClientRootImpl root = root(id.getRootId(), "rejected " + id + " " + reason);
      Command command = root == null ? null : root.getCommandQueue().get(id);
      if (command != null) {
        root.getCommandEventHandler(command).onRejected(id.getCommandId(), reason);
      } else if (myPort == myOwner) {
        // Nothing is queued to undo, so the rejection is reported handled at once.
        rejectionHandled(id);
      }
    }

    @Override
    public void commandUnprocessed(RootCommandId id) {
      root(id.getRootId(), "unprocessed " + id);
    }

    @Override
    public void reconnectAccepted(RootCommandId id) {
      ClientRootImpl root = root(id.getRootId(), "reconnect accepted " + id);
      // An acceptance that comes when the root is not reconnecting is ignored.
      if (root != null && root.isReconnecting()) {
        // Base and result are both the root's current version.
        root.getReconnectHandler().onAccepted(id.getCommandId(), root.getVersion(), root.getVersion());
      }
    }

    @Override
    public void reconnectRejected(LoadCommandId id, RejectionReason reason) {
      ClientRootImpl root = root(id.getRootId(), "reconnect rejected " + id + " " + reason);
      if (root != null && root.isReconnecting()) {
        root.getReconnectHandler().onRejected(id.getCommandId(), reason);
      }
    }

    @Override
    public void loadAccepted(LoadCommandId id) {
      ClientRootImpl root = root(id.getRootId(), "load accepted " + id);
      if (root != null) {
        root.getLoadHandler().onAccepted(id.getCommandId(), root.getVersion(), root.getVersion());
      }
    }

    @Override
    public void loadRejected(LoadCommandId id, RejectionReason reason) {
      ClientRootImpl root = root(id.getRootId(), "load rejected " + id + " " + reason);
      if (root != null) {
        root.getLoadHandler().onRejected(id.getCommandId(), reason);
      }
    }

    @Override
    public void unloadHandled(CommandId id, Collection<EntityId> rootIds) {
      for (EntityId rootId : rootIds) {
        ClientRootImpl root = root(rootId, "unload handled " + rootId);
        if (root != null) {
          root.unloadHandled();
        }
      }
    }

    @Override
    public void loadHistoryAccepted(RootCommandId id, List<OtOperationRecord> history) {
      // History replies are only logged.
      root(id.getRootId(), "history " + id);
    }

    @Override
    public void loadHistoryRejected(RootCommandId id, RejectionReason reason) {
      root(id.getRootId(), "history rejected " + id);
    }

    @Override
    public void rejectionHandled(RootCommandId id) {
      throw new IllegalStateException("Client-to-server message");
    }

    @Override
    public void reconnect(CommandId id, Collection<RootReconnectData> rootsToLoad) {
      throw new IllegalStateException("Client-to-server message");
    }

    @Override
    public void load(LoadCommandId id) {
      throw new IllegalStateException("Client-to-server message");
    }

    @Override
    public void unload(CommandId id, Collection<EntityId> rootIds) {
      throw new IllegalStateException("Client-to-server message");
    }

    @Override
    public void loadHistory(RootCommandId id, int from, int to) {
      throw new IllegalStateException("Client-to-server message");
    }
  }
}
