/*
 * Tracks which root entities are held by loads or by explicit locks and reports them through
 * getLockedRoots(). It does this by replacing the context's loading peer with one that counts each
 * load's roots until its request is released. Each load gets a LoadRequestId and a LoadReleaser.
 * The returned LoadAsyncWrapper marks the releaser ready after the success handler runs, or on
 * failure, and the release then drops the counts. A load started inside another load's success
 * handler becomes a dependency of the outer request, so the outer roots stay counted until the
 * inner request is released. A request whose caller registers no success handler is force-released
 * when the next load is created.
 */
package jetbrains.ocelot.ot.model.protocol.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Logger;

import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.base.async.Asyncs;
import jetbrains.ocelot.base.async.SimpleAsync;
import jetbrains.ocelot.base.function.Consumer;
import jetbrains.ocelot.base.function.Function;
import jetbrains.ocelot.base.id.BaseId;
import jetbrains.ocelot.base.registration.Registration;
import jetbrains.ocelot.base.registration.throwableHandlers.ThrowableHandlers;
import jetbrains.ocelot.ot.model.entity.Entities;
import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.entity.EntityReference;
import jetbrains.ocelot.ot.model.entity.ReferenceStatus;
import jetbrains.ocelot.ot.model.wrapper.EntityWrapper;
import jetbrains.ocelot.ot.model.wrapper.LoadingPeer;
import jetbrains.ocelot.ot.model.wrapper.WrapperContext;

public final class LoadEntitiesManager {
  private static final Logger LOG = Logger.getLogger(LoadEntitiesManager.class.getName());

  private final WrapperContext myContext;

  // loadRequests is a map rootId -> count of active load requests
  private final Map<EntityId, Integer> myLoadRequests = new HashMap<>();
  /**
   * Ids of requests whose success handler is currently running, innermost on top; a load started
   * meanwhile attaches to the top one.
   */
  private final Stack<LoadRequestId> myLoadCallbacksStack = new Stack<>();
  // Several load requests can be grouped into one release request
  private final Map<LoadRequestId, LoadReleaser> myLoadReleaseMap = new HashMap<>();
  /**
   * Requests created but with no onSuccess or onResult registered yet; the next load
   * force-releases them.
   */
  private final Set<LoadRequestId> myLoadRequestsWithoutSuccessHandlers = new HashSet<>();

  // locked ids may differ from loadRequests
  private final Map<EntityId, Integer> myLockedIds = new HashMap<>();

  public LoadEntitiesManager(WrapperContext context) {
    myContext = context;
    // MyLoadingPeer reads the context's current peer in its constructor, before setLoadingPeer
    // replaces it, so loads go to the former peer rather than back into itself.
    context.setLoadingPeer(new MyLoadingPeer(context));
  }

  public Set<EntityId> getLockedRoots() {
    // Both maps hold the ids given to retain, which are mapped up to their roots here; the result
    // is a fresh set built from both maps.
    Set<EntityId> lockedRoots = getLockedRoots(myLoadRequests);
    lockedRoots.addAll(getLockedRoots(myLockedIds));
    return lockedRoots;
  }

  private Set<EntityId> getLockedRoots(Map<EntityId, Integer> map) {
    Set<EntityId> lockedRoots = new HashSet<>();
    for (EntityId id : map.keySet()) {
      Entity entity = myContext.getEntityContext().getAllEntities().get(id);
      if (entity != null) { // entity may already be removed from the model
        lockedRoots.add(Entities.getRoot(entity).getId());
      }
    }
    return lockedRoots;
  }

  /**
   * Lock root until matching unlock is called
   */
  public void lock(EntityId rootId) {
    retain(rootId, myLockedIds);
  }

  public void unlock(EntityId rootId) {
    release(rootId, myLockedIds);
  }

  private void createRequestReleaser(LoadRequestId loadId, Runnable release) {
    // An earlier request that still has no success handler will get none now, so it is marked
    // ready instead of keeping its roots counted.
    for (LoadRequestId id : myLoadRequestsWithoutSuccessHandlers) {
      myLoadReleaseMap.get(id).readyToRelease();
      LOG.warning("Removing requests with no success handlers");
    }
    myLoadRequestsWithoutSuccessHandlers.clear();

    LoadReleaser releaser = new LoadReleaser();
    // Runs once the request is ready and its dependencies have completed. The root counts drop and
    // the request leaves the map, which is what isReleased() checks.
    releaser.getReleaseAsync().onSuccess((item) -> {
      release.run();
      myLoadReleaseMap.remove(loadId);
    });
    // Non-empty only while a load's success handler is running, i.e. this is a nested load.
    if (!myLoadCallbacksStack.isEmpty()) {
      LoadRequestId executingLoadCallbackId = myLoadCallbacksStack.peek();
      // The executing callback's request is released only after this one
      myLoadReleaseMap.get(executingLoadCallbackId).addDependencyAsync(releaser.getReleaseAsync());
    }
    myLoadRequestsWithoutSuccessHandlers.add(loadId);
    myLoadReleaseMap.put(loadId, releaser);
  }

