/*
 * Stands in for the store of the notebook server, the program that hosts the OT server and is not
 * in this repository: it keeps each root and its history in memory.
 */
package notebookserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.base.async.Asyncs;
import jetbrains.ocelot.base.function.Consumer;
import jetbrains.ocelot.base.registration.Registration;
import jetbrains.ocelot.base.values.Interval;
import jetbrains.ocelot.ot.commons.ThreadSafeListeners;
import jetbrains.ocelot.ot.model.entity.Entities;
import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityContext;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.ot.AnnotatedOperation;
import jetbrains.ocelot.ot.model.protocol.RootCommandId;
import jetbrains.ocelot.ot.model.protocol.server.ServerEntityContext;
import jetbrains.ocelot.ot.model.protocol.server.TimeSupplier;
import jetbrains.ocelot.ot.model.protocol.server.history.DataProviderParameters;
import jetbrains.ocelot.ot.model.protocol.server.history.OtOperationRecord;
import jetbrains.ocelot.ot.model.protocol.server.history.OtPersistentDataProvider;
import jetbrains.ocelot.ot.model.protocol.server.history.OtPersistentDataProviderFactory;

/**
 * A store that applies each added operation to a model of its own and keeps the records of each
 * root from version 0 on.
 */
public class InMemoryOtDataProvider implements OtPersistentDataProvider {
  public static final OtPersistentDataProviderFactory FACTORY =
      (model, configuration) -> new InMemoryOtDataProvider(configuration.get(DataProviderParameters.NAME));

  private final ServerEntityContext myStored;
  private final Map<EntityId, List<OtOperationRecord>> myHistories = new HashMap<>();
  private final ThreadSafeListeners<Consumer<Collection<EntityId>>> myUnloadHandlers = new ThreadSafeListeners<>();
  private volatile boolean myClosed;

  public InMemoryOtDataProvider(String name) {
    myStored = new ServerEntityContext(new EntityContext(), name);
  }

  @Override
  public void start() {
  }

  @Override
  public void close() {
    myClosed = true;
  }

  @Override
  public void kill() {
    myClosed = true;
  }

  /**
   * Whatever was added is stored already.
   */
  @Override
  public Async<Void> flush() {
    return Asyncs.voidAsync();
  }

  @Override
  public TimeSupplier getTimeSupplier() {
    return System::currentTimeMillis;
  }

  @Override
  public Registration addUnloadHandler(Consumer<Collection<EntityId>> handler) {
    return myUnloadHandlers.add(handler);
  }

  @Override
  public synchronized Async<Entity> restoreRoot(EntityId rootId) {
    Entity root = myStored.getContext().getRoot(rootId);
    return Asyncs.constant(root == null ? null : Entities.copyPreservingIds(root));
  }

  @Override
  public void unloadRoot(EntityId rootId) {
    myUnloadHandlers.fire(handler -> handler.accept(Collections.singleton(rootId)));
  }

  @Override
  public synchronized boolean exists(EntityId rootId) {
    return myStored.getContext().getRoot(rootId) != null;
  }

  /**
   * Fails, storing nothing, when the store is closed or the operation does not apply to the
   * stored root.
   */
  @Override
  public synchronized int add(RootCommandId commandId, AnnotatedOperation<EntityContext> operation) {
    if (myClosed) {
      throw new IllegalStateException("store is closed");
    }
    if (myStored.execute(() -> operation.execute(myStored.getContext())).isRolledBack()) {
      throw new IllegalStateException("operation does not apply to stored root " + commandId.getRootId());
    }
    List<OtOperationRecord> history = myHistories.computeIfAbsent(commandId.getRootId(), id -> new ArrayList<>());
    int baseVersion = history.size();
    history.add(new OtOperationRecord(commandId, baseVersion, baseVersion + 1, operation));
    return baseVersion;
  }

  @Override
  public Async<List<OtOperationRecord>> getHistory(EntityId rootId, int baseVersion) {
    return Asyncs.constant(getHistorySynchronously(rootId, baseVersion));
  }

  @Override
  public synchronized List<OtOperationRecord> getHistorySynchronously(EntityId rootId, int baseVersion) {
    List<OtOperationRecord> history = myHistories.getOrDefault(rootId, Collections.emptyList());
    return new ArrayList<>(history.subList(Math.max(0, Math.min(baseVersion, history.size())), history.size()));
  }

  @Override
  public synchronized Interval getVersionsSynchronously(EntityId rootId) {
    return new Interval(0, myHistories.getOrDefault(rootId, Collections.emptyList()).size());
  }
}
