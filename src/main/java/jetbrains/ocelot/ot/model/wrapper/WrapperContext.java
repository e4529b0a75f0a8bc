package jetbrains.ocelot.ot.model.wrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import jetbrains.datalore.base.typedKey.TypedKey;
import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.base.async.Asyncs;
import jetbrains.ocelot.base.edt.EventDispatchThread;
import jetbrains.ocelot.base.observable.collections.set.ObservableSet;
import jetbrains.ocelot.base.registration.Registration;
import jetbrains.ocelot.ot.model.entity.Entities;
import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityContext;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.entity.EntityModelBlobId;
import jetbrains.ocelot.ot.model.entity.EntityReference;
import jetbrains.ocelot.ot.model.entity.ReferenceStatus;
import jetbrains.ocelot.ot.model.entity.event.EntityContextAdapter;
import jetbrains.ocelot.ot.model.entity.event.EntityNodeEvent;
import jetbrains.ocelot.ot.model.entity.event.EntityPropertyChangedEvent;
import jetbrains.ocelot.ot.model.node.Model;
import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.node.event.NodePropertyEvent;
import jetbrains.ocelot.ot.model.ot.command.EntityContextCommandProcessor;

/**
 * Holds an entity context and gives one wrapper per entity and per node, made by the first of its
 * factories that knows the concept. Roots are loaded and unloaded through its {@link LoadingPeer};
 * until a client sets another, the peer serves the roots already in the local entity context. The
 * context is meant to be used from one thread.
 */
public class WrapperContext {
  /**
   * Thirty seconds between collections when no period is given.
   */
  private static final int DEFAULT_GC_PERIOD_MS = 30_000;

  private final EntityContext myEntityContext = new EntityContext();
  private final Map<TypedKey<?>, Object> myValues = new HashMap<>();
  private final List<EntityWrapperFactory> myEntityWrapperFactories = new ArrayList<>();
  private final List<NodeWrapperFactory> myNodeWrapperFactories = new ArrayList<>();
  private final Map<Entity, EntityWrapper<?>> myEntityWrappers = new HashMap<>();
  private final Map<Node, NodeWrapper<?>> myNodeWrappers = new HashMap<>();
  /**
   * A live view over the root set, so roots added or removed later show up without further wiring.
   */
  private final ObservableSet<EntityWrapper<?>> myRoots = new WrapperSet<>(this, myEntityContext.getRootEntities());
  private final Registration myListenerReg;
  private LoadingPeer myLoadingPeer = new LocalLoadingPeer();

  public WrapperContext() {
    // Stored so get can find it by its key; it works on this context's own entity context.
    myValues.put(EntityContextCommandProcessor.KEY, new EntityContextCommandProcessor(myEntityContext));
    // The registration is kept so dispose can stop events reaching wrappers once they are dropped.
    myListenerReg = myEntityContext.addEntityListener(new EntityContextAdapter() {
      @Override
      public void onPropertyChanged(EntityPropertyChangedEvent e) {
        // Only entities that already have a wrapper are told; no wrapper is made for an event.
        EntityWrapper<?> wrapper = myEntityWrappers.get(e.getEntity());
        if (wrapper != null) {
          wrapper.propertyChanged(e.getPropertyId(), e.getOldValue(), e.getNewValue());
        }
      }

      @Override
      public void onNodeEvent(EntityNodeEvent e) {
        NodeWrapper<?> wrapper = myNodeWrappers.get(e.getNodeEvent().getNode());
        // Only property events of nodes reach wrappers; other node events are dropped here.
        if (wrapper != null && e.getNodeEvent() instanceof NodePropertyEvent) {
          NodePropertyEvent event = (NodePropertyEvent) e.getNodeEvent();
          wrapper.propertyChanged(event.getProperty(), event.getOldValue(), event.getNewValue());
        }
      }
    });
  }

  /**
   * Runs {@link #gc} on the thread every period until the registration is removed.
   */
  public static Registration scheduleGc(WrapperContext context, EventDispatchThread edt) {
    return scheduleGc(context, edt, DEFAULT_GC_PERIOD_MS);
  }