  private void retain(EntityId id, Map<EntityId, Integer> retainMap) {
    // Counts per id. For example, two loads of the same root give 2, and the id is removed only
    // after two releases.
    int prev = retainMap.containsKey(id) ? retainMap.get(id) : 0;
    retainMap.put(id, prev + 1);
  }

  private void retain(Iterable<EntityReference> references, Map<EntityId, Integer> retainMap) {
    for (EntityReference reference : references) {
      retain(reference.getRootId(), retainMap);

    }
  }

  private void release(EntityId id, Map<EntityId, Integer> releaseMap) {
    // Releasing an id that has no count throws, naming the id.
    if (!releaseMap.containsKey(id)) {
      throw new IllegalStateException(id.getId());
    }
    int prev = releaseMap.get(id);
    if (prev > 1)
      releaseMap.put(id, prev - 1);
    else
      releaseMap.remove(id);
  }

  private void release(Iterable<EntityReference> references, Map<EntityId, Integer> releaseMap) {
    for (EntityReference reference : references) {
      release(reference.getRootId(), releaseMap);
    }
  }
  
  /**
   * Returns the live map, not a copy.
   */
  Map<EntityId, Integer> getLoadingRequests() {
    return myLoadRequests;
  }

  /**
   * True only when all five structures are empty: no load count, lock, pending release,
   * handler-less request or running handler remains.
   */
  boolean hasNoLocks() {
    if (!myLoadReleaseMap.isEmpty()) return false;
    if (!myLoadRequests.isEmpty()) return false;
    if (!myLoadRequestsWithoutSuccessHandlers.isEmpty()) return false;
    if (!myLockedIds.isEmpty()) return false;
    if (!myLoadCallbacksStack.isEmpty()) return false;
    return true;
  }

  private static class LoadRequestId extends BaseId {

  }

  /**
   * The release fires when the request is marked ready and every dependency async from a nested
   * load has completed. Dependencies can be added only before the ready mark.
   */
  private static class LoadReleaser {
    private boolean myReadyToRelease = false;
    private SimpleAsync<Void> myReleaseAsync = new SimpleAsync<>();
    private List<Async<Void>> myDependencyAsyncs = new ArrayList<>();

    private Async<Void> getReleaseAsync() {
      return myReleaseAsync;
    }

    private void addDependencyAsync(Async<Void> async) {
      if (myReadyToRelease) throw new IllegalStateException();
      myDependencyAsyncs.add(async);
    }

    private void readyToRelease() {
      myReadyToRelease = true;

      // A failed dependency is not expected here; its failure handler throws.
      Asyncs.composite(myDependencyAsyncs).onResult(item -> myReleaseAsync.success(null), item -> { throw new IllegalStateException(); });
    }
  }

  private class MyLoadingPeer implements LoadingPeer {

    private LoadingPeer contextPeer;

    private MyLoadingPeer(WrapperContext context) {
      contextPeer = context.getLoadingPeer();
    }

    @Override
    public ReferenceStatus getReferenceStatus(EntityReference reference) {
      return contextPeer.getReferenceStatus(reference);
    }

    @Override
    public <WrapperT extends EntityWrapper<?>> Async<WrapperT> loadEntity(EntityReference reference, WrapperContext wrapperContext) {
      // The root is counted before delegating, so it stays locked for the whole load, and the
      // releaser undoes exactly this retain.
      retain(reference.getRootId(), myLoadRequests);
      LoadRequestId loadId = new LoadRequestId();

      createRequestReleaser(loadId, () -> release(reference.getRootId(), myLoadRequests));

      return new LoadAsyncWrapper<>(contextPeer.loadEntity(reference, wrapperContext), loadId);
    }

    @Override
    public <WrapperT extends EntityWrapper<?>> Async<List<WrapperT>> loadEntities(Iterable<EntityReference> references, WrapperContext wrapperContext) {
      // Each reference's root is counted once per reference. The same iterable is walked again on
      // release, so it has to yield the same references both times.
      retain(references, myLoadRequests);
      LoadRequestId loadId = new LoadRequestId();

      createRequestReleaser(loadId, () -> release(references, myLoadRequests));

      return new LoadAsyncWrapper<>(contextPeer.loadEntities(references, wrapperContext), loadId);
    }

    @Override
    public <WrapperT extends EntityWrapper<?>> Async<WrapperT> loadEntity(EntityReference reference, WrapperContext wrapperContext, int timeoutMillis) {
      retain(reference.getRootId(), myLoadRequests);
      LoadRequestId loadId = new LoadRequestId();

      createRequestReleaser(loadId, () -> release(reference.getRootId(), myLoadRequests));

      return new LoadAsyncWrapper<>(contextPeer.loadEntity(reference, wrapperContext, timeoutMillis), loadId);
    }

