package jetbrains.ocelot.ot.model.protocol.client;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.ocelot.base.async.Asyncs;
import jetbrains.ocelot.base.async.SimpleAsync;
import jetbrains.ocelot.ot.commons.protocol.OtRejectionException;
import jetbrains.ocelot.ot.commons.protocol.RejectionReason;
import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityContext;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.entity.EntityReference;
import jetbrains.ocelot.ot.model.entity.ReferenceStatus;
import jetbrains.ocelot.ot.model.entity.ot.OperationBuilder;
import jetbrains.ocelot.ot.model.entity.ot.context.BuildRootOperation;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.protocol.Command;
import jetbrains.ocelot.ot.model.protocol.CommandId;
import jetbrains.ocelot.ot.model.protocol.LoadCommandId;
import jetbrains.ocelot.ot.model.protocol.LoadedEntitiesTreeElement;
import jetbrains.ocelot.ot.model.protocol.OtChannel;
import jetbrains.ocelot.ot.model.protocol.RootCommandId;
import jetbrains.ocelot.ot.model.protocol.RootOperationsUtil;
import jetbrains.ocelot.ot.model.protocol.RootReconnectData;
import jetbrains.ocelot.ot.model.protocol.client.root.ClientRootEventHandler;

/**
 * One root of a client. It is loading until the server accepts its first load, then live; after a
 * new connection it is reconnecting until the server has sent what it missed, and after an unload
 * it waits for the server to confirm it. Commands come in on the handler of the state the root is
 * in; those of a load or reconnect are not acknowledged, those of others are.
 */
class ClientRootImpl implements ClientRoot {
  /**
   * LOADING lasts until a load is accepted. LOADED and RECONNECTING count as held. UNLOADING lasts
   * until the server confirms or a new connection drops the root.
   */
  private enum State {
    LOADING, LOADED, RECONNECTING, UNLOADING
  }

  private final Client myClient;
  private final EntityId myRootId;
  private final CommandQueue myQueue;
  /**
   * Loads in flight, keyed by their command id in the order sent; they are sent again on each
   * connect.
   */
  private final Map<CommandId, Load> myLoads = new LinkedHashMap<>();
  /**
   * Entities loaded on their own, for partial loading; the root itself stands for all of it.
   */
  private final Set<EntityId> myLoadedIds = new HashSet<>();
  private State myState;
  /**
   * The last server version seen; new commands are based on it.
   */
  private int myVersion;

  ClientRootImpl(Client client, EntityId rootId, boolean loaded, int version, List<Command> commands) {
    myClient = client;
    myRootId = rootId;
    myState = loaded ? State.LOADED : State.LOADING;
    myVersion = version;
    // Restored commands go back into the queue.
    myQueue = new CommandQueue(client.getMerger(), commands);
  }

  public EntityId getRootId() {
    return myRootId;
  }

  public int getVersion() {
    return myVersion;
  }

  @Override
  public boolean isReconnecting() {
    return myState == State.RECONNECTING;
  }

  boolean isLoaded() {
    // A reconnecting root keeps its content in the model, so it counts as held.
    return myState == State.LOADED || myState == State.RECONNECTING;
  }

  @Override
  public RootCommandsMemento getSnapshot() {
    return new RootCommandsMemento(myRootId, myVersion, myQueue.getCommands());
  }

  @Override
  public CommandQueue getCommandQueue() {
    return myQueue;
  }

  @Override
  public void revertUnconfirmedChanges(EntityContext model) {
    // The inverse of all unacknowledged commands. It runs through the processor on the client's
    // model and directly on any other model.
    Operation<EntityContext> undo = myQueue.clear();
    if (model == myClient.getModel()) {
      myClient.execute(undo);
    } else {
      undo.execute(model);
    }
  }

  /**
   * The root is dropped: its waiting loads fail and its commands are forgotten.
   */
  @Override
  public void deactivate() {
    // The returned undo is not executed, so the model keeps these edits.
    myQueue.clear();
    for (Load load : myLoads.values()) {
      load.myDone.failure(new OtRejectionException(RejectionReason.NOT_FOUND));
    }
    myLoads.clear();
  }