  public static Registration scheduleGc(WrapperContext context, EventDispatchThread edt, int periodMillis) {
    // The period is in milliseconds; gc runs on the given thread each time.
    return edt.scheduleRepeating(periodMillis, context::gc);
  }

  /**
   * The value kept under the key; the {@link EntityContextCommandProcessor} of the entity context
   * is under its own key.
   */
  @SuppressWarnings("unchecked")
  public <T> T get(TypedKey<T> key) {
    // The cast is unchecked: the stored value must match the key's type. An unknown key gives
    // null.
    return (T) myValues.get(key);
  }

  public EntityContext getEntityContext() {
    return myEntityContext;
  }

  public LoadingPeer getLoadingPeer() {
    return myLoadingPeer;
  }

  public void setLoadingPeer(LoadingPeer loadingPeer) {
    // Roots already loaded stay; later loads and unloads, dispose included, go to the new peer.
    myLoadingPeer = loadingPeer;
  }

  public void addEntityWrapperFactory(EntityWrapperFactory factory) {
    // Factories are asked in the order added, so an earlier one wins for a concept two of them
    // know.
    myEntityWrapperFactories.add(factory);
  }

  public void addNodeWrapperFactory(NodeWrapperFactory factory) {
    myNodeWrapperFactories.add(factory);
  }

  /**
   * The wrappers of the root entities, following the roots as they come and go.
   */
  public ObservableSet<EntityWrapper<?>> getRoots() {
    return myRoots;
  }

  public <W extends EntityWrapper<?>> Async<W> loadRoot(EntityId rootId) {
    return loadEntity(new EntityReference(rootId));
  }

  public <W extends EntityWrapper<?>> Async<W> loadRoot(EntityId rootId, int timeoutMillis) {
    return loadEntity(new EntityReference(rootId), timeoutMillis);
  }

  public <W extends EntityWrapper<?>> Async<W> loadEntity(EntityReference reference) {
    return myLoadingPeer.loadEntity(reference, this);
  }

  public <W extends EntityWrapper<?>> Async<W> loadEntity(EntityReference reference, int timeoutMillis) {
    return myLoadingPeer.loadEntity(reference, this, timeoutMillis);
  }

  public void unloadRoot(EntityId rootId) {
    myLoadingPeer.unloadRoot(rootId);
  }

  public <W extends EntityWrapper<?>> W getWrapperFor(Entity entity) {
    return wrap(entity, myEntityWrappers, myEntityWrapperFactories, (factory, e) -> factory.createWrapperFor(this, e));
  }

  public <W extends NodeWrapper<?>> W getWrapperFor(Node node) {
    return wrap(node, myNodeWrappers, myNodeWrapperFactories, (factory, n) -> factory.createWrapperFor(this, n));
  }

  /**
   * The kept wrapper, else the first one a factory makes; null for null, and fails when no factory
   * knows the item.
   */
  @SuppressWarnings("unchecked")
  private static <ItemT, FactoryT, W> W wrap(ItemT item, Map<ItemT, ?> wrappers, List<FactoryT> factories, BiFunction<FactoryT, ItemT, ?> create) {
    // Null is wrapped as null without asking any factory.
    if (item == null) {
      return null;
    }
    Object result = wrappers.get(item);
    // A kept wrapper skips the factories; otherwise the loop stops at the first factory that gives
    // non-null.
    for (Iterator<FactoryT> it = factories.iterator(); result == null && it.hasNext(); ) {
      result = create.apply(it.next(), item);
    }
    if (result == null) {
      // With no factory for the item this fails at once instead of giving null.
      throw new IllegalStateException("No wrapper factory for " + item);
    }
    // wrap does not store the new wrapper; a node wrapper stores itself by calling register in its
    // constructor.
    return (W) result;
  }

  void register(Entity entity, EntityWrapper<?> wrapper) {
    // Replaces any earlier wrapper of the same entity.
    myEntityWrappers.put(entity, wrapper);
  }