    @Override
    public <WrapperT extends EntityWrapper<?>> Async<List<WrapperT>> loadEntities(Iterable<EntityReference> references, WrapperContext wrapperContext, int timeoutMillis) {
      retain(references, myLoadRequests);
      LoadRequestId loadId = new LoadRequestId();

      createRequestReleaser(loadId, () -> release(references, myLoadRequests));

      return new LoadAsyncWrapper<>(contextPeer.loadEntities(references, wrapperContext, timeoutMillis), loadId);
    }

    @Override
    public void unloadRoot(EntityId id) {
      // Unloading passes straight through and changes no counts.
      contextPeer.unloadRoot(id);
    }

    @Override
    public void unloadRoots(Collection<EntityId> ids) {
      contextPeer.unloadRoots(ids);
    }
  }

  /**
   * Wraps a load's async so that handler registration and the load's outcome drive the request's
   * release; derived asyncs are wrapped again with the same id.
   */
  private class LoadAsyncWrapper<ItemT> implements Async<ItemT> {

    private Async<ItemT> myWrappedAsync;
    private LoadRequestId myId;
    private final Registration myOnFailureReg;

    private LoadAsyncWrapper(Async<ItemT> wrappedAsync, LoadRequestId id) {
      myWrappedAsync = wrappedAsync;
      myId = id;
      // Failure means no success handler will ever run, so the request is released here, unless it
      // was force-released already for having no success handler.
      myOnFailureReg = wrappedAsync.onFailure((failure) -> {
        myLoadRequestsWithoutSuccessHandlers.remove(myId);
        if (!isReleased()) {
          myLoadReleaseMap.get(myId).readyToRelease();
        }
      });
    }

    /**
     * Registering a success handler takes the request off the force-release list. If the request
     * was already released, there is nothing to take off.
     */
    private void removeNotReleased() {
      if (!isReleased())
        myLoadRequestsWithoutSuccessHandlers.remove(myId);
    }

    private Consumer<ItemT> wrapSuccessHandler(final Consumer<? super ItemT> successHandler) {
      return item -> {
        // A handler that arrives after the release can no longer hold the roots. The problem is
        // reported to ThrowableHandlers, and the handler still runs without a lock.
        boolean notReleased = ensureNotReleased(myId);

        if (notReleased) {
          // Pushing the id lets loads made inside the handler attach as dependencies.
          // readyToRelease runs in finally after the handler, so those dependencies are already
          // added, and it still runs if the handler throws.
          myLoadCallbacksStack.push(myId);
          try {
            successHandler.accept(item);
          } finally {
            myLoadReleaseMap.get(myId).readyToRelease();
            myLoadCallbacksStack.pop();
          }
        } else
          successHandler.accept(item);
      };
    }

    private boolean isReleased() {
      return !myLoadReleaseMap.containsKey(myId);
    }

    private boolean ensureNotReleased(LoadRequestId id) {
      boolean released = isReleased();
      if (released)
        ThrowableHandlers.getInstance().handle(new IllegalStateException("calling onSuccess for already released async, load id=" + id));
      return !released;
    }

    @Override
    public Registration onSuccess(Consumer<? super ItemT> successHandler) {
      removeNotReleased();
      return myWrappedAsync.onSuccess(wrapSuccessHandler(successHandler));
    }

    @Override
    public Registration onResult(Consumer<? super ItemT> successHandler, Consumer<Throwable> failureHandler) {
      removeNotReleased();
      return myWrappedAsync.onResult(wrapSuccessHandler(successHandler), failureHandler);
    }

    @Override
    public Registration onFailure(Consumer<Throwable> failureHandler) {
      // Failure handlers don't affect the release, which the constructor's own failure hook
      // handles.
      return myWrappedAsync.onFailure(failureHandler);
    }

    @Override
    public <ResultT> Async<ResultT> map(Function<? super ItemT, ? extends ResultT> success) {
      // This wrapper's failure hook is removed, and the new wrapper with the same id registers its
      // own on the derived async. The request is then released through one hook, not two.
      myOnFailureReg.remove();
      return new LoadAsyncWrapper<>(myWrappedAsync.map(success), myId);
    }

    @Override
    public <ResultT> Async<ResultT> flatMap(Function<? super ItemT, Async<ResultT>> success) {
      // Same hand-over of the failure hook as in map().
      myOnFailureReg.remove();
      return new LoadAsyncWrapper<>(myWrappedAsync.flatMap(success), myId);
    }

    @Override
    public Async<ItemT> recover(Function<Throwable, ? extends ItemT> recoverFunction) {
      // Same hand-over of the failure hook as in map(); a failure that is recovered then reaches
      // the success handlers instead.
      myOnFailureReg.remove();
      return new LoadAsyncWrapper<>(myWrappedAsync.recover(recoverFunction), myId);
    }
  }
}