  /**
   * Gives the entity at once when it is here; otherwise it joins a load of the root in flight, or
   * asks the server for it. Without partial loading a loaded root holds all its entities.
   */
  @Override
  public AsyncWithRegistration<Entity> load(EntityId entityId) {
    EntityContext model = myClient.getModel();
    Entity entity = model.getAllEntities().get(entityId);
    // A loaded root with the entity present answers at once, with no server round trip.
    if (isLoaded() && entity != null) {
      return new AsyncWithRegistration<>(Asyncs.constant(entity));
    }
    // Without partial loading a loaded root holds everything, so a missing entity does not exist.
    if (isLoaded() && !myClient.isPartialLoading()) {
      return new AsyncWithRegistration<>(Asyncs.failure(new OtRejectionException(RejectionReason.NOT_FOUND)));
    }
    Load load = null;
    // Without partial loading any load of the root serves; with it, only a load of the same
    // entity. The last match wins.
    for (Load l : myLoads.values()) {
      if (!myClient.isPartialLoading() || l.myEntityId.equals(entityId)) {
        load = l;
      }
    }
    if (load == null) {
      // Loading again during an unload stops the drop, because unloadHandled and connected drop
      // only UNLOADING roots.
      if (myState == State.UNLOADING) {
        myState = State.LOADING;
      }
      // Each load asks for one entity under its own fresh command id.
      load = new Load(new LoadCommandId(new CommandId(), myRootId, Collections.singleton(new EntityReference(myRootId, entityId))));
      myLoads.put(load.myId.getCommandId(), load);
      OtChannel output = myClient.getOutput();
      // While disconnected, the request waits in myLoads and goes out on the next connect.
      if (output != null) {
        output.load(load.myId);
      }
    }
    return new AsyncWithRegistration<>(load.myDone.map(v -> {
      // Looked up again after the load, which can complete without the entity; in that case it
      // fails with NOT_FOUND.
      Entity loaded = model.getAllEntities().get(entityId);
      if (loaded == null) {
        throw new OtRejectionException(RejectionReason.NOT_FOUND);
      }
      return loaded;
    }));
  }

  ReferenceStatus getReferenceStatus(EntityId entityId) {
    if (isLoaded() && myClient.getModel().getAllEntities().get(entityId) != null) {
      return ReferenceStatus.LOADED;
    }
    // Any load in flight marks every missing entity of the root as loading, not only the one asked
    // for.
    return myLoads.isEmpty() ? ReferenceStatus.NOT_LOADED : ReferenceStatus.LOADING;
  }

  /**
   * Takes the root out of the model, unsent edits with it; the client tells the server.
   */
  @Override
  public void unload() {
    myState = State.UNLOADING;
    // Queued edits are dropped without being undone, since the destroy removes the whole root.
    myQueue.clear();
    myLoadedIds.clear();
    Entity root = myClient.getModel().getRoot(myRootId);
    if (root != null) {
      myClient.execute(OperationBuilder.destroyRootOperation(root));
    }
  }

  /**
   * The server confirms an unload, or drops a root it can no longer serve; a root that is loading
   * anew stays.
   */
  @Override
  public void unloadHandled() {
    // A held root is unloaded here first, so a drop from the server also takes it out of the
    // model.
    if (isLoaded()) {
      unload();
    }
    // A root that started loading again is LOADING by now and is kept.
    if (myState == State.UNLOADING) {
      myClient.dropRoot(this);
    }
  }

  @Override
  public void onOperationPerformed(Operation<EntityContext> changes) {
    // Based on the last server version known; later server commands are transformed past it.
    myQueue.add(new Command(new RootCommandId(myRootId), myVersion, changes));
    flush();
  }

  /**
   * Sends the commands waiting, when connected and live.
   */
  void flush() {
    OtChannel output = myClient.getOutput();
    // While loading, reconnecting or unloading, commands stay queued; they go out once the state
    // is LOADED.
    if (output != null && myState == State.LOADED) {
      for (Command command : myQueue.takeUnsent()) {
        output.commandReceived(command);
      }
    }
  }