  void register(Node node, NodeWrapper<?> wrapper) {
    myNodeWrappers.put(node, wrapper);
  }

  /**
   * Forgets the wrappers of entities out of the entity context and of nodes out of its models, so
   * they must not be kept across a collection while detached.
   */
  public void gc() {
    // Entities now in another context, or in none, are compared by identity and dropped.
    myEntityWrappers.keySet().removeIf(entity -> entity.getEntityContext() != myEntityContext);
    // An identity set, so models match only as the same objects, not by equals.
    Set<Model> models = Collections.newSetFromMap(new IdentityHashMap<>());
    for (Entity entity : myEntityContext.getAllEntities().values()) {
      for (EntityModelBlobId id : entity.getModelBlobIds()) {
        // Every model of every entity in the context counts as live.
        models.add(entity.get(id));
      }
    }
    // A node in none of these models is dropped; a detached node has a null model and is dropped
    // too.
    myNodeWrappers.keySet().removeIf(node -> !models.contains(node.getModel()));
  }

  /**
   * Gives all roots back to the peer and forgets every wrapper.
   */
  public void dispose() {
    // Removed first so no further entity events reach the wrappers cleared below.
    myListenerReg.remove();
    Set<EntityId> rootIds = Entities.getRootIds(myEntityContext);
    // The peer is never called with an empty set.
    if (!rootIds.isEmpty()) {
      myLoadingPeer.unloadRoots(rootIds);
    }
    myEntityWrappers.clear();
    myNodeWrappers.clear();
  }

  /**
   * Serves the entities of the local entity context; loading one that is not there fails.
   */
  private class LocalLoadingPeer implements LoadingPeer {
    @Override
    public void unloadRoot(EntityId id) {
      // An id that is not a loaded root is ignored.
      Entity root = myEntityContext.getRoot(id);
      if (root != null) {
        myEntityContext.getRootEntities().remove(root);
      }
    }

    @Override
    public void unloadRoots(Collection<EntityId> ids) {
      ids.forEach(this::unloadRoot);
    }

    @Override
    public ReferenceStatus getReferenceStatus(EntityReference reference) {
      // Loaded only when the entity is here and under the root the reference names.
      return find(reference) == null ? ReferenceStatus.NOT_LOADED : ReferenceStatus.LOADED;
    }

    @Override
    public <W extends EntityWrapper<?>> Async<W> loadEntity(EntityReference reference, WrapperContext wrapperContext) {
      Entity entity = find(reference);
      // Results come back already settled; nothing is fetched here.
      return entity == null ? Asyncs.failure(new IllegalStateException("Not in the model: " + reference))
          : Asyncs.constant(wrapperContext.getWrapperFor(entity));
    }

    @Override
    public <W extends EntityWrapper<?>> Async<List<W>> loadEntities(Iterable<EntityReference> references, WrapperContext wrapperContext) {
      // One load per reference, kept in the order of the references.
      List<Async<W>> loads = new ArrayList<>();
      references.forEach(ref -> loads.add(loadEntity(ref, wrapperContext)));
      return Asyncs.composite(loads);
    }

    @Override
    public <W extends EntityWrapper<?>> Async<W> loadEntity(EntityReference reference, WrapperContext wrapperContext, int timeoutMillis) {
      // The timeout is ignored since local results are already settled.
      return loadEntity(reference, wrapperContext);
    }

    @Override
    public <W extends EntityWrapper<?>> Async<List<W>> loadEntities(Iterable<EntityReference> references, WrapperContext wrapperContext, int timeoutMillis) {
      return loadEntities(references, wrapperContext);
    }

    private Entity find(EntityReference reference) {
      Entity entity = myEntityContext.getAllEntities().get(reference.getEntityId());
      // Example: an entity under root A referenced with root B is treated as missing.
      return entity != null && Entities.getRoot(entity).getId().equals(reference.getRootId()) ? entity : null;
    }
  }
}