  /**
   * A new connection: loads in flight are asked again, and a root held asks for what it missed,
   * its commands to be sent again after that. A root made here asks from version 0, since the
   * server may have taken its add without the client hearing of it. Returns what to reconnect with,
   * or null.
   */
  RootReconnectData connected(OtChannel output) {
    // All queued commands count as unsent again and go out after the reconnect is accepted.
    myQueue.markUnsent();
    for (Load load : myLoads.values()) {
      output.load(load.myId);
    }
    // An unload the server never confirmed ends here, and the method returns null.
    if (myState == State.UNLOADING) {
      myClient.dropRoot(this);
    }
    if (!isLoaded()) {
      return null;
    }
    myState = State.RECONNECTING;
    Map<EntityId, LoadedEntitiesTreeElement> tree = new HashMap<>();
    tree.put(myRootId, new LoadedEntitiesTreeElement(myRootId));
    // A root loaded as a whole sends only its own node, which stands for all of it.
    if (!myLoadedIds.contains(myRootId)) {
      for (EntityId id : myLoadedIds) {
        Entity entity = myClient.getModel().getAllEntities().get(id);
        // Entities no longer in the model, or under another loaded entity, are left out.
        if (entity != null && !hasLoadedAncestor(entity)) {
          addToTree(entity, tree);
        }
      }
    }
    // For example, loaded ids {a, b} with b under a and a under r give r[a].
    return new RootReconnectData(tree.get(myRootId), myVersion);
  }

  private boolean hasLoadedAncestor(Entity entity) {
    for (Entity e = entity.getParent(); e != null; e = e.getParent()) {
      if (myLoadedIds.contains(e.getId())) {
        return true;
      }
    }
    return false;
  }

  /**
   * The element of a loaded entity, added with the elements on the way to it from the root.
   */
  private static LoadedEntitiesTreeElement addToTree(Entity entity, Map<EntityId, LoadedEntitiesTreeElement> tree) {
    LoadedEntitiesTreeElement element = tree.get(entity.getId());
    // Recursion stops at an element already in the map, at the latest the root, which is put there
    // first.
    if (element == null) {
      element = new LoadedEntitiesTreeElement(entity.getId());
      tree.put(entity.getId(), element);
      addToTree(entity.getParent(), tree).addChild(element);
    }
    return element;
  }

  /**
   * Applies a command of the server over the commands not acknowledged. A new build of a root that
   * is here replaces it, and the edits not acknowledged are lost.
   */
  private void apply(Command command, boolean acknowledge) {
    Operation<EntityContext> op = command.getOperation();
    Entity root = myClient.getModel().getRoot(myRootId);
    // A build of a root already here: the local edits are undone and the root destroyed, so the
    // build runs on an empty place.
    if (root != null && RootOperationsUtil.getFirstModelOperation(op) instanceof BuildRootOperation) {
      revertUnconfirmedChanges(myClient.getModel());
      myClient.execute(OperationBuilder.destroyRootOperation(myClient.getModel().getRoot(myRootId)));
    } else {
      // Otherwise the operation is transformed past the queued commands before it runs.
      op = myQueue.transform(op);
    }
    myClient.execute(op);
    // max keeps the version from going back: at 7, a command with result 5 leaves 7.
    myVersion = Math.max(myVersion, command.getResultVersion());
    if (acknowledge) {
      myClient.acknowledge(command);
    }
    // The command may have removed the root.
    dropIfGone();
  }

  /**
   * A root removed, with nothing of it waiting for the server, is no longer held.
   */
  private void dropIfGone() {
    // Only a LOADED root is dropped this way; while commands wait in the queue it stays, so their
    // answers still find it.
    if (myState == State.LOADED && myQueue.isEmpty() && myClient.getModel().getRoot(myRootId) == null) {
      myClient.dropRoot(this);
    }
  }

  @Override
  public ClientRootEventHandler getLoadHandler() {
    return myLoadHandler;
  }

  @Override
  public ClientRootEventHandler getReconnectHandler() {
    return myReconnectHandler;
  }

  @Override
  public ClientRootEventHandler getCommandEventHandler(Command command) {
    // Commands sent as part of a load carry that load's command id.
    if (myLoads.containsKey(command.getCommandId().getCommandId())) {
      return myLoadHandler;
    }
    return myState == State.RECONNECTING ? myReconnectHandler : myCommandHandler;
  }

  private final ClientRootEventHandler myLoadHandler = new ClientRootEventHandler() {
    @Override
    public void onCommand(Command command) {
      // Part of the load's content, applied without acknowledgement.
      apply(command, false);
    }

    @Override
    public void onAccepted(CommandId id, int baseVersion, int resultVersion) {
      Load load = myLoads.remove(id);
      // An unknown load id is ignored.
      if (load == null) {
        return;
      }
      myLoadedIds.add(load.myEntityId);
      if (myState == State.LOADING) {
        myState = State.LOADED;
        // The first accepted load makes the root live and sends the edits queued meanwhile.
        flush();
      }
      load.myDone.success(null);
    }

    @Override
    public void onRejected(CommandId id, RejectionReason reason) {
      Load load = myLoads.remove(id);
      if (load == null) {
        return;
      }
      // A root that never loaded is dropped when its last load fails; a live root stays.
      if (myState == State.LOADING && myLoads.isEmpty()) {
        myClient.dropRoot(ClientRootImpl.this);
      }
      load.myDone.failure(new OtRejectionException(reason));
    }
  };

  private final ClientRootEventHandler myReconnectHandler = new ClientRootEventHandler() {
    /**
     * The history since the root's version: a command of its own is taken as acknowledged.
     */
    @Override
    public void onCommand(Command command) {
      Command head = myQueue.peek();
      // Only the queue head is compared. A match is the root's own command: it is taken off the
      // queue and not applied again.
      if (head != null && head.getCommandId().equals(command.getCommandId())) {
        myQueue.poll();
        myVersion = command.getResultVersion();
      } else {
        apply(command, false);
      }
    }

    @Override
    public void onAccepted(CommandId id, int baseVersion, int resultVersion) {
      // Live again; the commands marked unsent on connect go out now.
      myState = State.LOADED;
      flush();
    }

    /**
     * A root made here that the server does not have is sent to it; any other root is dropped.
     */
    @Override
    public void onRejected(CommandId id, RejectionReason reason) {
      // Version 0 with NOT_FOUND means the root was made here and the server lacks it, so its add
      // goes out as a normal command.
      if (myVersion == 0 && reason == RejectionReason.NOT_FOUND) {
        myState = State.LOADED;
        flush();
        return;
      }
      // Otherwise the local edits are undone and the root is removed from the model before the
      // root is forgotten.
      revertUnconfirmedChanges(myClient.getModel());
      Entity root = myClient.getModel().getRoot(myRootId);
      if (root != null) {
        myClient.execute(OperationBuilder.destroyRootOperation(root));
      }
      myClient.dropRoot(ClientRootImpl.this);
    }
  };

  private final ClientRootEventHandler myCommandHandler = new ClientRootEventHandler() {
    /**
     * A command of another client; once a root is gone it is only acknowledged.
     */
    @Override
    public void onCommand(Command command) {
      // A root counts as gone when it is out of the model with nothing queued.
      if (myState == State.UNLOADING || myClient.getModel().getRoot(myRootId) == null && myQueue.isEmpty()) {
        myClient.acknowledge(command);
      } else {
        apply(command, true);
      }
    }

    @Override
    public void onAccepted(CommandId id, int baseVersion, int resultVersion) {
      // The head is taken as the accepted command; its id is not compared.
      myQueue.poll();
      // Later commands are based on the server's result version.
      myVersion = resultVersion;
    }

    /**
     * The server dropped the commands sent after the rejected one: the rejected one is undone here
     * and the rest go again once the server knows the rejection is handled.
     */
    @Override
    public void onRejected(CommandId id, RejectionReason reason) {
      // The head is removed, and the operation it returns is executed to undo it here.
      myClient.execute(myQueue.removeHead());
      myClient.rejectionHandled(new RootCommandId(id, myRootId));
      flush();
      // The undo may have removed a root that the rejected command created.
      dropIfGone();
    }
  };

  private static class Load {
    private final LoadCommandId myId;
    private final EntityId myEntityId;
    private final SimpleAsync<Void> myDone = new SimpleAsync<>();

    private Load(LoadCommandId id) {
      myId = id;
      // Only the first reference is used; load always builds ids with exactly one.
      myEntityId = id.getReferences().iterator().next().getEntityId();
    }
  }
}
